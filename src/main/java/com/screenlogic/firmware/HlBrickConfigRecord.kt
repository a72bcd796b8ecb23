/*
 * The adapter's network settings exactly as it reported them before anything was written.
 */
package com.screenlogic.firmware

class HlBrickConfigRecord(val bytes: ByteArray)
