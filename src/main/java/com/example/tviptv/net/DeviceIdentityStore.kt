/*
 * Stores per-provider device identity settings as encrypted JSON in private SharedPreferences and
 * turns them into HTTP request headers. Each record key is "provider_" plus a SHA-256 hex digest
 * of the account scope and a normalized provider URL. Loading tries the normalized-URL key first
 * and then the lowercased raw-URL key. It falls back to unscoped legacy keys and moves a legacy
 * hit to the first scoped key. Every decoded record and every save goes through sanitize, which
 * applies length caps and limits the modes to supported values.
 */
package com.example.tviptv.net

import android.content.Context
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.security.CredentialVault
import java.security.MessageDigest
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Holds no in-memory state. Everything it keeps lives in the preferences file named by PREFS, so
 * callers in any order see the latest committed values.
 */
object DeviceIdentityStore {
    private const val PREFS = "delta_device_identity_v1"
    private const val KEY_PREFIX = "provider_"

    /** Loads per-provider settings; corrupt data falls back to defaults. */
    fun load(context: Context, providerBaseUrl: String): DeviceIdentitySettings {
        // Defaults are computed before the try so that any failure during lookup, decryption or
        // JSON parsing returns them instead of throwing.
        val defaults = DeviceIdentityProfiles.defaultSettings(context)
        return try {
            val preferences = prefs(context)
            val keys = scopedCandidateKeys(context, providerBaseUrl)
            // firstNotNullOfOrNull takes the first candidate key that has a stored string. orEmpty
            // turns "nothing found" into "", so one blank check covers both cases.
            var encrypted = keys.firstNotNullOfOrNull { key -> preferences.getString(key, null) }.orEmpty()
            if (encrypted.isBlank()) {
                val legacyKeys = legacyCandidateKeys(providerBaseUrl)
                encrypted = legacyKeys.firstNotNullOfOrNull { key -> preferences.getString(key, null) }.orEmpty()
                if (encrypted.isNotBlank()) {
                    // The Kotlin apply block runs on the editor. The copy to the canonical scoped
                    // key and the removal of the legacy keys are therefore committed together,
                    // synchronously, before decoding continues.
                    preferences.edit().putString(keys.first(), encrypted).apply { legacyKeys.forEach(::remove) }.commit()
                }
            }
            val jsonString = CredentialVault.decryptOrLegacy(encrypted).orEmpty()
            if (jsonString.isBlank()) defaults else {
                // fromJson fills absent fields and sanitizes, so a record written with fewer
                // fields still loads.
                fromJson(JSONObject(jsonString), context)
            }
        } catch (_: Throwable) {
            defaults
        }
    }

    /** Loads settings for an explicit account scope without relying on the globally active account. */
    fun loadForAccount(context: Context, accountId: String, providerBaseUrl: String): DeviceIdentitySettings {
        val defaults = DeviceIdentityProfiles.defaultSettings(context)
        return try {
            val canonicalUrl = providerBaseUrl.trim().lowercase(Locale.ROOT)
            val keys = listOf(
                scopedKey(accountId, canonicalBaseUrl(providerBaseUrl)),
                scopedKey(accountId, canonicalUrl)
            ).distinct()
            val encrypted = keys.firstNotNullOfOrNull { key -> prefs(context).getString(key, null) }.orEmpty()
            val jsonString = CredentialVault.decryptOrLegacy(encrypted).orEmpty()
            // Unlike load, this path never consults legacy keys and never migrates anything.
            if (jsonString.isBlank()) defaults else fromJson(JSONObject(jsonString), context)
        } catch (_: Throwable) {
            defaults
        }
    }

    /**
     * Saves settings for the provider URL. Corrupt or unknown values are sanitized before persistence.
     */
    fun save(
        context: Context,
        providerBaseUrl: String,
        settings: DeviceIdentitySettings
    ): Boolean {
        // The record is sanitized before encryption, so a later load reads back values already
        // inside the caps.
        val canonical = sanitize(context, settings)
        val plainJson = toJson(canonical).toString()
        val encryptedJson = CredentialVault.encrypt(plainJson)
        // New data is written only under the canonical-URL key of the currently active account
        // scope.
        val scopedKey = scopedKey(
            ProviderAccountsStore.activeScopeNow(context),
            canonicalBaseUrl(providerBaseUrl)
        )
        return prefs(context).edit()
            .putString(scopedKey, encryptedJson)
            .apply {
                // drop(1) skips the key just written and removes the raw-URL variant if it
                // differs. Legacy keys are removed too, so only one record remains for this
                // provider and scope.
                scopedCandidateKeys(context, providerBaseUrl).drop(1).forEach(::remove)
                legacyCandidateKeys(providerBaseUrl).forEach(::remove)
            }
            .commit()
    }

    /**
     * Clears both scoped variants for the active scope and both legacy keys, so the next load
     * returns defaults.
     */
    fun reset(context: Context, providerBaseUrl: String) {
        prefs(context).edit().apply {
            scopedCandidateKeys(context, providerBaseUrl).forEach(::remove)
            legacyCandidateKeys(providerBaseUrl).forEach(::remove)
        }.commit()
    }

