/*
 * Steps screen brightness and media stream volume by one level per call and shows the result on a
 * CustomPlayerView through its icon and message text. Brightness is tracked only in
 * currentBrightnessLevel and converted to a window brightness value. Volume is re-read from
 * AudioManager on each call, so currentVolumeLevel only mirrors the last value set.
 */
package com.example.tviptv.player.ui

import android.app.Activity
import android.media.AudioManager

class BrightnessVolumeControl(private val activity: Activity) {

    /**
     * -1 means the window follows the system brightness; manual levels run from 0 to 30.
     */
    var currentBrightnessLevel: Int = -1
    var currentVolumeLevel: Int = 1

    fun changeBrightness(playerView: CustomPlayerView, increase: Boolean, canSetAuto: Boolean) {
        var level = if (increase) currentBrightnessLevel + 1 else currentBrightnessLevel - 1
        
        // Example: decreasing from 0 gives -1, which becomes auto when canSetAuto is true and
        // otherwise stays at 0; increasing from 30 gives 31 and stays at 30.
        if (canSetAuto && level < 0) {
            level = -1 // Auto
        } else if (level < 0 || level >= 31) {
             // Keep current if invalid
             level = currentBrightnessLevel 
        }

        currentBrightnessLevel = level

        if (level == -1 && canSetAuto) {
            setScreenBrightness(-1f)
            playerView.setIconBrightnessAuto()
            playerView.setCustomErrorMessage("")
        } else if (level >= 0) {
            setScreenBrightness(levelToBrightness(level))
            playerView.setIconBrightness()
            playerView.setCustomErrorMessage(" $currentBrightnessLevel")
        }
        playerView.setHighlight(false)
    }

    fun adjustVolume(audioManager: AudioManager?, playerView: CustomPlayerView, increase: Boolean) {
        if (audioManager == null) return
        
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        var currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        currentVolumeLevel = currentVolume
        
        var newVolume = if (increase) currentVolume + 1 else currentVolume - 1
        
        // Decreasing from 0 gives -1, which sets the stream to 0 and shows the error icon with no
        // number; increasing past the stream maximum keeps the current volume.
        if (newVolume < 0) newVolume = -1
        else if (newVolume > maxVolume) newVolume = currentVolume // Keep current
        
        currentVolumeLevel = newVolume
        
        if (currentVolumeLevel == -1) {
             audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
             playerView.setIconVolumeError()
             playerView.setCustomErrorMessage("")
        } else {
             audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeLevel, 0)
             
             // Level 0 shows the error icon, 1 to 9 the volume-down icon, and 10 or more the
             // volume-up icon.
             if (currentVolumeLevel == 0) playerView.setIconVolumeError()
             else if (currentVolumeLevel < 10) playerView.setIconVolumeDown()
             else playerView.setIconVolumeUp()
             
             playerView.setCustomErrorMessage(" $currentVolumeLevel")
        }
        playerView.setHighlight(false)
    }

    fun getScreenBrightness(): Float {
        return activity.window.attributes.screenBrightness
    }
    
    /**
     * The attributes must be assigned back to the window for the change to take effect; -1f makes
     * the window use the system brightness again.
     */
    fun setScreenBrightness(brightness: Float) {
        val lp = activity.window.attributes
        lp.screenBrightness = brightness
        activity.window.attributes = lp
    }

    // Quadratic curve mapping a level in 0..30 to a window brightness value.
    private fun levelToBrightness(level: Int): Float {
        // Level 0 gives 0.064 squared, about 0.0041; level 30 gives 0.936 + 0.064 = 1.0, so full
        // brightness.
        val d = level * 0.031200000000000002 + 0.064
        return (d * d).toFloat()
    }
}
