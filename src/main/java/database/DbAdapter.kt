package database

/**
 * A module's access to an instance's database.
 */
typealias DbAdapter = MigrationStorage
