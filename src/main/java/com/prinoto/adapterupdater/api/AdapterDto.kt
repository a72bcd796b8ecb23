/*
 * Serializable adapter entry; version has a default, so decoding without it yields null.
 */
package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

@Serializable
data class AdapterDto(
    val systemName: String,
    val address: String,
    val port: Int,
    val version: String? = null
)
