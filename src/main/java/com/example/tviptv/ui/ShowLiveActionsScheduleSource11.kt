package com.example.tviptv.ui

/**
 * Function object that opens the schedule source dialog on the held activity.
 */
private class ShowLiveActionsScheduleSource11(
    private val activity: TvPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showScheduleSourceDialog()
    }
}
