package city.time

import city.time.viewmodel.CardsViewModel
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CardsTest {

    @Test
    fun startShowsLocalTimeThenDefaultCitiesInTheirZones() {
        val activity = launch()
        val cards = activity.cardViews()
        assertEquals("Local time", cards[0].text(R.id.localTimeTextView))
        val instant = activity.cardsViewModel.roundedInstant.value!!
        val expected = listOf("New York" to "America/New_York", "San Francisco" to "America/Los_Angeles",
                "Beijing" to "Asia/Shanghai", "London" to "Europe/London")
        assertEquals(expected.map { it.first }, cards.drop(1).map { it.text(R.id.cityNameTextView) })
        cards.drop(1).zip(expected).forEach { (card, city) ->
            val time = instant.toDateTime(DateTimeZone.forID(city.second))
            assertEquals("%02d".format(time.hourOfDay), card.text(R.id.timeHhTextView))
            assertEquals("%02d".format(time.minuteOfHour), card.text(R.id.timeMmTextView))
            assertEquals(time.dayOfMonth.toString(), card.text(R.id.dateTextView).substringBefore(' '))
        }
    }
}
