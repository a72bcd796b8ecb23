/*
 * Words for a finished update, comparing what the adapter reports with the official image.
 */
package com.screenlogic.firmware

object HlUpdateVersion {
    private const val OFFICIAL = "5.2 Build 738.0 Rel"

    fun officialSuccessMessage(reportedVersion: String?): String = when (reportedVersion) {
        OFFICIAL -> "The official image $OFFICIAL is installed."
        null -> "The update finished, but the adapter reported no version."
        else -> "The update finished, but the adapter reports $reportedVersion instead of $OFFICIAL."
    }
}
