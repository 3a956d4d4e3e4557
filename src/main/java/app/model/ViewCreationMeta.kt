/*
 * Groups the device dimensions with the status bar and navigation bar heights.
 */
package app.model

import app.sdk.model.Dimensions as DeviceDimensions

internal data class ViewCreationMeta(
    val deviceDimensions: DeviceDimensions,
    val statusBarHeight : Int,
    val navigationBarHeight : Int
)
