package com.example.tviptv.ui.appearance

import androidx.appcompat.app.AlertDialog
import com.example.tviptv.R
import com.example.tviptv.ui.util.DeltaToast

// Persists the named theme, shows it in the studio and closes the name dialog.
internal suspend fun saveAppearanceFromDialog(
    activity: AppearanceStudioActivity,
    saved: AppearanceProfile,
    dialog: AlertDialog,
) {
    // Saved before the draft changes, so render shows what was stored.
    AppearanceStore.saveCustom(activity, saved, true)
    activity.draft = saved
    activity.render()
    DeltaToast.show(activity, activity.getString(R.string.appearance_saved), false)
    // Dismissed last, so the dialog stays open if saving throws.
    dialog.dismiss()
}
