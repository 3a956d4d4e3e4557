/*
 * Lists the reasons a data reset can have; deleting the user is the only one.
 */
package datareset

enum class DataResetReason {
    DELETE_USER
}
