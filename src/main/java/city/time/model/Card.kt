/*
 * Base for list cards: each subclass reports an integer type from CardType, and Elevation holds
 * fixed float levels.
 */
package city.time.model

abstract class Card {

    enum class Elevation(val value: Float) {
        NO(value = 0f),
        SMALL(value = 5f),
        LARGE(value = 15f)
    }

    enum class CardType(val type: Int) {
        CITY(0),
        LOCAL_TIME(1),
        ADS(2)
    }

    abstract val type: Int
}
