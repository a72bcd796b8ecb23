/*
 * Writes every line, sanitized and stamped in UTC, to the file and to standard output. The last
 * 400 lines that isNoisySupportLine does not reject are also kept in memory for snapshot. One lock
 * orders the file writes and guards the tail, so concurrent callers neither interleave lines nor
 * see a half-updated deque.
 */
package com.prinoto.adapterupdater.host

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque

// Append-only support transcript that also keeps a bounded tail of recent, non-noisy lines.
class SupportLog(val file: File) {

    private val lock = Any()
    private val recent = ArrayDeque<String>(MAX_RECENT)

    init {
        file.parentFile?.mkdirs()
        if (!file.exists()) file.writeText("")
        append("helper", "Support log opened at ${file.absolutePath}")
    }

    fun append(area: String, message: String) {
        val line = "${stamp()} [$area] ${sanitize(message)}"
        synchronized(lock) {
            file.appendText("$line\n")
            if (!isNoisySupportLine(area, message)) {
                // Dropping the oldest line first keeps the tail at MAX_RECENT, while the file
                // still holds every line.
                if (recent.size >= MAX_RECENT) recent.removeFirst()
                recent.addLast(line)
            }
        }
        println(line)
    }

    /**
     * Returns a copy, so callers can iterate it while other threads keep appending.
     */
    fun snapshot(): List<String> = synchronized(lock) { recent.toList() }

    // Adapter addresses are masked and secret-looking tokens are redacted.
    private fun sanitize(message: String): String = message
        .replace(Regex("""(?i)(?:[0-9a-f]{2}-){2}[0-9a-f]{2}"""), "<adapter>")
        .replace(Regex("""(?i)password\s*[=:]\s*\S+"""), "password=<redacted>")
        .replace(Regex("""(?i)authorization:\s*(?:[a-z]+\s+)?\S+"""), "authorization=<redacted>")

    private fun stamp(): String = CLOCK.format(Instant.now())

    companion object {
        private const val MAX_RECENT = 400
        private val CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun defaultFile(): File {
            val home = System.getProperty("user.home")
            // Falls back to .mypool/logs when the home folder has no Library directory.
            val directory = File(home, "Library/Logs/MyPool").takeIf { File(home, "Library").isDirectory }
                ?: File(home, ".mypool/logs")
            return File(directory, "adapter-updater.log")
        }
    }
}
