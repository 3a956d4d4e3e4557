/*
 * Checks, under Robolectric, how ColorUtils normalises hex colour strings and converts dp to
 * pixels.
 */
package ui.color

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ColorUtilsTest {

    @Test
    fun hexColoursAreNormalised() {
        assertEquals("#FFFFFF", ColorUtils.normalizeHexColor(null))
        assertEquals("#aabbcc", ColorUtils.normalizeHexColor("abc"))
        assertEquals("#11aaFF", ColorUtils.normalizeHexColor("#1aF"))
        assertEquals("#12ab34", ColorUtils.normalizeHexColor("12ab34"))
        // Four digits fit neither the three- nor the six-digit form, so the string comes back
        // unchanged, without a '#'.
        assertEquals("abcd", ColorUtils.normalizeHexColor("abcd"))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun dpIsScaledByTheScreenDensity() {
        // xxhdpi has density 3, so 8 dp gives 8 × 3 = 24 px, matched exactly.
        assertEquals(24f, ColorUtils.dpToPx(RuntimeEnvironment.getApplication(), 8), 0f)
    }
}
