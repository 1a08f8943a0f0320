package com.example.tviptv.net

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.stalker.StalkerRepository
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object ProviderCompatibilityTester {
    suspend fun test(
        context: Context,
        creds: XtreamCreds,
        settings: DeviceIdentitySettings
    ): ProviderCompatibilityResult = withContext(Dispatchers.IO) {
        // Stalker portals are checked through StalkerRepository, and every other provider type
        // takes the Xtream path.
        if (ProviderAccountsStore.activeProviderTypeNow(context) == ProviderType.STALKER) {
            val client = StalkerRepository(context, creds.baseUrl, creds.username, "compatibility_test", settings)
            runCatching {
                client.validate()
                ProviderCompatibilityResult(
                    success = true,
                    stopAutomaticSearch = false,
                    statusCode = 200,
                    message = context.uiText(R.string.runtime_stalker_ministra_accepted_profile_value, client.diagnosticSummary())
                )
            }.getOrElse { e ->
                val message = SensitiveDataRedactor.redact(e.message ?: context.uiText(R.string.runtime_stalker_ministra_handshake_failed_value, client.diagnosticSummary()))
                // The status is read back from the redacted error text, so "HTTP 401" gives 401.
                // With no match it stays null.
                val statusCode = Regex("HTTP (\\d{3})").find(message)?.groupValues?.getOrNull(1)?.toIntOrNull()
                // Rejection phrases are matched in English and in the localized strings, because
                // the message may come in either.
                val rejected = message.contains("MAC/account rejected", ignoreCase = true) ||
                    message.contains("account authorization rejected", ignoreCase = true) ||
                    message.contains("rejected this MAC", ignoreCase = true) ||
                    message.contains(context.uiText(R.string.runtime_mac_account_rejected_by_portal), ignoreCase = true) ||
                    message.contains(context.uiText(R.string.runtime_portal_rejected_mac_address), ignoreCase = true)
                // A 401, a 429 or a MAC/account rejection stops the automatic search, while other
                // failures let it continue.
                ProviderCompatibilityResult(
                    success = false,
                    stopAutomaticSearch = statusCode == 401 || statusCode == 429 || rejected,
                    statusCode = statusCode,
                    message = message
                )
            }
        } else {
            return@withContext testXtream(context, creds, settings)
        }
    }

    private fun testXtream(
        context: Context,
        creds: XtreamCreds,
        settings: DeviceIdentitySettings
    ): ProviderCompatibilityResult {
        // An unparsable base URL stops the search, because no other identity setting can make it
        // usable.
        val baseHttpUrl = creds.baseUrl.toHttpUrlOrNull()
            ?: return ProviderCompatibilityResult(false, true, null, context.uiText(R.string.runtime_provider_url_is_invalid))
        val url = baseHttpUrl.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", creds.username)
            .addQueryParameter("password", creds.password)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cache-Control", "no-cache")
            .build()
        // Transport exceptions become a failed result that does not stop the search. Their message
        // is cut to 180 characters and redacted.
        return runCatching {
            NetworkModule.testProviderOkHttp(context.applicationContext, creds.baseUrl, settings)
                .newCall(request)
                .execute()
                .use { response ->
                    val status = response.code
                    // Only the first 131,072 characters of the body are kept for matching.
                    val body = response.body?.string().orEmpty().take(131_072)
                    // This matches "auth":0, "auth":false and quoted forms such as "auth":"0",
                    // ignoring case.
                    val denied = Regex("""\"auth\"\s*:\s*\"?(0|false)\"?""", RegexOption.IGNORE_CASE).containsMatchIn(body)
                    val hasIdentityProof = body.contains("user_info", ignoreCase = true) ||
                        body.contains("server_info", ignoreCase = true) ||
                        body.contains("auth", ignoreCase = true)
                    // Success needs a 2xx status and a non-blank body that mentions user_info,
                    // server_info or auth, with no denial.
                    val verified = status in 200..299 && body.isNotBlank() && hasIdentityProof && !denied
                    val authRejected = status == 401 || status == 429 || denied
                    // Branch order matters, so a denial inside a 2xx body is reported as a
                    // rejection rather than an unrecognized response.
                    val detail = when {
                        verified -> context.uiText(R.string.runtime_provider_accepted_identity)
                        status == 401 || denied -> context.uiText(R.string.runtime_provider_rejected_account_http_value, status)
                        status == 403 -> context.uiText(R.string.runtime_provider_denied_profile_http_403)
                        status == 429 -> context.uiText(R.string.runtime_provider_rate_limit_http_429)
                        status in 200..299 && body.isBlank() -> context.uiText(R.string.runtime_provider_returned_empty_response)
                        status in 200..299 -> context.uiText(R.string.runtime_unrecognized_xtream_login_response)
                        else -> context.uiText(R.string.runtime_provider_returned_http_value, status)
                    }
                    ProviderCompatibilityResult(
                        success = verified,
                        stopAutomaticSearch = authRejected,
                        statusCode = status,
                        message = detail,
                        negotiatedProtocol = response.protocol.toString(),
                        negotiatedTls = response.handshake?.tlsVersion?.javaName
                    )
                }
        }.getOrElse { error ->
            ProviderCompatibilityResult(
                success = false,
                stopAutomaticSearch = false,
                statusCode = null,
                message = SensitiveDataRedactor.redact(
                    context.uiText(
                        R.string.runtime_connection_failed_type_value,
                        error::class.java.simpleName,
                        error.message.orEmpty().take(180)
                    )
                )
            )
        }
    }
}
