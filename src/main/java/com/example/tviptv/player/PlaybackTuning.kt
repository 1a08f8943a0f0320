package com.example.tviptv.player

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/** Настройки буферизации медиаплеера для live-потоков. */
object PlaybackTuning {
  /** Профиль "fast" — короткий буфер для быстрого старта, прочие — больший буфер. */
  fun liveLoadControl(profile: String?): LoadControl {
    // Null, blank or unknown profiles get the larger buffer, and case and surrounding spaces are
    // ignored. "fast" starts playback after 300 ms buffered instead of 1.5 s.
    return when (profile?.trim()?.lowercase().orEmpty()) {
      "fast" ->
          DefaultLoadControl.Builder()
              .setBufferDurationsMs(
                  3_000, // minBuffer
                  12_000, // maxBuffer
                  300, // bufferForPlayback
                  900, // bufferForPlaybackAfterRebuffer
              )
              .build()
      else ->
          DefaultLoadControl.Builder() // прочие профили
              .setBufferDurationsMs(
                  10_000,
                  60_000,
                  1_500,
                  3_000,
              )
              .build()
    }
  }
}
