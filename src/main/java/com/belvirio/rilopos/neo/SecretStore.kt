/*
 * Keeps a random 32-byte data key on disk, encrypted with AES-GCM under a Keystore key that cannot
 * be exported. dataKey() decrypts the file if it can, or else makes a new key, wraps it and writes
 * it. The master key is created the first time wrap or unwrap needs it.
 */
package com.belvirio.rilopos.neo

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stockage chiffré de la clé de chiffrement des données, via l'Android Keystore.
 */
object SecretStore {

    private const val ALIAS = "rilopos_secrets"
    private const val PROVIDER = "AndroidKeyStore"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    /**
     * The IV length that wrap() puts in front of each blob and unwrap() splits off.
     */
    private const val IV_BYTES = 12

    // ── Clé de chiffrement des données ───────────────────────────────────────────────────

    /** Clé de données (32 octets) chiffrée par la clé maître Keystore, générée au 1er lancement. */
    fun dataKey(context: Context): String {
        val file = File(context.filesDir, "secret-key.enc")
        val raw = try {
            // If the file is missing, readBytes() throws. Keystore or decryption errors land in
            // the same catch.
            unwrap(file.readBytes())
        } catch (e: Throwable) {
            // A missing file and an unreadable one both give null, which leads to a new key. An
            // unreadable file is logged and then overwritten, so the previous key is lost.
            if (!file.exists()) null else {
                Log.e("RiLoNeo", "Clé de données illisible : nouvelle clé")
                null
            }
        } ?: run {
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            file.writeBytes(wrap(fresh))
            fresh
        }
        // 32 bytes encode to 44 Base64 characters, with no line breaks.
        return Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    // ── Clé maître Keystore (AES-GCM, jamais exportable) ─────────────────────────────────

    private fun masterKey(): SecretKey {
        // The Keystore must be loaded, with null parameters, before it can be queried.
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(ALIAS, null) as SecretKey?)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
            .apply { init(spec) }.generateKey()
    }

    private fun wrap(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, masterKey())
        }
        // Blob layout is the IV, then the ciphertext with a 16-byte tag at its end. For a 32-byte
        // key that is 12 + 32 + 16 = 60 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    private fun unwrap(blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM).apply {
            // The 128-bit tag length and the 12-byte IV read from the start of the blob match what
            // wrap() produced.
            init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(128, blob, 0, IV_BYTES))
        }
        return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }
}
