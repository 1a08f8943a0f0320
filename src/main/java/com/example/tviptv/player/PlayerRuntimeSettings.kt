/*
 * Persists a decoder mode choice in private shared preferences and turns it into Media3 renderer
 * factory settings. decoderMode reads the stored string back into an enum value, setDecoderMode
 * saves it, and applyTo configures a DefaultRenderersFactory for a given mode, so a value read by
 * decoderMode can be applied when a factory is built.
 */
package com.example.tviptv.player

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory

object PlayerRuntimeSettings {
    /**
     * storedValue is the string written to preferences, so changing one makes earlier saved
     * choices read back as AUTO.
     */
    enum class DecoderMode(val storedValue: String) {
        AUTO("auto"),
        COMPATIBILITY("compatibility"),
        PLATFORM_ONLY("platform_only")
    }

    private const val PREFS = "delta_player_runtime_v1"
    private const val KEY_DECODER_MODE = "decoder_mode"

    fun decoderMode(context: Context): DecoderMode {
        val stored = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DECODER_MODE, DecoderMode.AUTO.storedValue)
        // A missing or unrecognized stored string maps to AUTO; for example "platform" matches no
        // entry and yields AUTO.
        return DecoderMode.entries.firstOrNull { it.storedValue == stored } ?: DecoderMode.AUTO
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * immediate decoderMode call already sees the new value.
     */
    fun setDecoderMode(context: Context, mode: DecoderMode) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DECODER_MODE, mode.storedValue)
            .apply()
    }

    fun applyTo(factory: DefaultRenderersFactory, mode: DecoderMode): DefaultRenderersFactory {
        return when (mode) {
            // Use platform decoders first; extension decoders are only used when no
            // platform decoder is available.
            DecoderMode.AUTO -> factory
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

            // Extension decoders are tried before platform ones, and fallback lets the next
            // decoder be tried if one fails to initialize.
            DecoderMode.COMPATIBILITY -> factory
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            // With extensions off and fallback disabled, a platform decoder that fails to
            // initialize is not replaced by another.
            DecoderMode.PLATFORM_ONLY -> factory
                .setEnableDecoderFallback(false)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        }
    }
}
