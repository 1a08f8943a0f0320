/*
 * Encrypts and decrypts strings with AES keys held in the Android Keystore, and tags each output
 * with a prefix naming the cipher that produced it. encrypt tries AES/GCM first and falls back to
 * AES/CBC with PKCS7 padding only when the GCM path throws. decryptOrLegacy dispatches on the
 * prefix and passes unprefixed values through unchanged. Both ciphers share one payload layout
 * through encodePayload and decodePayload, and each key is looked up or generated once per
 * process, then cached under a shared lock.
 */
package com.example.tviptv.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec

/**
 * Encrypts saved credentials with an Android Keystore-backed key.
 *
 * AES/GCM with Android Keystore is tried first; when that key cannot be created or used,
 * a non-exportable AES/CBC Keystore key is used behind the same vault API.
 * Values without a vault prefix are returned unchanged by [decryptOrLegacy].
 */
object CredentialVault {
    private const val TAG = "CredentialVault"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Changing either alias strands existing ciphertext, because readKey would find nothing and a
     * fresh key would be generated.
     */
    private const val GCM_ALIAS = "delta_iptv_credentials_v1"
    private const val CBC_ALIAS = "delta_iptv_credentials_cbc_v1"
    /**
     * Stored values depend on these exact strings: v1 marks GCM and v2 marks CBC.
     */
    private const val GCM_PREFIX = "vault:v1:"
    private const val CBC_PREFIX = "vault:v2:"

    /**
     * Volatile so the unlocked first read in the key getters sees a key published by another
     * thread.
     */
    @Volatile private var cachedGcmKey: SecretKey? = null
    @Volatile private var cachedCbcKey: SecretKey? = null

    fun encrypt(value: String): String {
        // Blank input is returned as is, and decryptOrLegacy likewise returns blank values
        // unchanged.
        if (value.isBlank()) return value

        // runCatching captures any failure in key creation or cipher use so the CBC path still
        // gets a try. Only the exception class name is logged.
        val gcmResult = runCatching { encryptGcm(value) }
        val gcm = gcmResult.getOrNull()
        if (gcm != null) return gcm

        val gcmFailure = gcmResult.exceptionOrNull()
        Log.w(
            TAG,
            "AES-GCM Keystore path unavailable (${gcmFailure?.javaClass?.simpleName}); trying compatibility cipher"
        )

        val cbcResult = runCatching { encryptCbc(value) }
        val cbc = cbcResult.getOrNull()
        if (cbc != null) return cbc

        val cbcFailure = cbcResult.exceptionOrNull()
        Log.e(
            TAG,
            "Secure Android Keystore storage unavailable (${cbcFailure?.javaClass?.simpleName})"
        )
        // Reached only when both ciphers failed, so callers must handle this exception.
        throw IllegalStateException("Secure credential storage is unavailable on this device")
    }

    fun decryptOrLegacy(value: String): String? {
        if (value.isBlank()) return value
        return when {
            // A corrupt payload or one made under a different key yields null instead of throwing,
            // which callers can tell apart from plaintext.
            value.startsWith(GCM_PREFIX) -> runCatching { decryptGcm(value) }.getOrNull()
            value.startsWith(CBC_PREFIX) -> runCatching { decryptCbc(value) }.getOrNull()
            // Values without a vault prefix are plaintext and returned as they are.
            else -> value
        }
    }

    fun isEncrypted(value: String): Boolean =
        value.startsWith(GCM_PREFIX) || value.startsWith(CBC_PREFIX)

    private fun encryptGcm(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateGcmKey())
        // The key requires randomized encryption, so the cipher generates the IV. It is stored
        // alongside the ciphertext because decryption needs it.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return encodePayload(GCM_PREFIX, iv, ciphertext)
    }

    private fun decryptGcm(value: String): String {
        // GCM IVs of 12 to 16 bytes are accepted.
        val (iv, ciphertext) = decodePayload(value.removePrefix(GCM_PREFIX), ivSizeRange = 12..16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag is assumed. If the tag does not verify, doFinal throws and decryptOrLegacy
        // turns that into null.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateGcmKey(),
            GCMParameterSpec(128, iv)
        )
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    private fun encryptCbc(value: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateCbcKey())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return encodePayload(CBC_PREFIX, iv, ciphertext)
    }

    private fun decryptCbc(value: String): String {
        // CBC needs exactly one 16-byte AES block as its IV.
        val (iv, ciphertext) = decodePayload(value.removePrefix(CBC_PREFIX), ivSizeRange = 16..16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateCbcKey(), IvParameterSpec(iv))
        return cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
    }

    /** Layout: one byte IV length, the IV, then the ciphertext; Base64 without line wrapping. */
    private fun encodePayload(prefix: String, iv: ByteArray, ciphertext: ByteArray): String {
        // The IV length must fit in the single length byte.
        require(iv.size in 1..255)
        val combined = ByteArray(1 + iv.size + ciphertext.size)
        // With a 12-byte IV and 20 bytes of ciphertext, the buffer is 33 bytes: byte 0 holds 12,
        // bytes 1–12 the IV, and bytes 13–32 the ciphertext.
        combined[0] = iv.size.toByte()
        iv.copyInto(combined, destinationOffset = 1)
        ciphertext.copyInto(combined, destinationOffset = 1 + iv.size)
        return prefix + Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decodePayload(encoded: String, ivSizeRange: IntRange): Pair<ByteArray, ByteArray> {
        // Malformed Base64 throws, and the runCatching in decryptOrLegacy converts that to null.
        val combined = Base64.decode(encoded, Base64.NO_WRAP)
        // Masking with 0xFF reads the length byte as 0–255 instead of a negative Byte.
        val ivSize = combined.firstOrNull()?.toInt()?.and(0xFF)
            ?: throw IllegalArgumentException("Missing encrypted payload")
        require(ivSize in ivSizeRange)
        // At least one ciphertext byte must follow the IV.
        require(combined.size > 1 + ivSize)
        return combined.copyOfRange(1, 1 + ivSize) to combined.copyOfRange(1 + ivSize, combined.size)
    }

    private fun getOrCreateGcmKey(): SecretKey {
        // The fast path skips the lock once a key is cached. The second check inside the lock
        // stops two threads from both generating a key.
        cachedGcmKey?.let { return it }
        synchronized(this) {
            cachedGcmKey?.let { return it }
            // A key already stored under the alias is reused so earlier ciphertext stays
            // decryptable. A new key is generated only when none exists.
            val key = readKey(GCM_ALIAS) ?: createKey(GCM_ALIAS, KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE)
            cachedGcmKey = key
            return key
        }
    }

    /**
     * Works like getOrCreateGcmKey but for the CBC alias, and both lock on the same object.
     */
    private fun getOrCreateCbcKey(): SecretKey {
        cachedCbcKey?.let { return it }
        synchronized(this) {
            cachedCbcKey?.let { return it }
            val key = readKey(CBC_ALIAS) ?: createKey(CBC_ALIAS, KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7)
            cachedCbcKey = key
            return key
        }
    }

    private fun readKey(alias: String): SecretKey? {
        // The AndroidKeyStore must be loaded before it can be queried, and it takes no password.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Returns null when the alias is missing or holds something other than a secret key.
        return keyStore.getKey(alias, null) as? SecretKey
    }

    private fun createKey(alias: String, blockMode: String, padding: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is restricted to encrypt and decrypt with the given block mode and padding.
        // Randomized encryption makes the cipher generate its own IV, which encryptGcm and
        // encryptCbc read back.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(blockMode)
                .setEncryptionPaddings(padding)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }
}
