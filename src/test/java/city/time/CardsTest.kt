/*
 * Runs the card list under Robolectric: the default local-time and city cards, the ticking clock,
 * seek bars that set one shared time, selection with labels and removal, drag reordering, the
 * 12-hour format, rounding in a city's zone, and adapter updates when several cards change at
 * once. Each test starts the activity with launch(), acts through touches, clicks and dialogs, and
 * compares the views with cardsViewModel and Prefs. Every card's time comes from one
 * roundedInstant, so assertAllShow checks each city card against it in that city's zone.
 */
package city.time

import android.app.AlertDialog
import android.support.v7.widget.CardView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import city.time.app.Prefs
import city.time.model.City
import city.time.model.CityCard
import city.time.viewmodel.SettingViewModel
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Tall enough that every card is laid out at once, which cardViews needs for each adapter
 * position.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CardsTest {

    /**
     * The default cities in the order the list shows them, with their time zone ids.
     */
    private val zones = listOf("New York" to "America/New_York", "San Francisco" to "America/Los_Angeles",
            "Beijing" to "Asia/Shanghai", "London" to "Europe/London")

    private fun MainActivity.assertAllShow(zoneIds: List<String>) {
        val instant = cardsViewModel.roundedInstant.value!!
        // drop(1) skips the local-time card, and zip stops at whichever of cards and zones is
        // shorter.
        cardViews().drop(1).zip(zoneIds).forEach { (card, zone) -> assertShows(card, instant, zone) }
    }

    @Test
    fun startShowsLocalTimeThenDefaultCitiesInTheirZones() {
        val activity = launch()
        val cards = activity.cardViews()
        assertEquals("Local time", cards[0].text(R.id.localTimeTextView))
        assertEquals(zones.map { it.first }, cards.drop(1).map { it.text(R.id.cityNameTextView) })
        activity.assertAllShow(zones.map { it.second })
        // The local card follows the device's default zone.
        assertShows(cards[0], activity.cardsViewModel.roundedInstant.value!!, DateTimeZone.getDefault().id)

        val start = activity.cardsViewModel.instant.value!!
        // Real time passes so the clock has moved, then idle() runs the main-looper work the
        // ticking posted, and the live instant must be later.
        Thread.sleep(2200)
        idle()
        assertTrue(activity.cardsViewModel.instant.value!!.isAfter(start))
        activity.assertAllShow(zones.map { it.second })

        val model = activity.cardsViewModel
        // The model is held before closing because the activity is gone afterwards; once it is
        // destroyed, no tick may move the instant.
        activity.close()
        val closedAt = model.instant.value
        Thread.sleep(2200)
        idle()
        assertEquals(closedAt, model.instant.value)
    }

    @Test
    fun slidersMoveEveryCardAndPlayReturnsToLiveTime() {
        val activity = launch()
        // Rounding is on, so a tapped time snaps to the slider step.
        activity.model<SettingViewModel>().sliderRound.value = true
        val play = activity.findViewById<View>(R.id.playButton)

        // A tap at 37% of the track sets the time from Beijing's seek bar, which takes the list
        // out of live mode.
        activity.cityCard("Beijing").findViewById<SeekBar>(R.id.seekBar).tapAt(0.37f)
        idle(1000)
        assertFalse(activity.cardsViewModel.live.value!!)
        val beijing = activity.cardsViewModel.roundedInstant.value!!.toDateTime(DateTimeZone.forID("Asia/Shanghai"))
        // The test expects Beijing's minute on a multiple of 10 and the bar's progress to be the
        // minute of the day in Beijing, so 13:40 would give 13 × 60 + 40 = 820.
        assertEquals(0, beijing.minuteOfHour % 10)
        assertEquals(beijing.minuteOfDay, activity.cityCard("Beijing").findViewById<SeekBar>(R.id.seekBar).progress)
        activity.assertAllShow(zones.map { it.second })
        assertEquals(View.VISIBLE, play.visibility)

        // The local card's seek bar works the same way in the device's zone, and every city card
        // follows it.
        activity.cardViews()[0].findViewById<SeekBar>(R.id.seekBar).tapAt(0.81f)
        idle(1000)
        val local = activity.cardsViewModel.roundedInstant.value!!.toDateTime(DateTimeZone.getDefault())
        assertEquals(local.minuteOfDay, activity.cardViews()[0].findViewById<SeekBar>(R.id.seekBar).progress)
        activity.assertAllShow(zones.map { it.second })

        // Play returns to live time and hides itself.
        play.performClick()
        idle(1000)
        assertTrue(activity.cardsViewModel.live.value!!)
        assertTrue(play.visibility != View.VISIBLE)
    }

    @Test
    fun selectedCardGrowsAndCanBeLabelledAndRemoved() {
        val activity = launch()
        val schema = activity.model<SettingViewModel>().colorSchema.value!!
        // Tapping the label area selects a card: it grows to the selected height, while the other
        // cards take the schema's darker card color.
        activity.cityCard("London").click(R.id.labelLayout)
        idle(1000)
        assertEquals("London", activity.cardsViewModel.selectedCity.value!!.cityName)
        val heights = activity.resources.getDimensionPixelSize(R.dimen.card_height_selected)
        assertEquals(heights, activity.cityCard("London").findViewById<CardView>(R.id.cardView).height)
        assertEquals(schema.cardDark, activity.cityCard("Beijing").findViewById<CardView>(R.id.cardView).cardBackgroundColor.defaultColor)

        // Opens the named card's label dialog, types "Office" and presses the given button;
        // useCityNameButton is in the dialog's layout, and the others are dialog buttons.
        fun label(card: String, button: Int) {
            activity.cityCard(card).click(R.id.actionButtonLabel)
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.inputText).setText("Office")
            if (button == R.id.useCityNameButton) dialog.findViewById<View>(button).performClick() else dialog.getButton(button).performClick()
            idle(500)
        }
        // Cancel leaves the card as it was, with only the country under the name.
        label("London", AlertDialog.BUTTON_NEGATIVE)
        assertEquals("United Kingdom", activity.cityCard("London").text(R.id.countryNameTextView))
        // Saving shows the label as the title, moves "City / Country" into the country line and
        // saves the label with the card.
        label("London", AlertDialog.BUTTON_POSITIVE)
        assertEquals("London / United Kingdom", activity.cityCard("Office").text(R.id.countryNameTextView))
        assertEquals("Office", Prefs.savedCityCards.last().label)
        // This button drops the label, so the card is found as "Office" and afterwards shows
        // London again.
        label("Office", R.id.useCityNameButton)
        assertEquals("United Kingdom", activity.cityCard("London").text(R.id.countryNameTextView))

        // Removing the card clears the selection and the saved list, leaving four views: the local
        // card and three cities.
        activity.cityCard("London").click(R.id.actionButtonRemove)
        idle(1000)
        assertNull(activity.cardsViewModel.selectedCity.value)
        assertEquals(listOf("New York", "San Francisco", "Beijing"), Prefs.savedCityCards.map { it.city.cityName })
        assertEquals(4, activity.cardViews().size)

        activity.cityCard("Beijing").click(R.id.labelLayout)
        idle(1000)
        // A second tap on the selected card unselects it, and the other cards go back to the
        // normal color.
        activity.cityCard("Beijing").click(R.id.labelLayout)
        idle(1000)
        assertNull(activity.cardsViewModel.selectedCity.value)
        assertEquals(schema.card, activity.cityCard("New York").findViewById<CardView>(R.id.cardView).cardBackgroundColor.defaultColor)
    }

    @Test
    fun draggedCityCardSwapsPlacesAndTheOrderIsSaved() {
        val activity = launch()
        val recycler = activity.recycler()
        val newYork = activity.cityCard("New York")
        val x = newYork.left + newYork.width / 2f
        val y = newYork.top + newYork.height / 2f
        // Pressing and waiting a second starts drag mode; the finger then moves down in six steps
        // of a fifth of a card height, 1.2 heights in all, so New York passes San Francisco.
        recycler.touch(MotionEvent.ACTION_DOWN, x, y)
        idle(1000)
        assertTrue(activity.cardsViewModel.dragMode.value!!)
        for (step in 1..6) {
            recycler.touch(MotionEvent.ACTION_MOVE, x, y + newYork.height * step / 5f)
            idle(100)
        }
        recycler.touch(MotionEvent.ACTION_UP, x, y + newYork.height * 1.2f)
        idle(1000)
        assertFalse(activity.cardsViewModel.dragMode.value!!)
        // The new order is written to Prefs by the time the drag ends.
        assertEquals(listOf("San Francisco", "New York", "Beijing", "London"), Prefs.savedCityCards.map { it.city.cityName })
    }

    @Test
    fun twelveHourClockShowsMidnightAndNoonAsTwelve() {
        val activity = launch()
        activity.model<SettingViewModel>().timeFormat.value = SettingViewModel.TimeFormat.HR_12
        // Live mode is off so that no tick overwrites the instants set below.
        activity.cardsViewModel.live.value = false
        val local = DateTimeZone.getDefault()
        val newYork = DateTimeZone.forID("America/New_York")
        // Hours 0, 12 and 13 at minute 5 must read "12 am", "12 pm" and "01 pm", with a leading
        // zero, on New York's card in its zone and on the local card in the device's zone.
        for ((hour, shown) in listOf(0 to "12 am", 12 to "12 pm", 13 to "01 pm")) {
            activity.cardsViewModel.roundedInstant.value = DateTime(2026, 1, 15, hour, 5, newYork).toInstant()
            activity.cityCard("New York").let { assertEquals(shown, it.text(R.id.timeHhTextView) + " " + it.text(R.id.timeAmPmTextView)) }
            activity.cardsViewModel.roundedInstant.value = DateTime(2026, 1, 15, hour, 5, local).toInstant()
            activity.cardViews()[0].let { assertEquals(shown, it.text(R.id.timeHhTextView) + " " + it.text(R.id.timeAmPmTextView)) }
        }
    }

    @Test
    fun roundingFloorsInTheCardCitysZone() {
        // Kathmandu is 5 hours 45 minutes ahead of UTC, a quarter hour off London, which makes the
        // zone used for rounding visible.
        Prefs.savedCityCards = listOf(CityCard(City("1283240", "Kathmandu", "Nepal", "Asia/Kathmandu")),
                CityCard(City("2643743", "London", "United Kingdom", "Europe/London")))
        Prefs.sliderRound = true
        // A 30-minute step with rounding on.
        Prefs.sliderStep = SettingViewModel.SliderStep.MIN_30
        val activity = launch()
        activity.cityCard("Kathmandu").findViewById<SeekBar>(R.id.seekBar).tapAt(0.52f)
        idle(1000)
        val instant = activity.cardsViewModel.roundedInstant.value!!
        // Floored in Kathmandu, the minute is 0 or 30; London is 5:45 or 4:45 behind, so 10:30 in
        // Kathmandu is 04:45 UTC and shows as 04:45 or 05:45 in London, 15 modulo 30 either way.
        assertEquals(0, instant.toDateTime(DateTimeZone.forID("Asia/Kathmandu")).minuteOfHour % 30)
        assertShows(activity.cityCard("London"), instant, "Europe/London")
        assertEquals(15, activity.cityCard("London").text(R.id.timeMmTextView).toInt() % 30)
    }

    @Test
    fun shiftInstantKeepsTheCitysLocalDate() {
        launch()
        val tokyo = City("1850147", "Tokyo", "Japan", "Asia/Tokyo")
        val lateEvening = DateTime(2026, 3, 10, 23, 50, DateTimeZone.forID("Asia/Tokyo")).toInstant()
        // The expected instant keeps 10 March in Tokyo at 00:10, so the second argument is read as
        // a minute of that local day, not added to the time.
        assertEquals(DateTime(2026, 3, 10, 0, 10, DateTimeZone.forID("Asia/Tokyo")).toInstant(), tokyo.shiftInstant(lateEvening, 10))
    }

    @Test
    fun adapterFollowsSeveralCardsAddedOrRemovedAtOnce() {
        val activity = launch()
        val cards = activity.cardsViewModel.cards.value!!
        val paris = CityCard(City("2988507", "Paris", "France", "Europe/Paris"))
        val tokyo = CityCard(City("1850147", "Tokyo", "Japan", "Asia/Tokyo"))
        // Paris goes in after the local card and Tokyo at the end in a single update, and the
        // adapter must show both in place.
        activity.cardsViewModel.cards.value = listOf(cards[0], paris) + cards.drop(1) + tokyo
        idle(1000)
        assertEquals(listOf("Paris", "New York", "San Francisco", "Beijing", "London", "Tokyo"),
                activity.cardViews().drop(1).map { it.text(R.id.cityNameTextView) })
        // Indexes count the local card as 0, so 2 and 4 remove New York and Beijing together.
        activity.cardsViewModel.cards.value = activity.cardsViewModel.cards.value!!.filterIndexed { i, _ -> i != 2 && i != 4 }
        idle(1000)
        assertEquals(listOf("Paris", "San Francisco", "London", "Tokyo"), activity.cardViews().drop(1).map { it.text(R.id.cityNameTextView) })

        val berlin = CityCard(City("2950159", "Berlin", "Germany", "Europe/Berlin"))
        val rome = CityCard(City("3169070", "Rome", "Italy", "Europe/Rome"))
        // One removal, Paris at index 1, and two additions arrive in a single update.
        activity.cardsViewModel.cards.value = activity.cardsViewModel.cards.value!!.filterIndexed { i, _ -> i != 1 } + berlin + rome
        idle(1000)
        assertEquals(listOf("San Francisco", "London", "Tokyo", "Berlin", "Rome"), activity.cardViews().drop(1).map { it.text(R.id.cityNameTextView) })
    }
}
