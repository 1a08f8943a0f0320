/*
 * Persists one playback session per account scope (bearer token, cookies, referer) as a JSON
 * payload passed through CredentialVault, in a SharedPreferences file specific to that scope; load
 * reads it back and clearAccount wipes the file.
 */
package com.example.tviptv.stalker

import android.content.Context
import com.example.tviptv.security.CredentialVault
import org.json.JSONArray
import org.json.JSONObject

object StalkerSessionStore {
    private const val KEY_SESSION = "playback_session"

    fun save(
        context: Context,
        accountScope: String,
        bearerToken: String?,
        cookies: Collection<String>,
        referer: String
    ) {
        // A blank scope and the two reserved scope names are never written.
        if (accountScope.isBlank() || accountScope == "login_check" || accountScope == "compatibility_test") return
        // Keeps only the name=value part before the first ';', with CR/LF removed. Drops entries
        // without '=' and entries named mac, keeps the first of each case-insensitive name, and
        // caps the list at 32; e.g. "Sid=1; Path=/" becomes "Sid=1".
        val sanitizedCookies = cookies.asSequence()
            .map { it.substringBefore(';').trim().replace("\r", "").replace("\n", "") }
            .filter { it.contains('=') && !it.startsWith("mac=", ignoreCase = true) }
            .distinctBy { it.substringBefore('=').lowercase() }
            .take(32)
            .toList()
        val payload = JSONObject()
            .put("token", bearerToken.orEmpty().trim().take(4096))
            .put("referer", referer.trim().replace("\r", "").replace("\n", "").take(2048))
            .put("cookies", JSONArray(sanitizedCookies))
        // commit() writes to disk before returning.
        prefs(context, accountScope).edit()
            .putString(KEY_SESSION, CredentialVault.encrypt(payload.toString()))
            .commit()
    }

    fun load(context: Context, accountScope: String): StalkerPlaybackSession {
        if (accountScope.isBlank()) return StalkerPlaybackSession()
        // Any exception while reading, decrypting or parsing yields an empty session; the inner
        // return also exits load with an empty one.
        return runCatching {
            val raw = prefs(context, accountScope).getString(KEY_SESSION, null).orEmpty()
            val decrypted = CredentialVault.decryptOrLegacy(raw).orEmpty()
            if (decrypted.isBlank()) return StalkerPlaybackSession()
            val payload = JSONObject(decrypted)
            val cookieArray = payload.optJSONArray("cookies") ?: JSONArray()
            val cookies = buildList {
                for (index in 0 until cookieArray.length()) {
                    val cookie = cookieArray.optString(index).trim()
                    if (cookie.contains('=')) add(cookie)
                }
            }
            StalkerPlaybackSession(
                bearerToken = payload.optString("token").trim(),
                cookies = cookies,
                referer = payload.optString("referer").trim()
            )
        }.getOrDefault(StalkerPlaybackSession())
    }

    fun clearAccount(context: Context, accountScope: String) {
        prefs(context, accountScope).edit()
            .clear()
            .commit()
    }

    /**
     * Each character outside [A-Za-z0-9_] becomes '_', so scopes such as "a.b" and "a-b" share one
     * file.
     */
    private fun prefs(context: Context, accountScope: String) = context.applicationContext.getSharedPreferences(
        "delta_stalker_session_" + accountScope.replace(Regex("[^A-Za-z0-9_]"), "_"),
        Context.MODE_PRIVATE
    )
}
