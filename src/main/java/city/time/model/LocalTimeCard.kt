/*
 * Card whose type always reports LOCAL_TIME, value 1.
 */
package city.time.model

class LocalTimeCard : Card() {


    override val type: Int
        get() = Card.CardType.LOCAL_TIME.type
}
