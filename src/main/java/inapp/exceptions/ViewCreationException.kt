/*
 * An Exception subclass that only carries a message and adds no fields.
 */
package inapp.exceptions

class ViewCreationException(message: String) : Exception(message)
