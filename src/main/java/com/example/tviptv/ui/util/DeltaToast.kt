/*
 * Shows a toast with a custom two-line view styled from the current appearance profile. show loads
 * the profile and builds the view through makeView. It sets the duration and applies a
 * bottom-centre gravity only on releases older than R. short and long are shortcuts that never
 * mark the message as an error.
 */
package com.example.tviptv.ui.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.tviptv.ui.appearance.AppearanceProfile
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore

/**
 * Uygulama içi kısa bildirimleri geçerli görünüm profilinden üretir.
 * Başlık odak rengini taşır, ikinci satır okunabilir açık renkte kalır.
 */
object DeltaToast {
    fun show(context: Context, message: CharSequence, isLong: Boolean = false, isError: Boolean = false) {
        // The toast, its views and the profile lookup all use the application context, not the
        // context passed in.
        val appContext = context.applicationContext
        val profile = AppearanceStore.currentNow(appContext)
        val toast = Toast(appContext).apply {
            duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            view = makeView(appContext, message, profile, isError)
            // Below R the toast sits 42dp above the bottom, e.g. 84px at density 2.0; on R and
            // later its position is left at the default.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(appContext, 42))
            }
        }
        toast.show()
    }

    fun short(context: Context, message: CharSequence) = show(context, message, false)

    fun long(context: Context, message: CharSequence) = show(context, message, true)

    private fun makeView(context: Context, message: CharSequence, profile: AppearanceProfile, isError: Boolean): LinearLayout {
        // Only the accent colour is taken from the profile here; the background comes from the
        // profile separately.
        val colors = AppearanceRuntime.focusColors(profile)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = AppearanceRuntime.notificationBackground(context, profile)
            elevation = dp(context, 12).toFloat()
            // Paddings are converted per call, e.g. 18dp at density 1.5 gives 27px.
            setPadding(dp(context, 18), dp(context, 11), dp(context, 18), dp(context, 12))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        content.addView(TextView(context).apply {
            // The header is a fixed string drawn in the profile's accent color, or red for errors.
            // The message line below keeps a light color for contrast.
            text = "DELTA"
            setTextColor(if (isError) Color.rgb(255, 92, 92) else colors.accent)
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.16f
            includeFontPadding = false
        })
        content.addView(TextView(context).apply {
            text = message
            // The message colour is fixed and does not change with the profile or the error flag.
            setTextColor(Color.rgb(245, 251, 255))
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Longer messages are cut to three lines.
            maxLines = 3
            includeFontPadding = true
        })
        return content
    }

    /**
     * The conversion truncates, e.g. 11dp at density 1.5 gives 16px, not 17.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
