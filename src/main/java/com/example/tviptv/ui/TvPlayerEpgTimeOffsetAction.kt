/*
 * Callback that opens the EPG time offset dialog on the player activity.
 */
package com.example.tviptv.ui

internal class TvPlayerEpgTimeOffsetAction(private val activity: TvPlayerActivity) : Function0<Unit> {
    override fun invoke() {
        activity.showEpgTimeOffsetDialog()
    }
}
