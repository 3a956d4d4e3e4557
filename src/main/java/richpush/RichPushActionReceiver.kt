package richpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands the rich push alarms' actions to IntentActionHandler.
 */
class RichPushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action or extras is ignored.
        IntentActionHandler(context, intent.action ?: return, intent.extras ?: return).handleAction()
    }
}
