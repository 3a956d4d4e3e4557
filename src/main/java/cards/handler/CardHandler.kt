package cards.handler

/**
 * Implemented by the cards UI module that CardsUiManager loads by reflection.
 */
interface CardHandler
