package app.model

import app.sdk.model.Dimensions

/**
 * A video's size and whether it has sound.
 */
data class VideoMeta(val dimension: Dimensions, val hasAudio: Boolean)
