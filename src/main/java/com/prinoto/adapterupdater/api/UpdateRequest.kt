package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Request to start a new update job with the provided parameters.
 *
 * @param systemName The name of the system to be updated.
 * @param address The IP address of the system to be updated.
 * @param port The port to be used for updating.
 */
@Serializable
data class UpdateRequest(
    val systemName: String,
    val address: String,
    val port: Int
)
