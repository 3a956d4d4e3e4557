/*
 * Immutable on/off flag; the companion builds a disabled one.
 */
package events

class TrackingFlag(val enabled : Boolean) {
    companion object TrackingFlagFactory {
        fun createDisabled() : TrackingFlag = TrackingFlag(false)
    }
}
