package com.example.tviptv.player.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.example.tviptv.R

/**
 * PlayerView with a brightness/volume indicator: an icon in the overlay frame, and the level shown
 * through the player's custom error message. Both hide again shortly after the last change.
 */
class CustomPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : PlayerView(context, attrs, defStyleAttr) {

    private val indicatorIcon = ImageView(context).apply {
        visibility = View.GONE
        setColorFilter(Color.WHITE)
    }

    private val hideIndicatorRunnable = Runnable {
        indicatorIcon.visibility = View.GONE
        super.setCustomErrorMessage(null)
    }

    init {
        val size = (48 * resources.displayMetrics.density).toInt()
        val params = FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
            topMargin = size
        }
        // The overlay frame sits above the video and subtitles; the view itself is the fallback.
        (overlayFrameLayout ?: this).addView(indicatorIcon, params)
    }

    fun setIconBrightness() = showIcon(R.drawable.ic_player_brightness)

    fun setIconBrightnessAuto() = showIcon(R.drawable.ic_player_brightness_auto)

    fun setIconVolumeUp() = showIcon(R.drawable.ic_player_volume_up)

    fun setIconVolumeDown() = showIcon(R.drawable.ic_player_volume_down)

    fun setIconVolumeError() = showIcon(R.drawable.ic_player_volume_off)

    /** A highlighted indicator is drawn in the accent colour instead of white. */
    fun setHighlight(highlight: Boolean) {
        indicatorIcon.setColorFilter(if (highlight) Color.YELLOW else Color.WHITE)
    }

    override fun setCustomErrorMessage(message: CharSequence?) {
        super.setCustomErrorMessage(message)
        scheduleHide()
    }

    private fun showIcon(resId: Int) {
        indicatorIcon.setImageResource(resId)
        indicatorIcon.visibility = View.VISIBLE
        scheduleHide()
    }

    private fun scheduleHide() {
        removeCallbacks(hideIndicatorRunnable)
        postDelayed(hideIndicatorRunnable, INDICATOR_VISIBLE_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(hideIndicatorRunnable)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val INDICATOR_VISIBLE_MS = 1_500L
    }
}
