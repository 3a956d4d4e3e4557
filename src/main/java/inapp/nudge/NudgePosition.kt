package inapp.nudge

import inapp.position.InAppPosition

/**
 * A nudge asked for before the campaigns were ready, kept with the position it is for.
 */
class NudgePosition(val position: InAppPosition)
