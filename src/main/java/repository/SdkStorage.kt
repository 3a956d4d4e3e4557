package repository

import database.MigrationStorage
import keyvalue.Storage
import migration.EncryptedMigrationHelper

/**
 * An instance's storage: its settings ([storage]), its database ([storageHelper]) and the
 * encryption of the database's values ([encryptedStorageHelper]).
 */
class SdkStorage(
    val storage: Storage,
    val storageHelper: MigrationStorage,
    val encryptedStorageHelper: EncryptedMigrationHelper
)
