package storage2

import android.content.Context
import java.security.SecureRandom
import app.sdk.model.SdkInstance

/**
 * Class responsible for providing the encryption key.
 *
 */
internal class EncryptionKeyProvider {

    private fun generateKey(): String {
        val codePointList = ArrayList<Int>(32)
        val random = SecureRandom()

        // Builds 32 code points, each drawn uniformly from 48 up to 122; all are single UTF-16
        // units and ASCII, so the key is 32 chars and 32 UTF-8 bytes, the length AES-256 needs.
        for (i in 0 until 32) {
            // code point in the range [48, 123)
            val next = 48 + random.nextInt(123 - 48)
            codePointList.add(next)
        }

        val buffer = StringBuffer(codePointList.size)

        codePointList.forEach {
            val codePoint = it
            buffer.appendCodePoint(codePoint)
        }

        return buffer.toString()
    }

    /**
     * Provides or generates the encryption key, and store it in storage.
     *
     */
    fun getEncryptionKey(context: Context, sdkInstance: SdkInstance): String {
        val storage = StorageProvider.getEncryptedStorage(context, sdkInstance)
        // A blank stored value is treated like a missing one, so a fresh key is generated and
        // overwrites it; any data encrypted under the old key can no longer be decrypted.
        var key = storage.getString("data_encryption", null)
        if (key.isNullOrBlank()) {
            key = generateKey()
            // save encryption key to storage
            storage.putString("data_encryption", key)
        }
        return key
    }
}
