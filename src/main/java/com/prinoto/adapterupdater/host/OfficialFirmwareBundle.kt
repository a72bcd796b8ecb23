/*
 * Loads the firmware bundle from classpath resources, treating a sha256sum-style manifest as the
 * exact list of files. Each file must match its SHA-256 digest before it is kept. The result pairs
 * the single pool.bin image with the 66 FILES/ entries in manifest order, and any deviation throws
 * instead of returning a partial bundle.
 */
package com.prinoto.adapterupdater.host

import com.screenlogic.firmware.HlBrickFile
import java.security.MessageDigest

// Official firmware bundle loaded from resources and checked against its SHA-256 manifest.
data class OfficialFirmwareBundle(
    val image: ByteArray,
    val files: List<HlBrickFile>,
) {
    companion object {
        fun load(): OfficialFirmwareBundle = load { path ->
            OfficialFirmwareBundle::class.java.getResourceAsStream("/adapter-firmware/$path")?.use { it.readBytes() }
        }

        /**
         * Takes the reader as a parameter; a null return counts as a missing file.
         */
        internal fun load(resource: (String) -> ByteArray?): OfficialFirmwareBundle {
            val manifest = resource("manifest.sha256")?.toString(Charsets.UTF_8)
                ?.lineSequence()?.filter(String::isNotBlank)?.toList()
                ?: throw IllegalArgumentException("Official bundle manifest is missing.")
            check(manifest.size == 67) {
                "The complete 67-file official bundle is required."
            }
            val entries = linkedMapOf<String, ByteArray>()
            for (line in manifest) {
                // Lines use the sha256sum layout: digest, two spaces, then path. With limit 2, any
                // later double space stays in the path and fails the filename check.
                val parts = line.split("  ", limit = 2)
                check(parts.size == 2 && parts[0].matches(Regex("[a-f0-9]{64}"))) { "Invalid firmware manifest." }
                val path = parts[1]
                check(path == "pool.bin" || path.matches(Regex("FILES/[A-Za-z0-9_.-]+"))) {
                    "Invalid firmware filename."
                }
                val value = requireNotNull(resource(path)) { "Official bundle file is missing: $path" }
                val actual = MessageDigest.getInstance("SHA-256").digest(value)
                    .joinToString("") { "%02x".format(it) }
                check(actual == parts[0]) { "Official bundle file failed its integrity check: $path" }
                entries[path] = value
            }
            // A path listed twice overwrites its map entry, so the size falls below 67 and this
            // fails. Requiring 66 FILES/ keys leaves exactly one pool.bin.
            check(entries.size == 67 &&
                entries.keys.count { it.startsWith("FILES/") } == 66) {
                "Duplicate or missing official firmware files."
            }
            return OfficialFirmwareBundle(
                image = requireNotNull(entries["pool.bin"]),
                files = entries.filterKeys { it.startsWith("FILES/") }.map { (path, value) ->
                    HlBrickFile(path.removePrefix("FILES/"), value)
                },
            )
        }
    }
}
