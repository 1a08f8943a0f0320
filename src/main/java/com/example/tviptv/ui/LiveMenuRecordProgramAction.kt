/*
 * Menu action whose invocation goes through the activity's toggleRecording.
 */
package com.example.tviptv.ui

private class LiveMenuRecordProgramAction(
    private val activity: TvPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.toggleRecording()
    }
}
