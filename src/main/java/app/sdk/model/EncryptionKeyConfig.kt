/*
 * Describes whether data is encrypted, with key and key version; createDefault returns
 * unencrypted, empty-string values.
 */
package app.sdk.model

class EncryptionKeyConfig (val isEncrypted: Boolean, val decodedEncryptionKey: String, val keyVersion: String) {

    companion object {
        @JvmStatic
        fun createDefault() = EncryptionKeyConfig(
                false,
                "",
                ""
        )
    }
}
