/*
 * Carries one update job's reported state as a kotlinx-serializable record, keeping the timestamps
 * as unparsed strings.
 */
package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Only jobId and status are required; when other keys are absent they decode to null, and percent
 * decodes to zero.
 */
@Serializable
data class UpdateJobDto(
    val jobId: String,
    val status: String,
    val stage: String? = null,
    val detail: String? = null,
    val percent: Int = 0,
    val previousVersion: String? = null,
    val reportedVersion: String? = null,
    val recoveredHost: String? = null,
    val error: String? = null,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val elapsedMs: Long? = null,
)
