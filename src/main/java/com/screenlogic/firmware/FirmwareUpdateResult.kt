/*
 * What a finished update found: the version before, the version the adapter reports after its
 * restart (null when it reported none) and the address it came back on.
 */
package com.screenlogic.firmware

data class FirmwareUpdateResult(
    val previousVersion: String?,
    val reportedVersion: String?,
    val recoveredHost: String,
)
