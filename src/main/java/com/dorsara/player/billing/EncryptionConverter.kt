/*
 * ObjectBox calls this converter on each read and write of a Subscription string property. Null
 * passes through unchanged in both directions, and because every write draws a new IV, the same
 * text is stored as different strings.
 */
package com.dorsara.player.billing

import android.util.Base64
import com.dorsara.player.BuildConfig
import io.objectbox.converter.PropertyConverter
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stores a Subscription string encrypted with AES under BuildConfig.ZZZ: a random IV, then the
 * cipher text, in Base64.
 */
class EncryptionConverter : PropertyConverter<String?, String?> {
    /**
     * The key bytes are the UTF-8 bytes of BuildConfig.ZZZ; AES accepts only 16, 24 or 32 bytes,
     * so cipher.init fails for any other length.
     */
    private val key = SecretKeySpec(BuildConfig.ZZZ.toByteArray(Charsets.UTF_8), "AES")

    override fun convertToEntityProperty(databaseValue: String?): String? {
        if (databaseValue == null) return null
        val data = Base64.decode(databaseValue, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, IV_SIZE))
        return String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
    }

    override fun convertToDatabaseValue(entityProperty: String?): String? {
        if (entityProperty == null) return null
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        // For a 5-byte string, PKCS5 padding gives one 16-byte block, and the 16-byte IV in front
        // makes 32 bytes, stored as 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(entityProperty.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private companion object {
        const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        const val IV_SIZE = 16
    }
}
