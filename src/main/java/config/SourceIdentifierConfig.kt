/*
 * Immutable pairing of an account id with a set of source identifier strings.
 */
package config

class SourceIdentifierConfig(
    val accountId: Long,
    val sourceIdentifiers: Set<String>
)
