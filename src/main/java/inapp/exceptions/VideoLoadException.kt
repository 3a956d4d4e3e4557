/*
 * An Exception subclass that only carries a message and adds no fields.
 */
package inapp.exceptions

class VideoLoadException(message: String) : Exception(message)
