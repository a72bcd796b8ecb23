/*
 * Talks to the adapters: finds them with a UDP discovery query, reads their firmware version
 * through the TCP gateway, and flashes a firmware bundle through the UDP loader, stage by stage
 * (../shared/adapter-protocol.md). The work is blocking I/O and runs on Dispatchers.IO. Every
 * loader datagram is reported to status, and the adapter's original network settings are handed
 * to onOriginalConfig before anything is written.
 */
package com.screenlogic.firmware

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state between calls apart from the two callbacks and the discovery host, so one
 * instance can run discover, readVersion and update repeatedly. update calls readVersion first,
 * then drives the loader on one UDP socket, and finally calls discover and readVersion again. Any
 * failed step surfaces as an IllegalStateException from check, checkNotNull or error.
 */
class HlUpdateSession(
    private val onOriginalConfig: (HlBrickConfigRecord) -> Unit,
    private val status: (String) -> Unit,
) {
    /**
     * Read once, when the session is built; without the environment variable the query goes to the
     * limited broadcast address.
     */
    private val discoveryHost = System.getenv("ADAPTER_UPDATER_DISCOVERY_HOST") ?: "255.255.255.255"

    /** Adapters that answered within about 1.5 s, each once; with a name, only that one. */
    suspend fun discover(systemName: String? = null): List<AdapterTarget> = withContext(Dispatchers.IO) {
        // use closes the socket on every exit, including an exception from send.
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // Eight little-endian bytes: the int 1 followed by the int 0.
            val query = le(8).putInt(1).putInt(0).array()
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(discoveryHost), DISCOVERY_PORT))
            // A linked set keeps the order answers arrived in. Because AdapterTarget is a data
            // class, an adapter that answers twice appears only once.
            val found = linkedSetOf<AdapterTarget>()
            // One deadline covers the whole loop, so the wait stays near 1.5 s however many
            // answers come.
            val deadline = System.currentTimeMillis() + DISCOVERY_MS
            // The buffer is reused for every datagram; parseAnswer takes what it needs from it
            // before the next receive overwrites it.
            val buffer = ByteArray(512)
            while (true) {
                val packet = socket.receiveBefore(deadline, buffer) ?: break
                // Datagrams that are not a well-formed answer parse to null and are skipped.
                parseAnswer(packet)?.let(found::add)
            }
            // The filter runs after collecting; with a name, every adapter carrying exactly that
            // name is kept.
            found.filter { systemName == null || it.systemName == systemName }
        }
    }

    /** The version after `POOL: ` in the gateway's answer, or null when none comes. */
    suspend fun readVersion(target: AdapterTarget): String? = withContext(Dispatchers.IO) {
        // Any failure becomes null: a refused connect, a timeout, a closed stream, or a length
        // beyond the body.
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(target.address, target.port), GATEWAY_MS)
                socket.soTimeout = GATEWAY_MS
                val output = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                // A plain ASCII line is sent before the first framed message.
                output.write("CONNECTSERVERHOST\r\n\r\n".toByteArray(Charsets.US_ASCII))
                // The body of the code-15 answer is not used; the call only has to complete before
                // the login is sent.
                gatewayCall(output, input, 14, ByteArray(0), 15)
                // Login payload layout: the ints 348 and 0, a length-prefixed padded string, the
                // int 16, then 16 zero bytes, then the int 2, all little-endian.
                val login = ByteArrayOutputStream().apply {
                    write(le(8).putInt(348).putInt(0).array())
                    write(gatewayString("adapter-updater"))
                    write(le(4).putInt(16).array())
                    write(ByteArray(16))
                    write(le(4).putInt(2).array())
                }.toByteArray()
                gatewayCall(output, input, 27, login, 28)
                // The answer body starts with an int length followed by that many ASCII bytes.
                val answer = gatewayCall(output, input, 8120, ByteArray(0), 8121)
                val length = le(answer).int
                // For example, "POOL: 5.2 Build 736.0 Rel" gives "5.2 Build 736.0 Rel". Text
                // without the marker gives null.
                String(answer, 4, length, Charsets.US_ASCII).takeIf { "POOL: " in it }?.substringAfter("POOL: ")
            }
        }.getOrNull()
    }

    /**
     * Progress values are fixed milestones (0, 5, 10, 15, 20–85, 88, 92, 96, 100). A failure
     * throws from inside whichever stage was reached last.
     */
    suspend fun update(
        target: AdapterTarget,
        hostFirmware: ByteArray,
        brickFiles: List<HlBrickFile>,
        onProgress: (FirmwareUpdateProgress) -> Unit,
    ): FirmwareUpdateResult {
        onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.GETTING_VERSION, 0, "Getting Version Information..."))
        // The previous version may be null; the update continues without it.
        val previousVersion = readVersion(target)
        return withContext(Dispatchers.IO) {
            // The loader socket is closed when this block ends, before the reconnect phase starts.
            DatagramSocket().use { socket ->
                val loader = Loader(socket, InetSocketAddress(target.address, LOADER_PORT))
                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.CONNECTING_UDP, 5, "Connecting to the adapter..."))
                // The board name must match the target's name, so an adapter at that address under
                // another name is rejected before anything is written. If HELLO gets no answer,
                // five sends are made before the call fails.
                val board = loader.call("HELLO", "BOARD ").first.removePrefix("BOARD ")
                check(board == target.systemName) { "The adapter answered as $board, not ${target.systemName}." }

                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.FOUND_BOARD, 10, "Found $board. Saving its network settings..."))
                // The CONFIG answer body is everything after the first newline. A callback that
                // throws stops the update before LOADER is sent.
                onOriginalConfig(HlBrickConfigRecord(loader.call("CONFIG", "CONFIG").second))

                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.STARTING_LOADER, 15, "Starting the RAM loader..."))
                // After LOADER, PING is tried up to 20 times, each with one send and a 500 ms
                // wait, so this waits about 10 s at most. The any stops at the first READY.
                loader.call("LOADER", "OK")
                val ready = (1..PING_TRIES).any { attempt ->
                    status("Looking for RAM loader. try=$attempt")
                    loader.exchange("PING", ByteArray(0), "READY", tries = 1, waitMs = PING_MS) != null
                }
                check(ready) { "The RAM loader did not start on the adapter." }

                // pool.bin is always sent first, followed by the brick files in the order given.
                val files = listOf("pool.bin" to hostFirmware) + brickFiles.map { it.name to it.bytes }
                // At least 1, so the percent division cannot divide by zero when every file is
                // empty.
                val total = files.sumOf { it.second.size.toLong() }.coerceAtLeast(1)
                var sent = 0L
                // Starting at -1 makes the first chunk report even 0 %.
                var shown = -1
                for ((name, bytes) in files) {
                    loader.call("FILE $name ${bytes.size}", "OK")
                    // An empty file sends no DATA, only FILE and END.
                    for (offset in bytes.indices step CHUNK) {
                        // The last chunk is shorter. For example, 2500 bytes gives offsets 0, 1024
                        // and 2048, and the last chunk holds 452 bytes.
                        val chunk = bytes.copyOfRange(offset, minOf(offset + CHUNK, bytes.size))
                        loader.call("DATA $name $offset", "ACK $offset", chunk)
                        sent += chunk.size
                        // The percent covers all files together and is then mapped into 20..85.
                        // For example, 50 % gives 20 + 50*65/100 = 52.
                        val percent = (sent * 100 / total).toInt()
                        // Progress is reported only when the whole percent changes, so there are
                        // at most 101 DOWNLOADING reports per update.
                        if (percent != shown) {
                            shown = percent
                            onProgress(
                                FirmwareUpdateProgress(
                                    FirmwareUpdateStage.DOWNLOADING,
                                    20 + percent * 65 / 100,
                                    "Downloading firmware... Progress: $percent%",
                                )
                            )
                        }
                    }
                    // The SUM answer is compared as lowercase hex SHA-256 of the bytes that were
                    // sent.
                    val sum = loader.call("END $name", "SUM ").first.removePrefix("SUM ")
                    check(sum == sha256(bytes)) { "The adapter received $name damaged (checksum mismatch)." }
                }

                onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.REBOOTING, 88, "Restarting the adapter..."))
                // A missing OK is only reported through status. The update still goes on to wait
                // for the adapter.
                if (loader.exchange("RUN", ByteArray(0), "OK") == null) status("Failed to transmit RUN command")
            }

            onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.RECONNECTING, 92, "Waiting for the adapter to come back..."))
            // Each discover pass takes about 1.5 s, so the 60 s window allows roughly 40 passes.
            val deadline = System.currentTimeMillis() + RECONNECT_MS
            var recovered: AdapterTarget? = null
            while (recovered == null && System.currentTimeMillis() < deadline) {
                // The adapter is looked up by name rather than address, so it is found even if it
                // returns at another address. That address goes into the result.
                recovered = discover(target.systemName).firstOrNull()
            }
            checkNotNull(recovered) { "The adapter did not come back after its restart." }

            onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.GETTING_VERSION, 96, "Reading the new version..."))
            // The version is read from the recovered address and port.
            val reportedVersion = readVersion(recovered)
            onProgress(FirmwareUpdateProgress(FirmwareUpdateStage.DONE, 100, "Update finished."))
            FirmwareUpdateResult(previousVersion, reportedVersion, recovered.address)
        }
    }

    /** Text datagrams to one adapter's loader: each request resent until an answer of its kind comes. */
    private inner class Loader(private val socket: DatagramSocket, private val address: InetSocketAddress) {
        /**
         * A missing answer becomes an error naming the request's first word. For example, "FILE
         * pool.bin 4" gives "The adapter did not answer FILE."
         */
        fun call(request: String, expect: String, body: ByteArray = ByteArray(0)): Pair<String, ByteArray> =
            exchange(request, body, expect) ?: error("The adapter did not answer ${request.substringBefore(' ')}.")

        fun exchange(
            request: String,
            body: ByteArray,
            expect: String,
            tries: Int = LOADER_TRIES,
            waitMs: Int = LOADER_MS,
        ): Pair<String, ByteArray>? {
            // With a body, the datagram is the request line, a newline, then the raw bytes.
            // Without a body, it is the request text alone with no newline.
            val payload = if (body.isEmpty()) request.toByteArray() else "$request\n".toByteArray() + body
            val buffer = ByteArray(4096)
            // Each try resends the same payload and waits up to waitMs. With the defaults, that is
            // at most 5 × 1 s.
            repeat(tries) {
                status("UDPDL send $request")
                socket.send(DatagramPacket(payload, payload.size, address))
                val deadline = System.currentTimeMillis() + waitMs
                while (true) {
                    // The deadline is per try; answers of another kind keep being read until it
                    // passes.
                    val packet = socket.receiveBefore(deadline, buffer) ?: break
                    val data = packet.data.copyOfRange(0, packet.length)
                    // The line ends at the first newline. Without one, the whole datagram is the
                    // line and the returned body is empty.
                    val newline = data.indexOf('\n'.code.toByte()).let { if (it < 0) data.size else it }
                    val line = String(data, 0, newline, Charsets.US_ASCII)
                    status("UDPDL recv $line")
                    // An answer of another kind is a late copy of an earlier one and is passed over.
                    if (line.startsWith(expect)) return line to data.copyOfRange(minOf(newline + 1, data.size), data.size)
                }
            }
            // Reached only when every try passed without a matching answer.
            return null
        }
    }

    /** The next datagram before the deadline, or null once it has passed. */
    private fun DatagramSocket.receiveBefore(deadline: Long, buffer: ByteArray): DatagramPacket? {
        // The remaining time is recomputed on each call, so a stream of unwanted datagrams cannot
        // stretch the deadline.
        val left = deadline - System.currentTimeMillis()
        if (left <= 0) return null
        // left is always positive here, so soTimeout is never 0, which would block without limit.
        soTimeout = left.toInt()
        return try {
            // The packet wraps the caller's buffer, so its contents are valid only until the next
            // receive.
            DatagramPacket(buffer, buffer.size).also(::receive)
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    /**
     * An answer must be exactly 40 bytes and start with the int 2. Bytes 4–7 are the address, 8–9
     * an unsigned port, and 12–39 a NUL-terminated name. Bytes 10–11 are not read.
     */
    private fun parseAnswer(packet: DatagramPacket): AdapterTarget? {
        if (packet.length != 40) return null
        val data = le(packet.data.copyOfRange(0, 40))
        if (data.int != 2) return null
        val address = (0 until 4).joinToString(".") { (data.get().toInt() and 0xFF).toString() }
        val port = data.short.toInt() and 0xFFFF
        val name = String(packet.data, 12, 28, Charsets.US_ASCII).substringBefore('\u0000')
        return if (name.isBlank()) null else AdapterTarget(name, address, port)
    }

    /** Sends one framed message and reads messages until the expected answer's payload. */
    private fun gatewayCall(output: OutputStream, input: DataInputStream, code: Int, payload: ByteArray, answer: Int): ByteArray {
        // The frame is an 8-byte header (short 0, short code, int payload length) followed by the
        // payload.
        output.write(le(8).putShort(0).putShort(code.toShort()).putInt(payload.size).array() + payload)
        output.flush()
        while (true) {
            // readFully throws on end of stream or on the socket timeout. readVersion turns either
            // into null.
            val header = ByteArray(8).also(input::readFully)
            // Skipping the first short leaves the code and then the length to be read.
            val buffer = le(header).position(2)
            val received = buffer.short.toInt() and 0xFFFF
            val body = ByteArray(buffer.int).also(input::readFully)
            // Messages with other codes are read in full and dropped, which keeps the stream
            // aligned on frame headers.
            if (received == answer) return body
        }
    }

    private fun gatewayString(text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        // The length prefix counts the real bytes, while the text is zero-padded to a multiple of
        // 4. For example, "adapter-updater" (15 bytes) becomes 4 + 16 = 20 bytes.
        return le(4).putInt(bytes.size).array() + bytes.copyOf((bytes.size + 3) / 4 * 4)
    }

    private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * The result is 64 lowercase hex characters, the form the SUM answer is compared against.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val DISCOVERY_PORT = 1444
        /** The loader's UDP port on every adapter. */
        const val LOADER_PORT = 1446
        /**
         * The timeouts are in milliseconds; the tries and ping counts are per request.
         */
        private const val DISCOVERY_MS = 1500L
        private const val GATEWAY_MS = 3000
        private const val LOADER_TRIES = 5
        private const val LOADER_MS = 1000
        private const val PING_TRIES = 20
        private const val PING_MS = 500
        private const val CHUNK = 1024
        private const val RECONNECT_MS = 60_000L
    }
}
