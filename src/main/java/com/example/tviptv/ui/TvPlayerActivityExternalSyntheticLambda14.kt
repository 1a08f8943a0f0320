/*
 * Zero-argument callback that captures the activity, a token, two strings and two optional longs,
 * and forwards them unchanged to a TvPlayerActivity function.
 */
package com.example.tviptv.ui

class TvPlayerActivityExternalSyntheticLambda14(
    val activity: TvPlayerActivity,
    val token: Long,
    val firstText: String,
    val secondText: String,
    val firstLong: Long?,
    val secondLong: Long?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return TvPlayerActivity.`$r8$lambda$koigJKV_hYLnIXP_E3FNHgHqnjg`(activity, token, firstText, secondText, firstLong, secondLong)
    }
}
