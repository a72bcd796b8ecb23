package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Ask for the target system's version.
 *
 * @param systemName The name of the system to be checked.
 * @param address The IP address of the system to be checked.
 * @param port The port exposed on the system to be checked.
 */
@Serializable
data class VersionRequest(
    val systemName: String,
    val address: String,
    val port: Int
)
