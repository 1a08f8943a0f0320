/*
 * Suspending helper that hands the image copy to the activity and returns its String result
 * unchanged.
 */
package com.example.tviptv.ui.appearance

import android.net.Uri

internal suspend fun storeAppearanceImage(
    activity: AppearanceStudioActivity,
    source: Uri,
    target: AppearanceStudioActivity.ImageTarget,
): String {
    return activity.copyAppearanceImage(source, target)
}
