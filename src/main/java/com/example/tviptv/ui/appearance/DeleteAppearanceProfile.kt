package com.example.tviptv.ui.appearance

import com.example.tviptv.R
import com.example.tviptv.ui.util.DeltaToast

// Deletes the current custom theme and shows the profile the store falls back to.
internal suspend fun deleteAppearanceProfile(activity: AppearanceStudioActivity) {
    // The returned profile replaces the draft before render, so the deleted theme is not redrawn.
    activity.draft = AppearanceStore.deleteCustom(activity, activity.draft.id)
    activity.render()
    DeltaToast.show(activity, activity.getString(R.string.appearance_deleted), false)
}
