package com.moengage.inapp.internal.widgets.ratingbar

import android.content.Context
import android.content.res.ColorStateList
import android.widget.RatingBar

/**
 * A rating bar whose stars take the campaign's colour.
 */
class MoERatingBar(context: Context) : RatingBar(context) {
    fun setColor(color: Int) {
        // Tints only the filled part of the stars.
        progressTintList = ColorStateList.valueOf(color)
    }
}
