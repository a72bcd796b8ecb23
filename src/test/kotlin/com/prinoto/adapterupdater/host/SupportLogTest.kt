/*
 * The support log masks adapter names and secrets in the file, and keeps noise out of its tail.
 */
package com.prinoto.adapterupdater.host

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SupportLogTest {
    @Test
    fun `adapter names and secrets are masked and noise stays out of the snapshot`() {
        // The nested logs directory does not exist yet when the log is created.
        val log = SupportLog(File(Files.createTempDirectory("support").toFile(), "logs/support.log"))
        // The adapter id is in mixed case, and both the "password: x" and "Authorization:" forms
        // are rewritten as key=<redacted>.
        log.append("api", "found Adapter: 1a-2B-3c password: hunter2 Authorization: Bearer abc")
        log.append("flash", "UDPDL send PING")
        val written = log.file.readText()
        assertTrue(written.contains("[api] found Adapter: <adapter> password=<redacted> authorization=<redacted>\n"))
        assertTrue(written.contains("UDPDL send PING"))
        // The snapshot leaves out the UDPDL line, so one line remains.
        assertEquals(1, log.snapshot().size)
        assertTrue(log.snapshot().single().endsWith("found Adapter: <adapter> password=<redacted> authorization=<redacted>"))
    }
}
