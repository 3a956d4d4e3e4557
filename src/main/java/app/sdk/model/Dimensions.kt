package app.sdk.model

/**
 * A width and height in pixels.
 */
class Dimensions(@JvmField var width: Int, @JvmField var height: Int) {
    override fun toString() = "Dimensions(width=$width, height=$height)"
}
