/*
 * The bundle's integrity check: the shipped bundle loads whole, and a changed, missing or repeated
 * file stops the load.
 */
package com.prinoto.adapterupdater.host

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OfficialFirmwareBundleTest {
    /**
     * Returns null when the resource is absent, which load reports as a missing file.
     */
    private fun shipped(path: String): ByteArray? =
        javaClass.getResourceAsStream("/adapter-firmware/$path")?.use { it.readBytes() }

    /**
     * Runs load over the given resource lookup and returns the message of what it throws.
     */
    private fun refusal(resource: (String) -> ByteArray?): String? =
        assertThrows<Exception> { OfficialFirmwareBundle.load(resource) }.message

    @Test
    fun `the shipped bundle loads with its image and 66 files`() {
        val bundle = OfficialFirmwareBundle.load()
        // The 66 files are the brick files; the image is held apart from them.
        assertEquals(66, bundle.files.size)
        assertEquals("brick01.bin", bundle.files.first().name)
        assertEquals(shipped("pool.bin")!!.toList(), bundle.image.toList())
    }

    @Test
    fun `a changed, missing or repeated file is refused`() {
        // Only this path is altered; every other resource is the shipped one.
        val tampered = "FILES/brick07.bin"
        assertEquals(
            "Official bundle file failed its integrity check: $tampered",
            refusal { if (it == tampered) "changed".toByteArray() else shipped(it) },
        )
        assertEquals("Official bundle file is missing: $tampered", refusal { if (it == tampered) null else shipped(it) })
        val manifest = shipped("manifest.sha256")!!.toString(Charsets.UTF_8).lines().filter(String::isNotBlank)
        // Dropping the last line and repeating the second keeps the line count but gives one
        // duplicate and one missing file.
        val repeated = (manifest.dropLast(1) + manifest[1]).joinToString("\n").toByteArray()
        assertEquals(
            "Duplicate or missing official firmware files.",
            refusal { if (it == "manifest.sha256") repeated else shipped(it) },
        )
        // With no resources at all, the manifest is what is reported missing.
        assertEquals("Official bundle manifest is missing.", refusal { null })
    }
}
