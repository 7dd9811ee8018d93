/*
 * CITY card for one city; withLabel builds a relabelled copy.
 */
package city.time.model

class CityCard(val city: City, val label: String = "") : Card() {


    override val type: Int
        get() = Card.CardType.CITY.type

    fun withLabel(l: String) = CityCard(city, l)
}
