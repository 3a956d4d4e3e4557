/*
 * Checks the storage encryption switch and the crypto helpers. Restarting with a different
 * encryption setting moves the data into encrypted storage, and moving back drops it. Values
 * round-trip through StorageUtils under the instance's key. The network key stored depends on the
 * environment. Each test restarts the SDK with an InitConfig built by the initConfig helper or
 * inline.
 */
package storage2

import android.database.sqlite.SQLiteDatabase
import app.sdk.model.StorageEncryptionState
import compliance.CoreInternalHelper
import config2.MoEngageEnvironmentConfig
import config2.NetworkDataSecurityConfig
import config2.StorageEncryptionConfig
import config2.StorageSecurityConfig
import crypto.CryptoManager
import encryption.EncryptionAlgorithm
import environment.EnvironmentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.init.InitConfig
import testing.Sdk

@RunWith(RobolectricTestRunner::class)
class StorageEncryptionTest {

    private fun initConfig(isEncrypted: Boolean) = InitConfig(Sdk.APP_ID).apply {
        storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(isEncrypted))
    }

    private fun databaseExists(name: String) = Sdk.app.getDatabasePath(name).exists()

    @Test
    fun turningEncryptionOnMovesTheDataAndTurningItOffDropsIt() {
        val context = Sdk.app
        // The plain instance writes an attribute and reads its unique id so that both can be
        // checked after the switch.
        val plain = Sdk.restart(null, initConfig(false))!!
        CoreInternalHelper.instance.addDeviceAttribute(context, "colour", "green", plain)
        val uniqueId = CoreInternalHelper.instance.getUniqueId(context, plain)
        Sdk.idle()
        // Idling lets the background writes create the plain database.
        assertTrue(databaseExists("MOEInteractions"))

        val encrypted = Sdk.restart(null, initConfig(true))!!
        assertEquals(
            StorageEncryptionState.ENCRYPTED,
            StorageProvider.getCommonStorageHelper().getEncryptionState(context, Sdk.APP_ID)
        )
        // After the switch to encryption the plain database is deleted and the plain preferences
        // are emptied, but the attribute and the unique id remain readable through the encrypted
        // instance.
        assertFalse(databaseExists("MOEInteractions"))
        assertTrue(context.getSharedPreferences("pref_moe", 0).all.isEmpty())
        assertEquals("green", CoreInternalHelper.instance.getStoredAttribute(context, encrypted, "colour").value)
        assertEquals(uniqueId, CoreInternalHelper.instance.getUniqueId(context, encrypted))
        val stored = SQLiteDatabase.openDatabase(
            context.getDatabasePath("MOEInteractions_Encrypted").path, null, SQLiteDatabase.OPEN_READONLY
        ).use { db -> db.rawQuery("SELECT data FROM ATTRIBUTES", null).use { it.moveToFirst(); it.getString(0) } }
        assertNotEquals("green", stored)
        // The stored text is cipher text, and it decrypts under the instance's key back to the
        // plain value.
        assertEquals("green", StorageUtils.decrypt(context, encrypted, stored))

        // An unchanged state leaves the encrypted storage as it is.
        Sdk.restart(null, initConfig(true))
        assertTrue(databaseExists("MOEInteractions_Encrypted"))

        Sdk.restart(null, initConfig(false))
        // Switching encryption off deletes the encrypted database and empties the encrypted
        // preferences, so the data is dropped rather than moved back.
        assertFalse(databaseExists("MOEInteractions_Encrypted"))
        assertTrue(context.getSharedPreferences("pref_moe_encrypted", 0).all.isEmpty())
    }

    @Test
    fun dataRoundTripsUnderTheKeptKeyAndFailsUnderAnother() {
        val instance = Sdk.restart(null, initConfig(true))!!
        val context = Sdk.app
        val cipherText = StorageUtils.encrypt(context, instance, "secret")
        assertNotEquals("secret", cipherText)
        // Encrypting the same text twice gives two different cipher texts, so each call must be
        // randomized.
        assertNotEquals(cipherText, StorageUtils.encrypt(context, instance, "secret"))
        assertEquals("secret", StorageUtils.decrypt(context, instance, cipherText))
        assertEquals("secret", StorageUtils.decryptIfEnabled(context, instance, StorageUtils.encryptIfEnabled(context, instance, "secret")))
        val otherKey = "0123456789abcdef0123456789abcdef".toByteArray()
        // The other key is 32 bytes, as AES-256 needs, but it is not the instance's key, so the
        // GCM decryption fails instead of returning text.
        assertTrue(runCatching { CryptoManager.decrypt(EncryptionAlgorithm.AES_256_GCM, otherKey, cipherText) }.isFailure)
        // Without encryption the IfEnabled forms leave the text as it is.
        val plain = Sdk.restart(null, initConfig(false))!!
        // With encryption off, encryptIfEnabled returns its input unchanged.
        assertEquals("secret", StorageUtils.encryptIfEnabled(context, plain, "secret"))
    }

    @Test
    fun theNetworkKeyStoredIsTheDebugKeyInTheTestEnvironmentAndTheReleaseKeyElse() {
        // Restarts with network data encryption enabled, a debug key and a release key, then reads
        // the key saved in the plain preferences.
        fun storedKey(environment: EnvironmentType): String? {
            Sdk.restart(null, InitConfig(Sdk.APP_ID).apply {
                this.environment = MoEngageEnvironmentConfig(environment)
                networkRequestConfig.networkDataSecurityConfig = NetworkDataSecurityConfig(true, "debug-key", "release-key")
            })
            return Sdk.app.getSharedPreferences("pref_moe", 0).getString("network_data_encryption_key", null)
        }
        assertEquals("debug-key", storedKey(EnvironmentType.TEST))
        // The test environment stores the debug key and the live environment stores the release
        // key.
        assertEquals("release-key", storedKey(EnvironmentType.LIVE))
    }
}
