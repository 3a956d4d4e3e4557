/*
 * The kinds of device the SDK tells apart: mobile, tablet or TV.
 */
package app.sdk.model

enum class DeviceType { MOBILE, TABLET, TV }
