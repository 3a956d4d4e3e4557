/*
 * Bundles a campaign payload with its notification builder and a privately held click intent.
 */
package push.richpush

import android.content.Intent
import androidx.core.app.NotificationCompat
import push.model.CampaignPayload

internal class NotificationData(
    val payload: CampaignPayload,
    val notificationBuilder: NotificationCompat.Builder,
    private val clickIntent: Intent
)
