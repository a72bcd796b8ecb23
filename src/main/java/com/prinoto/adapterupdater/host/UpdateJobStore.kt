/*
 * Keeps update jobs in memory, keyed by a random UUID, and allows at most one active job at a
 * time. start registers a running job only when none is active. update replaces a job with the
 * result of a caller's transform, and once the status becomes done or failed it clears the active
 * marker and records that job as the last finished. Readers look jobs up under the same lock, and
 * jobs are never removed.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateJobDto
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class UpdateJobStore {
    private val lock = Any()
    private val jobs = mutableMapOf<String, UpdateJobDto>()
    /**
     * hasActive and activeId read this without the lock, so their answer can change right after
     * the call.
     */
    private val active = AtomicReference<String?>(null)
    private var lastFinishedId: String? = null

    fun hasActive(): Boolean = active.get() != null

    fun activeId(): String? = active.get()

    fun start(): UpdateJobDto? {
        synchronized(lock) {
            // The check and the set happen under one lock, so two concurrent calls cannot both
            // start a job; the losing call gets null.
            if (active.get() != null) return null
            val job = UpdateJobDto(
                jobId = UUID.randomUUID().toString(),
                status = "running",
                stage = "GETTING_VERSION",
                detail = "Getting Version Information...",
                startedAt = Instant.now().toString(),
            )
            jobs[job.jobId] = job
            active.set(job.jobId)
            return job
        }
    }

    fun update(id: String, transform: (UpdateJobDto) -> UpdateJobDto) {
        synchronized(lock) {
            // Unknown ids are ignored without any error.
            val current = jobs[id] ?: return
            val next = transform(current)
            jobs[id] = next
            if (next.status == "done" || next.status == "failed") {
                // The active marker is cleared only if this id still holds it, so finishing an
                // older job cannot clear a newer one.
                active.compareAndSet(id, null)
                lastFinishedId = id
            }
        }
    }

    fun get(id: String): UpdateJobDto? = synchronized(lock) { jobs[id] }

    /** Only an in-progress update counts. */
    fun active(): UpdateJobDto? = active.get()?.let { get(it) }

    /** The most recent completed job (done or failed) since this helper started. */
    fun lastFinished(): UpdateJobDto? = synchronized(lock) {
        lastFinishedId?.let { jobs[it] }
    }
}
