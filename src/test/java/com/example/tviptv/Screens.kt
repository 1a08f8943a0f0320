package com.example.tviptv

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** Closes the activities of [controllers], so none of their work runs on into the next test. */
fun closeActivities(controllers: List<ActivityController<*>>) = controllers.forEach { c ->
    if ((c.get() as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) c.pause().stop()
    c.destroy()
}

/** Runs the main looper (and the real background threads) until [activity] starts a screen. */
fun awaitStartedScreen(activity: Activity, timeoutMs: Long = 20_000): Intent? {
    val shadow = shadowOf(activity)
    idleMainUntil(timeoutMs, "a started screen") { shadow.peekNextStartedActivity() != null }
    return shadow.nextStartedActivity
}

/** Lists a decoder for MPEG audio, as a device does (Robolectric lists none), and makes media3 look again. */
fun addMpegAudioDecoder() {
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.mp2.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg-L2", 48_000, 1)).build()
        ).build()
    )
    MediaCodecUtil.clearDecoderInfoCache()
}
