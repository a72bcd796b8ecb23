/*
 * Serializable record of a system's name, address, port and optional version.
 */
package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

/**
 * Only version accepts null; the other fields must be present.
 */
@Serializable
data class VersionResponse(
    val systemName: String,
    val address: String,
    val port: Int,
    val version: String?,
)
