/*
 * One step of a running update: the stage it has reached, the percent done and a line for people.
 */
package com.screenlogic.firmware

enum class FirmwareUpdateStage {
    GETTING_VERSION,
    CONNECTING_UDP,
    FOUND_BOARD,
    STARTING_LOADER,
    DOWNLOADING,
    REBOOTING,
    RECONNECTING,
    DONE,
}

data class FirmwareUpdateProgress(
    val stage: FirmwareUpdateStage,
    val percent: Int,
    val detail: String,
)
