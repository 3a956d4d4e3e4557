package cards.handler

import logger.Logger

internal object CardsUiManager {

    /**
     * Loaded once by reflection; if the class is absent or not a CardHandler, the value stays null
     * for the process lifetime.
     */
    private val handler: CardHandler? by lazy {
        try {
            Class.forName("com.moengage.cards.ui.internal.CardUIHandlerImpl")
                .newInstance() as? CardHandler
        } catch (e: Throwable) {
            Logger.dispatch(3) { "Core_CardUIManager loadHandler() : CardsUI module not found" }
            null
        }
    }

    /**
     * Always returns an empty list, whether or not the handler loaded.
     */
    fun getCards(): List<Any> {
        // Triggers loading of the handler; no cards are returned from here.
        handler
        return emptyList()
    }
}
