/*
 * STAND-IN, not the real device: plays one or more network adapters on loopback so that the helper
 * and its tests have something to find, read and flash (../shared/adapter-protocol.md). One
 * discovery listener on <host>:1444 answers for every adapter; each adapter has its own loopback
 * address (127.0.0.2, 127.0.0.3, ...) with a TCP gateway and a UDP loader socket. It keeps the
 * files it receives, answers SUM from them, and after RUN goes quiet for about 2 s, then reports
 * the version found in the pool.bin it received. Built with the tests, never into the main jar.
 */
package com.prinoto.adapterupdater.stubs

import com.screenlogic.firmware.HlUpdateSession
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.concurrent.thread

const val GATEWAY_PORT = 6681

class StandInAdapter(val name: String, val address: String) {
    @Volatile var version = "5.2 Build 736.0 Rel"
    @Volatile private var quietUntil = 0L
    @Volatile private var loaderRunning = false
    private val incoming = mutableMapOf<String, ByteArray>()
    private val received = mutableMapOf<String, ByteArray>()

    val quiet: Boolean get() = System.currentTimeMillis() < quietUntil

    fun start() {
        val gateway = ServerSocket().apply { bind(InetSocketAddress(address, GATEWAY_PORT)) }
        val loader = DatagramSocket(InetSocketAddress(address, HlUpdateSession.LOADER_PORT))
        thread(isDaemon = true, name = "gateway $address") {
            while (true) {
                val client = gateway.accept()
                thread(isDaemon = true) { runCatching { client.use(::serveGateway) } }
            }
        }
        thread(isDaemon = true, name = "loader $address") {
            val buffer = ByteArray(4096)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                loader.receive(packet)
                if (quiet) continue
                val answer = answerLoader(packet.data.copyOfRange(0, packet.length)) ?: continue
                loader.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }

    fun discoveryAnswer(): ByteArray {
        val buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(2)
        buffer.put(InetAddress.getByName(address).address).putShort(GATEWAY_PORT.toShort()).put(2).put(0)
        return buffer.put(name.toByteArray(Charsets.US_ASCII).copyOf(28)).array()
    }

    private fun serveGateway(client: Socket) {
        if (quiet) return
        val input = DataInputStream(client.getInputStream())
        val hello = StringBuilder()
        while (!hello.endsWith("\r\n\r\n")) hello.append(input.readUnsignedByte().toChar())
        while (!quiet) {
            val header = ByteBuffer.wrap(ByteArray(8).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            header.short
            val code = header.short.toInt() and 0xFFFF
            input.readFully(ByteArray(header.int))
            val answer = when (code) {
                14 -> 15 to gatewayString(name)
                27 -> 28 to ByteArray(0)
                8120 -> 8121 to gatewayString("POOL: $version")
                else -> continue
            }
            val message = ByteBuffer.allocate(8 + answer.second.size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(0).putShort(answer.first.toShort()).putInt(answer.second.size).put(answer.second)
            client.getOutputStream().write(message.array())
        }
    }

    private fun gatewayString(text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.US_ASCII)
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.size).array() +
            bytes.copyOf((bytes.size + 3) / 4 * 4)
    }

    @Synchronized
    private fun answerLoader(data: ByteArray): ByteArray? {
        val newline = data.indexOf('\n'.code.toByte()).let { if (it < 0) data.size else it }
        val words = String(data, 0, newline, Charsets.US_ASCII).split(' ')
        val body = data.copyOfRange(minOf(newline + 1, data.size), data.size)
        val answer = when (words[0]) {
            "HELLO" -> "BOARD $name"
            "CONFIG" -> "CONFIG\naddress=$address\nnetmask=255.0.0.0\ngateway=127.0.0.1\ndhcp=off\n"
            "LOADER" -> "OK".also { loaderRunning = true }
            "PING" -> if (loaderRunning) "READY" else "WAIT"
            "FILE" -> "OK".also { incoming[words[1]] = ByteArray(words[2].toInt()) }
            "DATA" -> incoming[words[1]]?.let { file ->
                body.copyInto(file, words[2].toInt())
                "ACK ${words[2]}"
            }
            "END" -> incoming.remove(words[1])?.let { file ->
                received[words[1]] = file
                "SUM " + MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
            }
            "RUN" -> {
                quietUntil = System.currentTimeMillis() + 2000
                loaderRunning = false
                received["pool.bin"]?.toString(Charsets.US_ASCII)?.lineSequence()
                    ?.firstOrNull { it.startsWith("POOL: ") }?.let { version = it.removePrefix("POOL: ") }
                "OK"
            }
            else -> null
        }
        return answer?.toByteArray(Charsets.US_ASCII)
    }
}

/** Starts the adapters and the discovery listener on host:1444 that answers for them. */
fun startStandIns(host: String, names: List<String>): List<StandInAdapter> {
    val adapters = names.mapIndexed { index, name -> StandInAdapter(name, "127.0.0.${index + 2}") }
    adapters.forEach(StandInAdapter::start)
    val discovery = DatagramSocket(InetSocketAddress(host, HlUpdateSession.DISCOVERY_PORT))
    thread(isDaemon = true, name = "discovery") {
        val buffer = ByteArray(64)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            discovery.receive(packet)
            val query = ByteBuffer.wrap(buffer, 0, packet.length).order(ByteOrder.LITTLE_ENDIAN)
            if (packet.length != 8 || query.int != 1) continue
            adapters.filterNot { it.quiet }.forEach {
                val answer = it.discoveryAnswer()
                discovery.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }
    return adapters
}

fun main(args: Array<String>) {
    val host = System.getenv("ADAPTER_UPDATER_DISCOVERY_HOST") ?: "127.0.0.1"
    val names = args.toList().ifEmpty { listOf("Adapter: 1A-2B-3C", "Adapter: 4D-5E-6F") }
    startStandIns(host, names).forEach {
        println("Stand-in adapter '${it.name}' on ${it.address} (gateway $GATEWAY_PORT, loader ${HlUpdateSession.LOADER_PORT})")
    }
    println("Discovery on $host:${HlUpdateSession.DISCOVERY_PORT}. Stop with Ctrl+C.")
    Thread.currentThread().join()
}
