/*
 * Holds a health-check reply as a serializable data class, with defaults for service and optional
 * fields.
 */
package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires ok, firmware and lanHelper; missing service, supportLogPath or activeJobId
 * take their defaults.
 */
@Serializable
data class HealthResponse(
    val ok: Boolean,
    val service: String = "adapter-updater",
    val firmware: String,
    val lanHelper: Boolean,
    val supportLogPath: String? = null,
    val activeJobId: String? = null,
)
