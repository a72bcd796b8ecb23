/*
 * Serializable wrapper for an adapters list; it has no default, so decoding requires it.
 */
package com.prinoto.adapterupdater.api

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverResponse(
    val adapters: List<AdapterDto>
)
