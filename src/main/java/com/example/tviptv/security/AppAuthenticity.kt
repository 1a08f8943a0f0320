/*
 * Checks whether the installed package's signing certificates include one hard-coded SHA-256
 * fingerprint, and returns the outcome together with both the expected and the installed values.
 * verify normalizes the expected fingerprint. It gathers installed digests through
 * installedCertificateDigests and certificateDigests, and reports OFFICIAL only on an exact
 * lowercase-hex match. The display helpers also pass through normalizeFingerprint, so any input
 * that is not 64 hex characters becomes an empty string or a dash.
 */
package com.example.tviptv.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Verifies that the running APK is signed by the official certificate.
 *
 * A repackaged APK cannot be signed with the official private key, so its certificate
 * SHA-256 will not match [expectedCertificateSha256].
 */
object AppAuthenticity {
    private const val SHA256_HEX_LENGTH = 64

    enum class Status {
        /** Signing certificate matches the official release key. */
        OFFICIAL,

        /** Signing certificate does not match the official key (likely unofficial build). */
        UNOFFICIAL
    }

    data class Result(
        val status: Status,
        /** Expected official certificate SHA-256, lowercase hex, no separators. */
        val expectedCertificateSha256: String,
        /** Installed signing certificate SHA-256 values, lowercase hex, no separators. */
        val installedCertificateSha256: Set<String>
    ) {
        val isOfficial: Boolean get() = status == Status.OFFICIAL
    }

    fun verify(context: Context): Result {
        val expected = expectedCertificateSha256()
        val installed = installedCertificateDigests(context)
        // The length check stops an empty expected value, which normalizeFingerprint returns for
        // malformed input, from ever matching. An empty installed set also gives UNOFFICIAL.
        val matches = expected.length == SHA256_HEX_LENGTH && installed.contains(expected)
        return Result(
            status = if (matches) Status.OFFICIAL else Status.UNOFFICIAL,
            expectedCertificateSha256 = expected,
            installedCertificateSha256 = installed
        )
    }

    fun expectedCertificateSha256(): String =
        normalizeFingerprint("087b137d47d35cef9e7e81083c8a7fd6781bd5e4c2234c8b60f794d51e5e3f80")

    private fun installedCertificateDigests(context: Context): Set<String> {
        val packageManager = context.packageManager
        // API 28 and later use GET_SIGNING_CERTIFICATES, which fills signingInfo. Older releases
        // fill the deprecated signatures array, and certificateDigests reads whichever one
        // applies.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        // Any exception from the package lookup becomes an empty set, so verify reports UNOFFICIAL
        // instead of throwing.
        val packageInfo = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(flags.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, flags)
            }
        }.getOrNull() ?: return emptySet()

        return certificateDigests(packageInfo)
    }

    fun certificateDigests(packageInfo: PackageInfo): Set<String> {
        val signatures: Array<Signature> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            // With several signers the current content signers are hashed. With one signer the
            // whole rotation history is hashed, so matching any certificate in that history counts
            // as official.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }) ?: emptyArray()

        // An insertion-ordered set keeps digests in signer order and drops duplicate certificates.
        val digests = linkedSetOf<String>()
        for (signature in signatures) {
            // A new MessageDigest is made for each certificate, and each 32-byte digest becomes 64
            // hex characters.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            digests.add(sha256.toLowerHex())
        }
        return digests
    }

    fun normalizeFingerprint(value: String?): String {
        val cleaned = (value ?: "")
            .replace(":", "")
            .replace(" ", "")
            .trim()
            .lowercase()
        // Colons and spaces are stripped first, so "AB:CD:…" with 32 byte pairs becomes 64
        // lowercase characters. Anything else, null included, returns an empty string.
        return if (cleaned.matches(Regex("^[0-9a-f]{$SHA256_HEX_LENGTH}$"))) cleaned else ""
    }

    fun formatFingerprint(value: String): String {
        val normalized = normalizeFingerprint(value)
        // A valid value becomes 32 colon-separated pairs. An invalid one normalizes to empty and
        // stays empty.
        return normalized.chunked(2).joinToString(":")
    }

    fun shortFingerprint(value: String): String {
        val normalized = normalizeFingerprint(value)
        if (normalized.length != SHA256_HEX_LENGTH) return "—"
        // Keeps the first and last 12 hex characters around an ellipsis, 25 characters in all.
        return "${normalized.take(12)}…${normalized.takeLast(12)}"
    }

    /**
     * %02x formats a negative byte as unsigned, so -1 becomes "ff" and every byte yields exactly
     * two characters.
     */
    private fun ByteArray.toLowerHex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte) }
}
