package crypto

import android.util.Base64
import encryption.EncryptionAlgorithm
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts text with AES-256-GCM; the result is Base64 of a fresh 12-byte IV followed by the
 * cipher text and its tag.
 */
object CryptoManager {
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    fun encrypt(algorithm: EncryptionAlgorithm, key: ByteArray, data: String): String {
        // A fresh random IV on every call; GCM must never reuse an IV under the same key.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = cipher(algorithm, Cipher.ENCRYPT_MODE, key, iv)
        return Base64.encodeToString(iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Throws when the key is not the one the data was encrypted with.
     */
    fun decrypt(algorithm: EncryptionAlgorithm, key: ByteArray, data: String): String {
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        // The first 12 bytes are the IV, so input shorter than that throws.
        val cipher = cipher(algorithm, Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, IV_LENGTH))
        // doFinal checks the 128-bit tag and throws on a wrong key or altered bytes.
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }

    private fun cipher(algorithm: EncryptionAlgorithm, mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        when (algorithm) {
            // The when covers every algorithm, so a new enum value must get a branch here.
            EncryptionAlgorithm.AES_256_GCM -> Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
            }
        }
}
