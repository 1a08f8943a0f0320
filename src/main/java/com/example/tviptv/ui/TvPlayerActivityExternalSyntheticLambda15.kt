/*
 * Zero-argument callback that captures the activity, a token and two optional longs, and returns
 * the result of a TvPlayerActivity function called with them.
 */
package com.example.tviptv.ui

class TvPlayerActivityExternalSyntheticLambda15(
    val activity: TvPlayerActivity,
    val token: Long,
    val firstLong: Long?,
    val secondLong: Long?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return TvPlayerActivity.`$r8$lambda$c9bjm0q3APOGzB214exmnKByuSM`(activity, token, firstLong, secondLong)
    }
}
