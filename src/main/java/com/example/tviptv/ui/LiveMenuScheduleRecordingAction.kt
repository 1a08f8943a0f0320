/*
 * Menu action that shows the activity's schedule source dialog when invoked.
 */
package com.example.tviptv.ui

private class LiveMenuScheduleRecordingAction(
    private val activity: TvPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showScheduleSourceDialog()
    }
}
