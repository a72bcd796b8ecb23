/*
 * One file of the firmware bundle that is sent to the adapter under its own name.
 */
package com.screenlogic.firmware

class HlBrickFile(val name: String, val bytes: ByteArray)
