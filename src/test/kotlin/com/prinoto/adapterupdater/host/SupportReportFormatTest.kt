/*
 * The rules of the support report: elapsed wording, which jobs and events it shows, and which log
 * lines are noise.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateJobDto
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SupportReportFormatTest {
    /**
     * The fixed fields leave only the jobs and events to vary between tests.
     */
    private fun report(active: UpdateJobDto?, last: UpdateJobDto?, events: List<String>) = formatSupportReport(
        generatedAt = "now", firmware = "5.2 Build 738.0 Rel", firmwareBytes = 7, helperHost = "127.0.0.1",
        helperPort = 8789, osName = "Linux", osVersion = "6", javaVersion = "17",
        activeJob = active, lastJob = last, recentEvents = events,
    )

    @Test
    fun `elapsed time is worded in whole minutes and seconds`() {
        // 0 ms still reads "1 second", and 1999 ms is truncated to whole seconds. "seconds" stays
        // plural after minutes, as in 61 000 ms giving "1 minute 1 seconds".
        assertEquals(
            listOf("1 second", "1 second", "59 seconds", "1 minute", "1 minute 1 seconds", "2 minutes", "2 minutes 5 seconds"),
            listOf(0L, 1999L, 59_000L, 60_000L, 61_000L, 120_000L, 125_000L).map(::formatSupportElapsed),
        )
    }

    @Test
    fun `a running job is shown now and only a finished one as the last update`() {
        // A null stage shows as "—", and a blank detail is allowed.
        val running = UpdateJobDto(jobId = "a", status = "running", stage = null, detail = " ", percent = 40)
        // The running job is also passed as last; the report still shows no last update because it
        // has not finished.
        val text = report(running, running, emptyList())
        assertTrue(text.contains("Update running: yes\njob=a\nstage=—\npercent=40\n\n== Last update =="))
        assertTrue(text.contains("None since this helper started."))
        assertTrue(text.endsWith("== Recent events ==\nNone yet."))
    }

    @Test
    fun `a failed last update shows its error and the events follow in order`() {
        // 61 000 ms of elapsed time appears as "1 minute 1 seconds".
        val failed = UpdateJobDto(jobId = "b", status = "failed", error = "No answer.", elapsedMs = 61_000)
        val text = report(null, failed, listOf("one", "two"))
        assertTrue(text.contains("Update running: no"))
        assertTrue(text.contains("status=failed\njob=b\nelapsed=1 minute 1 seconds\nerror=No answer."))
        assertTrue(text.endsWith("== Recent events ==\none\ntwo"))
    }

    @Test
    fun `routine flash and stage lines are noise, results are kept`() {
        // Noise depends on both the source tag and the text; the same Bind line counts as noise
        // only from "helper".
        assertTrue(isNoisySupportLine("flash", "UDPDL send PING"))
        assertTrue(isNoisySupportLine("helper", "Bind http://127.0.0.1:8789"))
        assertFalse(isNoisySupportLine("api", "Bind http://127.0.0.1:8789"))
        // Job lines carrying a percent and detail are noise, while a bare stage or status line is
        // kept.
        assertTrue(isNoisySupportLine("job", "x DOWNLOADING 40% Downloading firmware... Progress: 30%"))
        assertFalse(isNoisySupportLine("job", "x DOWNLOADING"))
        assertTrue(isNoisySupportLine("job", "x DONE 100% Update finished."))
        assertFalse(isNoisySupportLine("job", "x failed after DONE"))
        assertFalse(isNoisySupportLine("backup", "Original adapter network settings saved"))
    }
}
