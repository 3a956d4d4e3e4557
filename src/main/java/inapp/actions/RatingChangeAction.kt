package inapp.actions

import app.model.actions.InAppAction
import org.json.JSONObject

/**
 * Runs [actions] when the rating changes, with the chosen rating written into them.
 */
class RatingChangeAction(val actions: List<InAppAction>) : InAppAction("rating_change", JSONObject())
