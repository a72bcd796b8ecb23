/*
 * An update whose adapter does not answer ends failed, keeping the stage it stopped at and the
 * session's plain error on the job.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateRequest
import com.screenlogic.firmware.HlUpdateSession
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FirmwareUpdateFailureTest {
    @Test
    fun `an adapter that does not answer fails the job with the session's error`() {
        val sent = mutableListOf<String>()
        // onOriginalConfig throws, so the asserted error proves the run never got past HELLO.
        val session = HlUpdateSession(onOriginalConfig = { error("nothing was read") }, status = { sent += it })
        val support = SupportLog(File(Files.createTempDirectory("failure").toFile(), "support.log"))
        val jobs = UpdateJobStore()
        val job = jobs.start()!!
        runBlocking {
            runFirmwareUpdate(session, UpdateRequest("Gone", "127.0.0.9", 6681), ByteArray(4), emptyList(), support, job, jobs)
        }
        val failed = jobs.get(job.jobId)!!
        assertEquals("failed", failed.status)
        assertEquals("The adapter did not answer HELLO.", failed.error)
        assertEquals("CONNECTING_UDP", failed.stage)
        // Five sends match the loader's try count, each waiting one second, so this test takes
        // about 5 s.
        assertEquals(List(5) { "UDPDL send HELLO" }, sent)
        // A failed job frees the active slot.
        assertEquals(null, jobs.activeId())
    }
}
