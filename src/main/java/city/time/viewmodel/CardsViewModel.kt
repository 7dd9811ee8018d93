/*
 * Keeps the card screen's state as observable LiveData: the ordered card list, the selected
 * instant, live mode and drag and slider flags. On creation the list is a local-time card followed
 * by city cards read from Prefs, or by a per-language default set through orIfEmpty. Later calls
 * rework that same list: addCity inserts, updateCardLang relabels or drops city cards, and
 * saveChosenCitiesToFile writes only the city cards back to Prefs.
 */
package city.time.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.view.animation.DecelerateInterpolator

import city.time.app.App
import city.time.app.Prefs
import city.time.model.AdsCard
import city.time.model.Card
import city.time.model.City
import city.time.model.CityCard
import city.time.model.LocalTimeCard
import city.time.util.getV
import city.time.util.orIfEmpty
import city.time.util.setV
import city.time.util.v

import org.joda.time.Instant

class CardsViewModel : ViewModel() {

    /**
     * Fallback cities keyed by language code; every language lists the same four ids and time
     * zones, and only the city and country names differ.
     */
    private val defaultCitiesByLang = mapOf("en" to listOf(
        City("5128581", "New York", "United States", "America/New_York"),
        City("5391959", "San Francisco", "United States", "America/Los_Angeles"),
        City("1816670", "Beijing", "China", "Asia/Shanghai"),
        City("2643743", "London", "United Kingdom", "Europe/London")
    ), "ru" to listOf(
        City("5128581", "Нью Йорк", "США", "America/New_York"),
        City("5391959", "Сан Франциско", "США", "America/Los_Angeles"),
        City("1816670", "Пекин", "Китай", "Asia/Shanghai"),
        City("2643743", "Лондон", "Великобритания", "Europe/London")
    ), "es" to listOf(
        City("5128581", "Nueva York", "Estados Unidos", "America/New_York"),
        City("5391959", "San Francisco", "Estados Unidos", "America/Los_Angeles"),
        City("1816670", "Beijing", "China", "Asia/Shanghai"),
        City("2643743", "Londres", "Reino Unido", "Europe/London")
    ), "fr" to listOf(
        City("5128581", "New York", "États-Unis", "America/New_York"),
        City("5391959", "San Francisco", "États-Unis", "America/Los_Angeles"),
        City("1816670", "Pékin", "Chine", "Asia/Shanghai"),
        City("2643743", "Londres", "Royaume-Uni", "Europe/London")
    ), "ja" to listOf(
        City("5128581", "ニューヨーク", "アメリカ合衆国", "America/New_York"),
        City("5391959", "サンフランシスコ", "アメリカ合衆国", "America/Los_Angeles"),
        City("1816670", "北京", "中国", "Asia/Shanghai"),
        City("2643743", "ロンドン", "イギリス", "Europe/London")
    ), "zh" to listOf(
        City("5128581", "纽约", "美国", "America/New_York"),
        City("5391959", "旧金山", "美国", "America/Los_Angeles"),
        City("1816670", "北京", "中国", "Asia/Shanghai"),
        City("2643743", "伦敦", "英国", "Europe/London")
    ))

    /**
     * By-index ordered list of cards to show to the user.
     */
    val cards = MutableLiveData<List<Card>>()

    /**
     * The city form filled.
     */
    val selectedCity = MutableLiveData<City>()

    /**
     * Whether the live mode is on.
     */
    val live = MutableLiveData<Boolean>()

    /**
     * The point in time selected.
     */
    val instant = MutableLiveData<Instant>()

    val roundedInstant = MutableLiveData<Instant>()

    /**
     * A Card is being dragged to some place.
     */
    val dragMode = MutableLiveData<Boolean>()

    /**
     * The boolean that should enable/disable smooth animation
     * of seek bar cursor movement.
     */
    val seekBarAnimation = MutableLiveData<Boolean>()

    /**
     * Stores whether the slider was touched by swipe or jump.
     */
    val sliderTouched = MutableLiveData<Boolean>()

    /**
     * Decelerate interpolator for different smooth animations.
     */
    val decelerateInterpolator = DecelerateInterpolator()

    val dragCard = MutableLiveData<Card>()

    /**
     * The local-time card goes ahead of all city cards, and instant is set before roundedInstant
     * because roundedInstant copies its value.
     */
    init {
        val cityCards = loadSavedCityCards()
        val local = LocalTimeCard()
        cards.setV(listOf(local) + cityCards)
        live.setV(true)
        instant.setV(Instant.now())
        roundedInstant.setV(instant.v)
        dragMode.setV(false)
        seekBarAnimation.setV(false)
        sliderTouched.setV(false)
    }

    fun hasSelectedCity() = selectedCity.value != null

    fun saveChosenCitiesToFile() {
        // Nothing is persisted while a card is being dragged, and only CityCard entries are saved,
        // so local-time and ads cards never reach Prefs.
        if (!dragMode.v) {
            Prefs.savedCityCards = cards.v.filterIsInstance<CityCard>()
        }
    }

    /**
     * True when an AdsCard sits anywhere in the list.
     */
    fun adsCardAdded() = cards.v.any { it is AdsCard }

    private fun loadSavedCityCards(): List<CityCard> {
        val savedCityCards = Prefs.savedCityCards
        return savedCityCards.orIfEmpty {
            // Throws a NullPointerException when App.lang() has no entry in the map, for example
            // any code other than en, ru, es, fr, ja or zh.
            defaultCitiesByLang[App.lang()]!!
                .map { CityCard(it) }
        }
    }

    fun updateCardLang(cities: List<City>) {
        // A city card takes the names of the same-id city and keeps its label, but it is dropped
        // when no id matches or either name is "-". For example, if cities has no id 1816670, the
        // Beijing card disappears. The local-time card is recreated, and other cards are kept as
        // they are.
        cards.setV(cards.v.mapNotNull { card ->
            when (card) {
                is CityCard -> cities
                    .find { it.id == card.city.id }
                    ?.takeIf { it.cityName != "-" && it.countryName != "-" }
                    ?.let { newCity ->
                        CityCard(card.city.copy(
                            cityName = newCity.cityName,
                            countryName = newCity.countryName
                        ), card.label)
                    }
                is LocalTimeCard -> LocalTimeCard()
                else -> card
            }
        })
    }

    fun addCity(city: City) {
        cards.setV(cards.v.toMutableList().apply {
            // The insert position is the first city card, or the end when there is none, so the
            // new city heads the city cards: [Local, NYC] becomes [Local, new, NYC], and [Local]
            // becomes [Local, new].
            val citiesFrom = indexOfFirst { it is CityCard }.let { if (it == -1) size else it }
            add(citiesFrom, CityCard(city))
        })
    }

}
