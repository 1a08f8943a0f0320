/*
 * Derives stable identifiers from a random installation UUID kept in private shared preferences,
 * hashed together with the portal and MAC. The same install, portal and MAC give the same values
 * on every call, while a different install gives different ones.
 */
package com.example.tviptv.stalker

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

internal object StalkerClientIdentityStore {
    private const val PREFS = "delta_stalker_client_identity_v1"
    private const val KEY_INSTALLATION_ID = "installation_id"

    fun load(
        context: Context,
        portal: String,
        mac: String
    ): StalkerClientIdentity {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank stored id is replaced by a fresh UUID and saved asynchronously with
        // apply.
        val installationId = prefs.getString(KEY_INSTALLATION_ID, null)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_INSTALLATION_ID, it).apply()
            }

        val normalizedPortal = portal.trim().lowercase()
        val normalizedMac = mac.uppercase()
        // NUL separators keep field boundaries unambiguous. The portal is trimmed and lowercased
        // so spelling variants share an identity, while the MAC is only uppercased.
        val profileSeed = "$installationId\u0000$normalizedPortal\u0000$normalizedMac"
        val deviceId = sha256("device-1\u0000$profileSeed").uppercase()
        val deviceId2 = sha256("device-2\u0000$profileSeed").uppercase()
        // Serial is derived from the first device id hash
        val serialNumber = "DLT" + deviceId.take(10)
        return StalkerClientIdentity(
            deviceId = deviceId,
            deviceId2 = deviceId2,
            serialNumber = serialNumber
        )
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
