/*
 * Menu action that opens the activity's multiview, the same call as the plain multiview action.
 */
package com.example.tviptv.ui

private class LiveMenuMultiviewWhileRecordingAction(
    private val activity: TvPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openMultiview()
    }
}
