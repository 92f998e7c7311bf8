/*
 * Encrypts and decrypts strings with AES-GCM under one key built once when the object loads, so
 * decrypt can read back what encrypt produced in the same program. Each result is Base64 of a
 * random 12-byte IV followed by the GCM output, and decrypt splits that layout apart again. Empty
 * input gives empty output in both directions.
 */
package com.garrorio.intellij.plugins.icomposer.utils

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptionUtils {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH_BITS = 128

    // Derive a deterministic 128-bit key from a fixed string.
    private val SECRET_KEY_BYTES: ByteArray = MessageDigest.getInstance("SHA-256")
        .digest("<WORKSPACE_KEY_PASSPHRASE>".toByteArray(Charsets.UTF_8))
        .copyOfRange(0, 16)

    private val SECRET_KEY = SecretKeySpec(SECRET_KEY_BYTES, "AES")
    private val RANDOM = SecureRandom()

    /**
     * A fresh IV on each call makes the same text encrypt differently every time. GCM appends a
     * 16-byte tag, so 5 UTF-8 bytes become 12+5+16=33 bytes before Base64.
     */
    fun encrypt(plainText: String): String {
        if (plainText.isEmpty()) return ""
        val iv = ByteArray(IV_LENGTH)
        RANDOM.nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        val buffer = ByteBuffer.allocate(iv.size + cipherText.size)
            .put(iv)
            .put(cipherText)
            .array()
        return Base64.getEncoder().encodeToString(buffer)
    }

    fun decrypt(encoded: String): String {
        if (encoded.isEmpty()) return ""
        val combined = Base64.getDecoder().decode(encoded)
        // Input shorter than the IV gives empty text instead of an exception. A body with a wrong
        // tag still fails in doFinal.
        if (combined.size < IV_LENGTH) return ""
        val iv = combined.copyOfRange(0, IV_LENGTH)
        val cipherBytes = combined.copyOfRange(IV_LENGTH, combined.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        val plainBytes = cipher.doFinal(cipherBytes)
        return String(plainBytes, Charsets.UTF_8)
    }
}
