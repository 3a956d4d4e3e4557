/*
 * Checks that CardsUiManager.getCards returns an empty list when the cards module is not present.
 */
package cards.handler

import org.junit.Assert.assertEquals
import org.junit.Test

class CardsUiManagerTest {

    @Test
    fun withoutTheCardsModuleNoCardsComeBack() {
        assertEquals(emptyList<Any>(), CardsUiManager.getCards())
    }
}
