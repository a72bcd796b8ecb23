/*
 * Serializable support-report snapshot holding firmware size, helper host and port, log path, OS
 * and Java runtime details, an optional active job, and the collected log lines.
 */
package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults (service, activeJobId, reportText) may be absent when decoding; all other
 * fields must be present or decoding fails.
 */
@Serializable
data class SupportReportDto(
    val generatedAt: String,
    val service: String = "adapter-updater",
    val firmware: String,
    val firmwareBytes: Int,
    val helperHost: String,
    val helperPort: Int,
    val supportLogPath: String,
    val osName: String,
    val osVersion: String,
    val javaVersion: String,
    val activeJobId: String? = null,
    val lines: List<String>,
    val reportText: String = "",
)
