/*
 * Holds device-wide player settings in one SharedPreferences file, not scoped by account: the zap
 * delay, whether the EPG shows on zapping, and the last live channel id, each read with a default
 * when unset.
 */
package com.example.tviptv.faza3

import android.content.Context

internal object PlayerPrefs {
    private const val PREFS = "faza3_player_prefs_v1"
    private const val KEY_ZAP_DELAY_MS = "zap_delay_ms"
    private const val KEY_SHOW_EPG_ON_ZAP = "show_epg_on_zap"
    private const val KEY_LAST_LIVE_ID = "last_live_id"

    fun zapDelayMs(context: Context): Long {
        val value = context.applicationContext.getSharedPreferences(PREFS, 0).getLong(KEY_ZAP_DELAY_MS, 120L)
        // Clamped to 0..800 ms on both read and write, so an out-of-range stored value still reads
        // back in range; unset reads as 120.
        return value.coerceIn(0L, 800L)
    }

    fun setZapDelayMs(context: Context, value: Long) {
        context.applicationContext.getSharedPreferences(PREFS, 0).edit().putLong(KEY_ZAP_DELAY_MS, value.coerceIn(0L, 800L)).apply()
    }

    fun showEpgOnZap(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences(PREFS, 0).getBoolean(KEY_SHOW_EPG_ON_ZAP, true)
    }

    fun setShowEpgOnZap(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, 0).edit().putBoolean(KEY_SHOW_EPG_ON_ZAP, enabled).apply()
    }

    fun setLastLiveChannel(context: Context, id: Long) {
        context.applicationContext.getSharedPreferences(PREFS, 0).edit().putLong(KEY_LAST_LIVE_ID, id).apply()
    }

    fun lastLiveChannel(context: Context): Long? {
        val id = context.applicationContext.getSharedPreferences(PREFS, 0).getLong(KEY_LAST_LIVE_ID, -1L)
        // -1 marks unset, and any id of 0 or below comes back as null.
        return id.takeIf { it > 0L }
    }
}
