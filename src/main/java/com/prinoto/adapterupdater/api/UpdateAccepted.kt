package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Sent back when an update request has successfully started a job.
 *
 * @param jobId A unique identifier for this update job.
 */
@Serializable
data class UpdateAccepted(
    val jobId: String
)
