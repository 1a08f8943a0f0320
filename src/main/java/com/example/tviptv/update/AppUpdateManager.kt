/*
 * Checks a cloud service for a newer build of the installed app, downloads the offered APK into
 * the app's cache, checks it against the announced release and the installed package, and hands it
 * to the system installer. Callers run check first. Only an Available result carries the Release
 * that downloadAndVerify needs, and the File it returns is what launchInstaller takes. check
 * rejects a release whose version, hash, certificate fingerprint, signature schemes or address
 * fail validation. downloadAndVerify then re-checks the bytes against the release's SHA-256 and
 * size, and compares the APK's package name, versions and signers with the installed app. Failures
 * surface as CheckResult.Error from check and as UpdateException from the download helpers.
 */
package com.example.tviptv.update

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.example.tviptv.R
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.security.AppAuthenticity

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object AppUpdateManager {
    /**
     * Subdirectory of the app cache that holds the part file, the finished APK and nothing else
     * after a successful download.
     */
    private const val UPDATE_CACHE_DIR = "app_updates"
    private const val APK_MIME = "application/vnd.android.package-archive"
    private const val ACTION_INSTALL_PACKAGE_COMPAT = "android.intent.action.INSTALL_PACKAGE"
    /**
     * Bounds on the downloaded byte count: 100 KiB is 102,400 bytes and 350 MiB is 367,001,600
     * bytes. A body below the lower bound or above the upper bound is rejected.
     */
    private const val MIN_APK_BYTES = 100 * 1024L
    private const val MAX_APK_BYTES = 350L * 1024L * 1024L

    /**
     * Release values that check has already validated and normalized: the name is trimmed and
     * non-blank, sha256 is 64 lowercase hex characters, and schemes are lowercase.
     * downloadAndVerify compares the file against these values.
     */
    data class Release(
        val versionName: String,
        val versionCode: Long,
        val sizeBytes: Long,
        val sha256: String,
        val certificateSha256: String,
        val signatureSchemes: Set<String>,
        val downloadUrl: String,
        val notes: String,
        val publishedAt: Long
    )

    /**
     * Result of check: UpToDate when the cloud reports nothing newer, Available with a validated
     * release, or Error with a user-facing message.
     */
    sealed class CheckResult {
        object UpToDate : CheckResult()
        data class Available(val release: Release) : CheckResult()
        data class Error(val message: String) : CheckResult()
    }

    /**
     * Carries a user-facing message; download and verification errors are rethrown as this type so
     * callers can show message directly.
     */
    class UpdateException(message: String) : Exception(message)

    /**
     * Runs on the IO dispatcher because it calls the network and PackageManager. Checks run in a
     * fixed order and the first failing one decides the Error message, so reordering them changes
     * what the user sees.
     */
    suspend fun check(context: Context): CheckResult = withContext(Dispatchers.IO) {
        if (!IptvCloudConfig.ENABLED) {
            return@withContext CheckResult.Error(context.uiText(R.string.runtime_update_cloud_not_configured))
        }
        /**
         * Updates are only offered to an installed build that AppAuthenticity accepts as official;
         * anything else stops before any network call.
         */
        val authenticity = AppAuthenticity.verify(context)
        if (!authenticity.isOfficial) {
            return@withContext CheckResult.Error(context.uiText(R.string.runtime_installed_build_not_official))
        }
        try {
            // Sends the installed version code so the cloud can decide whether a newer release
            // exists.
            val response = IptvCloudClient.api(context.applicationContext).appUpdate(
                IptvCloudConfig.APP_KEY,
                installedVersionCode(context)
            )

            // A server-supplied message is preferred when non-blank; otherwise a generic localized
            // one is used.
            if (!response.ok) {
                return@withContext CheckResult.Error(
                    response.message?.takeIf(String::isNotBlank)
                        ?: context.uiText(R.string.runtime_cloud_could_not_check_new_version)
                )
            }
            if (!response.available) return@withContext CheckResult.UpToDate

            val versionName = response.versionName.orEmpty().trim()
            val sha256 = response.sha256.orEmpty().trim().lowercase()
            // The cloud fingerprint is normalized by AppAuthenticity before it is compared with
            // the expected fingerprint, so both sides are in the same form.
            val cloudCertificateSha256 = AppAuthenticity.normalizeFingerprint(response.certificateSha256)
            val cloudSignatureSchemes = response.signatureSchemes
                .map { it.trim().lowercase() }
                .filter { it.isNotBlank() }
                .toSet()
            val expectedCertificateSha256 = AppAuthenticity.expectedCertificateSha256()
            val downloadUrl = response.downloadUrl.orEmpty().trim()
            // The offered version code must be strictly greater than the installed one. For
            // example, installed 12 and offered 12 is treated as an invalid reply rather than
            // UpToDate.
            if (versionName.isBlank() || response.versionCode <= installedVersionCode(context)) {
                return@withContext CheckResult.Error(
                    context.uiText(R.string.runtime_cloud_returned_invalid_version)
                )
            }
            // Requires exactly 64 lowercase hex characters. Because of the lowercase step above,
            // an uppercase digest from the cloud still passes.
            if (!sha256.matches(Regex("^[0-9a-f]{64}$"))) {
                return@withContext CheckResult.Error(
                    context.uiText(R.string.runtime_cloud_missing_valid_apk_sha256)
                )
            }
            // A blank expected fingerprint would otherwise compare equal to a blank cloud value,
            // so it is rejected before the comparison.
            if (expectedCertificateSha256.isBlank()) {
                return@withContext CheckResult.Error(
                    context.uiText(R.string.runtime_official_certificate_not_configured)
                )
            }
            if (cloudCertificateSha256 != expectedCertificateSha256) {
                return@withContext CheckResult.Error(
                    context.uiText(R.string.runtime_update_certificate_mismatch)
                )
            }
            // Both v2 and v3 must be listed. Extra entries such as v1 are allowed, and a list with
            // only v2 fails.
            val hasRequiredSignatureSchemes = cloudSignatureSchemes.containsAll(setOf("v2", "v3"))
            if (!hasRequiredSignatureSchemes) {
                return@withContext CheckResult.Error(
                    context.uiText(R.string.runtime_update_missing_required_signature_schemes)
                )
            }
            if (downloadUrl.isBlank()) {
                return@withContext CheckResult.Error(
                    context.uiText(R.string.runtime_cloud_missing_apk_address)
                )
            }

            CheckResult.Available(
                Release(
                    versionName = versionName,
                    versionCode = response.versionCode,
                    sizeBytes = response.sizeBytes,
                    sha256 = sha256,
                    certificateSha256 = cloudCertificateSha256,
                    signatureSchemes = cloudSignatureSchemes,
                    downloadUrl = downloadUrl,
                    notes = response.notes.orEmpty().trim(),
                    publishedAt = response.publishedAt
                )
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends as cancelled; the generic catch
            // below would otherwise turn it into an Error result.
            throw exception
        } catch (exception: Exception) {
            // Any other failure, such as a network or parsing exception, becomes an Error that
            // uses the exception message when it has one.
            CheckResult.Error(
                exception.message?.takeIf(String::isNotBlank)
                    ?: context.uiText(R.string.runtime_could_not_connect_to_cloud)
            )
        }
    }

    /**
     * The per-app install permission exists only from API 26. Below that, this returns false and
     * the installer is launched without asking.
     */
    fun needsUnknownSourcesPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()

    /**
     * Prefers the screen for this app's unknown-sources toggle and falls back to general security
     * settings. Returns null below API 26 or when neither screen resolves, so callers must handle
     * null.
     */
    fun unknownSourcesSettingsIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val packageUri = Uri.parse("package:${context.packageName}")
        val appIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
        if (appIntent.resolveActivity(context.packageManager) != null) return appIntent
        return Intent(Settings.ACTION_SECURITY_SETTINGS)
            .takeIf { it.resolveActivity(context.packageManager) != null }
    }

    /**
     * Returns a verified APK file or throws UpdateException. onProgress receives 0 to 99 while
     * bytes arrive and 100 only once every check has passed; it is called on the IO dispatcher.
     */
    suspend fun downloadAndVerify(
        context: Context,
        release: Release,
        onProgress: (Int) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Validates the address before anything touches the cache, so a bad URL leaves existing
        // files alone.
        val url = validatedUpdateUrl(appContext, release.downloadUrl)

        val cacheDir = File(appContext.cacheDir, UPDATE_CACHE_DIR).apply { mkdirs() }
        // File names include the version code, so an APK left from a different release never
        // matches this one.
        val apkFile = File(cacheDir, "DeltaIPTV-${release.versionCode}.apk")
        val partialFile = File(cacheDir, "DeltaIPTV-${release.versionCode}.apk.part")

        // A previously finished APK is reused without downloading if the package checks pass for
        // it. Otherwise both files are removed so the download starts clean.
        if (apkFile.isFile &&
            runCatching { verifyDownloadedApk(appContext, apkFile, release) }.isSuccess
        ) {
            onProgress(100)
            return@withContext apkFile
        }
        apkFile.delete()
        partialFile.delete()

        // Sends the app key and asks intermediaries not to serve a cached copy.
        val request = Request.Builder()
            .url(url)
            .header("X-App-Key", IptvCloudConfig.APP_KEY)
            .header("Cache-Control", "no-cache, no-store")
            .header("Accept", APK_MIME)
            .build()
        try {
            NetworkModule.okHttp(appContext).newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw UpdateException(
                        appContext.uiText(
                            R.string.runtime_apk_download_failed_http_value,
                            response.code
                        )
                    )
                }
                // OkHttp follows redirects, so response.request.url is the final address. It must
                // still share scheme, host and port with the validated URL.
                if (!sameSecureOrigin(url, response.request.url)) {
                    throw UpdateException(
                        appContext.uiText(
                            R.string.runtime_cloud_redirected_apk_to_disallowed_address
                        )
                    )
                }
                val body = response.body ?: throw UpdateException(
                    appContext.uiText(R.string.runtime_cloud_returned_empty_apk)
                )
                // contentLength is -1 when the server sends no length. In that case the early size
                // check is skipped, and the loop limit still applies.
                val headerLength = body.contentLength()
                if (headerLength > MAX_APK_BYTES) {
                    throw UpdateException(appContext.uiText(R.string.runtime_apk_exceeds_allowed_size))
                }
                // The hash is updated from the same buffer that is written, so it covers exactly
                // the bytes saved to the part file.
                val digest = MessageDigest.getInstance("SHA-256")
                var downloadedBytes = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    partialFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Checked once per buffer so a cancelled download stops between reads
                            // instead of running to the end.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloadedBytes += read
                            if (downloadedBytes > MAX_APK_BYTES) {
                                throw UpdateException(
                                    appContext.uiText(R.string.runtime_apk_exceeds_allowed_size)
                                )
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // The header length is used first and the cloud size second. With
                            // neither, no progress is reported until the final 100.
                            val totalBytes = when {
                                headerLength > 0L -> headerLength
                                release.sizeBytes > 0L -> release.sizeBytes
                                else -> 0L
                            }
                            if (totalBytes > 0L) {
                                // Worked example: 500,000 of 1,000,000 bytes gives 50. A finished
                                // body gives 100, which is capped at 99 so that 100 still means
                                // verified. Only changes are reported.
                                val percent = ((downloadedBytes * 100L) / totalBytes)
                                    .coerceIn(0L, 99L).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(percent)
                                }
                            }
                        }
                        // Forces the written bytes to disk before the size, hash and rename steps
                        // rely on the file.
                        output.fd.sync()
                    }
                }
                if (downloadedBytes < MIN_APK_BYTES) {
                    throw UpdateException(
                        appContext.uiText(R.string.runtime_downloaded_apk_is_invalid)
                    )
                }
                // A known header length must match exactly; a shorter stream means the connection
                // ended early.
                if (headerLength > 0L && downloadedBytes != headerLength) {
                    throw UpdateException(
                        appContext.uiText(R.string.runtime_apk_download_incomplete)
                    )
                }
                // A non-zero cloud size must match as well, independently of the header.
                if (release.sizeBytes > 0L && downloadedBytes != release.sizeBytes) {
                    throw UpdateException(
                        appContext.uiText(R.string.runtime_apk_size_does_not_match_cloud)
                    )
                }
                // The hex digest is compared with the release hash. The hash was already
                // lowercased, and ignoreCase makes the comparison tolerant anyway.
                if (!digest.digest().toHex().equals(release.sha256, ignoreCase = true)) {
                    throw UpdateException(
                        appContext.uiText(R.string.runtime_apk_security_check_failed)
                    )
                }
            }

            // The final name appears only after the bytes passed the size and hash checks. A
            // failed rename leaves the part file, which the catch removes.
            if (!partialFile.renameTo(apkFile)) {
                throw UpdateException(
                    appContext.uiText(R.string.runtime_apk_could_not_be_saved_for_installation)
                )
            }
            // Package checks need a readable .apk file, so they run after the rename; if they
            // throw, the catch deletes the renamed file.
            verifyDownloadedApk(appContext, apkFile, release)
            // Clears older versions and leftovers, keeping only the file being returned.
            cacheDir.listFiles()
                ?.filter { it != apkFile }
                ?.forEach { it.delete() }
            onProgress(100)
            apkFile
        } catch (exception: CancellationException) {
            // On cancellation only the part file is removed and the exception is rethrown as-is.
            partialFile.delete()
            throw exception
        } catch (exception: Exception) {
            partialFile.delete()
            apkFile.delete()
            // An UpdateException already holds a user-facing message and is passed through. Other
            // exceptions are wrapped, using their message when it is non-blank.
            if (exception is UpdateException) throw exception
            throw UpdateException(
                exception.message?.takeIf(String::isNotBlank)
                    ?: appContext.uiText(R.string.runtime_apk_could_not_be_downloaded)
            )
        }
    }

    /**
     * Returns true once an installer activity starts, and false if the file is missing, cannot be
     * shared through the FileProvider, or no action resolves and starts.
     */
    fun launchInstaller(context: Context, apkFile: File): Boolean {
        if (!apkFile.isFile) return false
        val uri = runCatching {
            // The authority must match the app's FileProvider declaration. getUriForFile throws
            // for a file outside the shared paths, which yields false here.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
        }.getOrNull() ?: return false
        // Actions are tried in order. any stops at the first one that both resolves and starts
        // without throwing.
        val actions = listOf(
            ACTION_INSTALL_PACKAGE_COMPAT,
            Intent.ACTION_VIEW
        )
        return actions.any { action ->
            val intent = Intent(action).apply {
                setDataAndType(uri, APK_MIME)
                // Setting ClipData as well as data lets the read grant cover the content URI for
                // the receiving installer.
                clipData = ClipData.newRawUri("Delta IPTV update", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Starting an activity from a non-Activity context needs a new task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.resolveActivity(context.packageManager) != null &&
                runCatching { context.startActivity(intent) }.isSuccess
        }
    }

    /**
     * Resolves rawUrl against the configured cloud base and throws unless the result uses HTTPS on
     * the same host and port. A relative path resolves under the base, while an absolute URL with
     * another host or with http is rejected.
     */
    internal fun validatedUpdateUrl(
        context: Context,
        rawUrl: String
    ): HttpUrl {
        val baseUrl = IptvCloudConfig.BASE_URL.toHttpUrlOrNull()
            ?: throw UpdateException(context.uiText(R.string.runtime_cloud_address_invalid))
        if (baseUrl.scheme != "https") {
            throw UpdateException(context.uiText(R.string.runtime_update_requires_https))
        }
        val url = baseUrl.resolve(rawUrl)
            ?: throw UpdateException(context.uiText(R.string.runtime_apk_address_invalid))
        if (!sameSecureOrigin(baseUrl, url)) {
            throw UpdateException(
                context.uiText(R.string.runtime_apk_not_on_same_secure_cloud_origin)
            )
        }
        return url
    }

    /**
     * OkHttp gives the default port when none is written, so an explicit 443 and an omitted port
     * compare equal for https.
     */
    internal fun sameSecureOrigin(expected: HttpUrl, actual: HttpUrl): Boolean =
        expected.scheme == "https" &&
            actual.scheme == "https" &&
            expected.host.equals(actual.host, ignoreCase = true) &&
            expected.port == actual.port

    /**
     * Throws UpdateException at the first failing check: readable archive, installed info, same
     * package name, exact and higher version code, matching version name, the expected certificate
     * among the archive signers, then a signer set compatible with the installed app.
     */
    internal fun verifyDownloadedApk(context: Context, apkFile: File, release: Release) {
        val packageManager = context.packageManager
        val archiveInfo = archivePackageInfo(packageManager, apkFile)
            ?: throw UpdateException(
                context.uiText(R.string.runtime_android_cannot_read_downloaded_apk)
            )
        val installedInfo = installedPackageInfo(packageManager, context.packageName)
            ?: throw UpdateException(
                context.uiText(R.string.runtime_installed_app_could_not_be_verified)
            )

        if (archiveInfo.packageName != context.packageName) {
            throw UpdateException(
                context.uiText(R.string.runtime_apk_belongs_to_another_app)
            )
        }
        // The archive code must equal the announced code and exceed the installed one. Announced
        // 15 with an archive of 14 fails even though 14 is above an installed 13.
        val archiveVersionCode = archiveInfo.longVersionCode()
        val installedVersionCode = installedInfo.longVersionCode()
        if (archiveVersionCode != release.versionCode ||
            archiveVersionCode <= installedVersionCode
        ) {
            throw UpdateException(context.uiText(R.string.runtime_apk_version_code_invalid))
        }
        if (archiveInfo.versionName?.trim().orEmpty() != release.versionName) {
            throw UpdateException(context.uiText(R.string.runtime_apk_version_name_mismatch))
        }

        val installedSigners = signerIdentity(installedInfo)
        val archiveSigners = signerIdentity(archiveInfo)
        // The expected-certificate and fingerprint check from check is repeated, so a Release
        // built elsewhere cannot skip it.
        val expectedCertificate = AppAuthenticity.expectedCertificateSha256()
        if (expectedCertificate.isBlank() ||
            release.certificateSha256 != expectedCertificate
        ) {
            throw UpdateException(
                context.uiText(R.string.runtime_update_certificate_mismatch)
            )
        }
        if (expectedCertificate !in archiveSigners.digests) {
            throw UpdateException(
                context.uiText(
                    R.string.runtime_apk_not_signed_by_official_delta_certificate
                )
            )
        }
        // An empty digest set means PackageManager returned no signer data, and the comparison
        // below cannot be made.
        if (installedSigners.digests.isEmpty() || archiveSigners.digests.isEmpty()) {
            throw UpdateException(
                context.uiText(R.string.runtime_apk_signature_could_not_be_verified)
            )
        }
        // Single signers only need one shared certificate (signing history); multiple signers must match exactly.
        val isValidSigningRotation = !installedSigners.multiple && !archiveSigners.multiple &&
            installedSigners.digests.any(archiveSigners.digests::contains)
        val isExactMatch = installedSigners.multiple == archiveSigners.multiple &&
            installedSigners.digests == archiveSigners.digests
        if (!isValidSigningRotation && !isExactMatch) {
            throw UpdateException(context.uiText(R.string.runtime_apk_signing_key_mismatch))
        }
    }

    /**
     * Reads package info from the file without installing it. API 28 and newer return signing info
     * with history, older versions return the plain signatures, and API 33 needs the flags
     * wrapper.
     */
    private fun archivePackageInfo(
        packageManager: PackageManager,
        file: File
    ): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        }
    }

    private fun installedPackageInfo(
        packageManager: PackageManager,
        packageName: String
    ): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // A name lookup failure, or any other exception, returns null instead of throwing.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(flags.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, flags)
            }
        }.getOrNull()
    }

    /**
     * Gives one Long version code on every API level; before API 28 only the int field exists.
     */
    private fun PackageInfo.longVersionCode(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }

    /**
     * The SHA-256 digests of a package's signer certificates, with a flag recording whether the
     * package has more than one signer.
     */
    private data class SignerIdentity(
        val digests: Set<String>,
        val multiple: Boolean
    )

    /**
     * With one signer, the digests include the rotation history, so an older certificate can still
     * match; with several signers, only the current signers are included. Missing signing info
     * yields an empty, single-signer identity, which the caller rejects.
     */
    private fun signerIdentity(info: PackageInfo): SignerIdentity {
        val signatures: Array<Signature>
        val multiple: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo ?: return SignerIdentity(emptySet(), false)
            multiple = signingInfo.hasMultipleSigners()
            signatures = if (multiple) {
                signingInfo.apkContentsSigners ?: emptyArray()
            } else {
                signingInfo.signingCertificateHistory ?: emptyArray()
            }
        } else {
            @Suppress("DEPRECATION")
            val legacySignatures = info.signatures
            signatures = legacySignatures ?: emptyArray()
            multiple = signatures.size > 1
        }
        /**
         * Each certificate's encoded bytes are hashed and hex-encoded in lowercase, matching the
         * form of the expected fingerprint comparison above.
         */
        return SignerIdentity(
            digests = signatures
                .map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }
                .toSet(),
            multiple = multiple
        )
    }

    /**
     * Returns the installed version code, or the fixed value 64 when package info cannot be read,
     * which check then uses as the installed version.
     */
    internal fun installedVersionCode(context: Context): Long {
        val packageInfo = runCatching {
            installedPackageInfo(context.packageManager, context.packageName)
        }.getOrNull() ?: return 64L
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * Masking with 0xff turns a negative byte into its unsigned value, so -1 becomes "ff"; each
     * byte always gives two lowercase hex digits.
     */
    internal fun ByteArray.toHex(): String = joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