    /**
     * Removes only the two scoped keys for that account. Legacy unscoped keys are left in place.
     */
    fun removeAccount(context: Context, accountId: String, providerBaseUrl: String) {
        val canonicalUrl = providerBaseUrl.trim().lowercase(Locale.ROOT)
        prefs(context).edit()
            .remove(scopedKey(accountId, canonicalBaseUrl(providerBaseUrl)))
            .remove(scopedKey(accountId, canonicalUrl))
            .commit()
    }

    /** Normalizes settings to a known preset, trimmed and capped values, and supported modes. */
    fun sanitize(context: Context, settings: DeviceIdentitySettings): DeviceIdentitySettings {
        // presetId is replaced with the id of the profile that find returns. That profile's values
        // fill any text field that is blank after trimming.
        val predefined = DeviceIdentityProfiles.find(context, settings.presetId)
        // followRedirects is carried over unchanged by copy. Any acceptEncoding other than "auto"
        // or "identity", such as "gzip", becomes "identity", while unknown HTTP or TLS modes
        // become "auto".
        return settings.copy(
            presetId = predefined.id,
            userAgent = settings.userAgent.trim().take(1024).ifBlank { predefined.userAgent },
            accept = settings.accept.trim().take(1024).ifBlank { predefined.accept },
            acceptLanguage = settings.acceptLanguage.trim().take(512).ifBlank { predefined.acceptLanguage },
            acceptEncoding = settings.acceptEncoding.takeIf { it == "auto" || it == "identity" } ?: "identity",
            referer = cleanUrlHeader(settings.referer),
            origin = cleanUrlHeader(settings.origin),
            allowedHosts = settings.allowedHosts.trim().take(2048),
            customHeaders = settings.customHeaders.trim().take(16 * 1024),
            httpMode = settings.httpMode.takeIf { it == "auto" || it == "http1" } ?: "auto",
            tlsMode = settings.tlsMode.takeIf { it == "auto" || it == "tls12" || it == "tls13" } ?: "auto"
        )
    }

    /**
     * Produces the final static headers for one request. Referer, Origin and custom headers from the
     * settings are only used for hosts on the allow-list.
     */
    fun headersForRequest(
        context: Context,
        providerBaseUrl: String,
        requestUrl: String,
        settings: DeviceIdentitySettings = load(context, providerBaseUrl),
        playback: Boolean,
        includeSavedCustomHeaders: Boolean
    ): Map<String, String> {
        // Sanitized again because the settings argument may come straight from a caller instead of
        // from load.
        val clean = sanitize(context, settings)
        val preset = DeviceIdentityProfiles.find(context, clean.presetId)
        val request = requestUrl.toHttpUrlOrNull()
        val providerHost = providerHost(providerBaseUrl)
        val allowedHosts = DeviceIdentityRules.allowedHosts(providerHost, clean.allowedHosts)
        val targetHost = request?.host
        // An unparseable request URL yields no host, so it is treated as not allowed, and saved
        // Referer, Origin and custom headers are withheld.
        val isAllowedHost = targetHost != null && DeviceIdentityRules.hostIsAllowed(targetHost, allowedHosts)
        val headers = linkedMapOf<String, String>()
        headers["User-Agent"] = clean.userAgent
        headers["Accept"] = clean.accept
        headers["Accept-Language"] = clean.acceptLanguage
        // In "auto" mode no Accept-Encoding header is added here.
        if (clean.acceptEncoding == "identity") headers["Accept-Encoding"] = "identity"
        if (clean.httpMode == "http1") headers["Connection"] = "keep-alive"
        // The preset's extra headers come after the basic ones, so a same-named key overwrites
        // them. linkedMapOf keeps insertion order, and keys are case-sensitive.
        preset.extraHeaders.forEach { headers[it.key] = it.value }
        val fallbackOrigin = request?.let { url ->
            "${url.scheme}://${url.host}${portSuffix(url.scheme, url.port)}"
        }.orEmpty()
        val referer = if (isAllowedHost) clean.referer else ""
        val origin = if (isAllowedHost) clean.origin else ""
        // A blank or withheld Referer falls back to the request origin plus "/" only for playback
        // requests. Non-playback requests get no Referer at all.
        val effectiveReferer = referer.ifBlank { if (playback && fallbackOrigin.isNotBlank()) "$fallbackOrigin/" else "" }
        val effectiveOrigin = origin.ifBlank { if (playback) fallbackOrigin else "" }
        if (effectiveReferer.isNotBlank()) headers["Referer"] = effectiveReferer
        if (effectiveOrigin.isNotBlank()) headers["Origin"] = effectiveOrigin
        // Custom headers are applied last and override earlier entries. A custom User-Agent, for
        // example, replaces the one set above.
        if (includeSavedCustomHeaders && isAllowedHost) {
            DeviceIdentityRules.parseCustomHeaders(clean.customHeaders).headers.forEach { (name, value) ->
                headers[name] = value
            }
        }
        return headers
    }

