/*
 * Helpers that normalize hex color strings and convert dp to pixels.
 */
package ui.color

import android.content.Context

internal abstract class ColorUtils {
    companion object {
        /**
         * Null gives white. A bare 3 or 6 digit value gains a leading #, and a short form like abc
         * becomes #aabbcc.
         */
        fun normalizeHexColor(hexColor: String?): String {
            if (hexColor == null) {
                // default white color.
                return "#FFFFFF"
            }
            var newHexColor = hexColor

            if (!hexColor.contains("#")) {
                if (newHexColor.length == 3 || newHexColor.length == 6) {
                    newHexColor = "#$newHexColor"
                }
            }

            return if (newHexColor.length == 4) {
                newHexColor.replace(Regex("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])"), "#$1$1$2$2$3$3")
            } else newHexColor
        }

        /**
         * Multiplies by screen density, so 10 dp at density 2.0 gives 20.0 px.
         */
        fun dpToPx(context: Context,dp : Int):Float{
            return dp * context.resources.displayMetrics.density
        }
    }


}
