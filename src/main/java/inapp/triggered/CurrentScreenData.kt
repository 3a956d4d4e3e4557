package inapp.triggered

/**
 * The screen the user is on: its activity name and orientation.
 */
class CurrentScreenData(val activityName: String, val orientation: Int)
