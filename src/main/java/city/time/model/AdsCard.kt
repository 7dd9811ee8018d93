/*
 * Card subclass whose type always reports the ADS value, 2.
 */
package city.time.model

class AdsCard : Card() {
    override val type: Int
        get() = Card.CardType.ADS.type
}
