/*
 * The store's one-active-job rule.
 */
package com.prinoto.adapterupdater.host

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UpdateJobStoreTest {
    @Test
    fun `one job is active at a time and only its own finish frees the slot`() {
        // A job returned by start is active until it ends.
        val jobs = UpdateJobStore()
        val first = jobs.start()!!
        // A second start while a job is active returns null.
        assertNull(jobs.start())
        jobs.update(first.jobId) { it.copy(status = "running", percent = 50) }
        assertEquals(first.jobId, jobs.activeId())
        // Moving to done frees the slot; running at 50 % did not.
        jobs.update(first.jobId) { it.copy(status = "done") }
        assertNull(jobs.active())
        val second = jobs.start()!!
        // Failing the earlier job after a new one has started leaves the new one active.
        jobs.update(first.jobId) { it.copy(status = "failed") }
        assertEquals(second.jobId, jobs.activeId())
        // The earlier job is still the last finished, since the second never finished.
        assertEquals(first.jobId, jobs.lastFinished()?.jobId)
    }
}