    /**
     * Loads with the active account scope, so the name reflects that account's saved preset.
     */
    fun displayName(context: Context, providerBaseUrl: String): String {
        val settings = load(context, providerBaseUrl)
        val preset = DeviceIdentityProfiles.find(context, settings.presetId)
        return DeviceIdentityProfiles.localizedDisplayName(context, preset)
    }

    /**
     * Returns null when the base URL cannot be parsed, for example when it has no http or https
     * scheme.
     */
    fun providerHost(baseUrl: String): String? = baseUrl.toHttpUrlOrNull()?.host

    /** Short fingerprint of the loaded settings, derived from a SHA-256 hash. */
    fun fingerprint(context: Context, baseUrl: String): String =
        sha256(toJson(load(context, baseUrl)).toString()).take(16)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The active scope is read on every call, so switching accounts changes which keys load, save
     * and reset touch.
     */
    private fun scopedCandidateKeys(context: Context, baseUrl: String): List<String> {
        val accountId = ProviderAccountsStore.activeScopeNow(context)
        val canonicalUrl = baseUrl.trim().lowercase(Locale.ROOT)
        return listOf(
            scopedKey(accountId, canonicalBaseUrl(baseUrl)),
            scopedKey(accountId, canonicalUrl)
        ).distinct()
    }

    private fun legacyCandidateKeys(baseUrl: String): List<String> {
        val canonicalUrl = baseUrl.trim().lowercase(Locale.ROOT)
        return listOf(legacyKey(canonicalBaseUrl(baseUrl)), legacyKey(canonicalUrl)).distinct()
    }

    /**
     * The NUL separator keeps account and URL apart, so "ab" plus "c" and "a" plus "bc" hash
     * differently.
     */
    private fun scopedKey(accountId: String, baseUrl: String): String {
        val canonical = baseUrl.trim().lowercase(Locale.ROOT)
        return KEY_PREFIX + sha256("$accountId\u0000$canonical")
    }

    private fun legacyKey(baseUrl: String): String {
        val canonical = baseUrl.trim().lowercase(Locale.ROOT)
        return KEY_PREFIX + sha256(canonical)
    }

    private fun canonicalBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        val parsed = trimmed.toHttpUrlOrNull()
        if (parsed == null) return trimmed.lowercase(Locale.ROOT).trimEnd('/')
        val collapsedPath = parsed.encodedPath.replace(Regex("/+"), "/").trimEnd('/').ifBlank { "/" }
        return parsed.newBuilder()
            .username("")
            .password("")
            .encodedPath(collapsedPath)
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .trimEnd('/')
            .lowercase(Locale.ROOT)
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte, with the byte masked to keep it
     * unsigned.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Strips line breaks so a stored value cannot inject extra header lines. */
    private fun cleanUrlHeader(value: String): String =
        value.trim().replace("\r", "").replace("\n", "").take(2048)

    /** Omits the port when it is the scheme's default. */
    private fun portSuffix(scheme: String, port: Int): String =
        if ((scheme == "https" && port == 443) || (scheme == "http" && port == 80)) "" else ":$port"

    /**
     * The field names must match the keys that fromJson reads, or saved values silently revert to
     * defaults.
     */
    private fun toJson(s: DeviceIdentitySettings): JSONObject =
        JSONObject().put("presetId", s.presetId).put("userAgent", s.userAgent).put("accept", s.accept)
            .put("acceptLanguage", s.acceptLanguage).put("acceptEncoding", s.acceptEncoding)
            .put("referer", s.referer).put("origin", s.origin).put("allowedHosts", s.allowedHosts)
            .put("customHeaders", s.customHeaders).put("httpMode", s.httpMode).put("tlsMode", s.tlsMode)
            .put("followRedirects", s.followRedirects)

    /**
     * Missing text fields take the defaults' values or "", and a missing followRedirects becomes
     * true.
     */
    private fun fromJson(json: JSONObject, context: Context): DeviceIdentitySettings {
        val defaults = DeviceIdentityProfiles.defaultSettings(context)
        val stored = DeviceIdentitySettings(
            presetId = json.optString("presetId", defaults.presetId),
            userAgent = json.optString("userAgent", defaults.userAgent),
            accept = json.optString("accept", defaults.accept),
            acceptLanguage = json.optString("acceptLanguage", defaults.acceptLanguage),
            acceptEncoding = json.optString("acceptEncoding", defaults.acceptEncoding),
            referer = json.optString("referer", ""),
            origin = json.optString("origin", ""),
            allowedHosts = json.optString("allowedHosts", ""),
            customHeaders = json.optString("customHeaders", ""),
            httpMode = json.optString("httpMode", "auto"),
            tlsMode = json.optString("tlsMode", "auto"),
            followRedirects = json.optBoolean("followRedirects", true)
        )
        // Sanitizing here keeps older or hand-edited records within the same caps and modes as
        // freshly saved ones.
        return sanitize(context, stored)
    }
}
