package com.moengage.inapp.internal.widgets.ratingbar

import android.content.Context
import android.widget.RatingBar

/**
 * A rating bar with a campaign's own icons, one per rating value.
 */
class MoECustomRatingBar(context: Context) : RatingBar(context)
