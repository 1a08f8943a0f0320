package com.example.tviptv.ui

internal class TvPlayerActivityOpenEpgDialog2(private val activity: TvPlayerActivity) : Function0<Unit> {
    /**
     * Opens the EPG time offset dialog when invoked.
     */
    override fun invoke() {
        activity.showEpgTimeOffsetDialog()
    }
}
