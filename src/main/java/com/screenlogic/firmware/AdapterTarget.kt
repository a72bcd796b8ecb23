/*
 * One adapter as discovery reports it: its name, its dotted IPv4 address and its gateway port.
 * A data class, so two reports of the same adapter compare equal.
 */
package com.screenlogic.firmware

data class AdapterTarget(
    val systemName: String,
    val address: String,
    val port: Int,
)
