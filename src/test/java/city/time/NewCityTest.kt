package city.time

import android.view.View
import android.widget.EditText
import android.widget.TextView
import city.time.model.CityCard
import city.time.viewmodel.ActiveWindowViewModel.Window
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class NewCityTest {

    private fun openNewCity(): MainActivity = launch().apply {
        window().value = Window.SEARCH
        idle(1000)
        findViewById<EditText>(R.id.queryEditText).setText("Longyearbyen")
        findViewById<View>(R.id.addMissingCity).performClick()
        idle(1000)
    }

    private fun MainActivity.picker(): StickyListHeadersListView = findViewById(R.id.stickyListTimeZones)

    private fun MainActivity.pick(zoneId: String): String {
        findViewById<View>(R.id.layoutTimeZone).performClick()
        idle(1000)
        val adapter = picker().adapter
        val position = (0 until adapter.count).first { adapter.getItem(it) == zoneId }
        val header = adapter.getHeaderView(position, null, picker()).findViewById<TextView>(R.id.textView).text.toString()
        picker().wrappedList.performItemClick(null, position, 0)
        idle(1000)
        return header
    }

    private fun MainActivity.type(field: Int, text: String) {
        findViewById<EditText>(field).setText(text)
        idle(500)
    }

    private fun MainActivity.saveShown() = findViewById<View>(R.id.saveButton).visibility == View.VISIBLE

    @Test
    fun newCityIsAddedInThePickedZone() {
        val activity = openNewCity()
        assertEquals(Window.NEW_CITY, activity.window().value)
        activity.type(R.id.editTextCityName, "Longyearbyen")
        activity.type(R.id.editTextCountryName, "Norway")
        assertEquals("UTC+1:00 Central European Time", activity.pick("Europe/Oslo"))
        assertEquals(View.GONE, activity.picker().visibility)
        assertEquals("Europe/Oslo", activity.findViewById<TextView>(R.id.textViewTimeZone).text.toString())
        val save = activity.findViewById<View>(R.id.saveButton)
        save.tapAt(0.5f)
        idle()
        save.tapAt(0.5f)
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
        val card = activity.cardViews()[1]
        assertEquals("Longyearbyen", card.text(R.id.cityNameTextView))
        assertEquals(1, activity.cardsViewModel.cards.value!!.count { it is CityCard && it.city.cityName == "Longyearbyen" })
        assertShows(card, activity.cardsViewModel.roundedInstant.value!!, "Europe/Oslo")
    }

    @Test
    fun backClosesThePickerFirstThenTheScreen() {
        val activity = openNewCity()
        activity.findViewById<View>(R.id.layoutTimeZone).performClick()
        idle(1000)
        assertEquals(View.VISIBLE, activity.picker().visibility)
        assertEquals("Choose a time zone", activity.findViewById<TextView>(R.id.textViewNewCityTitle).text.toString())
        activity.findViewById<View>(R.id.backArrow).performClick()
        idle(1000)
        assertEquals(View.GONE, activity.picker().visibility)
        assertEquals("New city", activity.findViewById<TextView>(R.id.textViewNewCityTitle).text.toString())
        assertEquals(Window.NEW_CITY, activity.window().value)
        activity.findViewById<View>(R.id.layoutTimeZone).performClick()
        idle(1000)
        activity.onBackPressed()
        idle(1000)
        assertEquals(Window.NEW_CITY, activity.window().value)
        activity.onBackPressed()
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
    }

    @Test
    fun saveShowsOnlyWhenCityCountryAndZoneAreAllFilled() {
        val activity = openNewCity()
        assertNotEquals(true, activity.saveShown())
        activity.type(R.id.editTextCityName, "Longyearbyen")
        activity.type(R.id.editTextCountryName, "Norway")
        assertNotEquals(true, activity.saveShown())
        activity.pick("Europe/Oslo")
        assertEquals(true, activity.saveShown())
        activity.type(R.id.editTextCountryName, "   ")
        assertEquals(false, activity.saveShown())
        activity.type(R.id.editTextCountryName, "Norway")
        activity.type(R.id.editTextCityName, "")
        assertEquals(false, activity.saveShown())
        activity.type(R.id.editTextCityName, "Longyearbyen")
        assertEquals(true, activity.saveShown())
        activity.findViewById<View>(R.id.layoutTimeZone).performClick()
        idle(1000)
        assertEquals(false, activity.saveShown())
    }
}
