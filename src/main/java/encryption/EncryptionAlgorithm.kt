/*
 * Names the ciphers CryptoManager handles; AES-256-GCM is the only one.
 */
package encryption

enum class EncryptionAlgorithm {
    AES_256_GCM
}
