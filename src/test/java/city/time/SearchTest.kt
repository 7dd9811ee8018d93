package city.time

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View
import android.widget.EditText
import android.widget.TextView
import city.time.app.App
import city.time.app.Prefs
import city.time.model.City
import city.time.model.CityCard
import city.time.model.LocalTimeCard
import city.time.viewmodel.ActiveWindowViewModel.Window
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.SearchViewModel
import city.time.viewmodel.SettingViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import se.emilsjolander.stickylistheaders.StickyListHeadersListView
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SearchTest {

    @After
    fun englishAgain() = Locale.setDefault(Locale.US)

    private fun MainActivity.search(query: String): StickyListHeadersListView {
        findViewById<EditText>(R.id.queryEditText).setText(query)
        idle(100)
        return findViewById(R.id.stickyList)
    }

    /** Each result as "header: city". */
    private fun StickyListHeadersListView.results() = (0 until adapter.count).map {
        (adapter.getHeaderView(it, null, this).findViewById<TextView>(R.id.textView).text.toString() + ": " +
                (adapter.getView(it, null, this) as TextView).text)
    }

    @Test
    fun searchAddsTheTappedCityBeforeTheOtherCities() {
        val activity = launch()
        activity.cardViews()[0].rootView.click(R.id.addButton)
        idle(1000)
        assertEquals(Window.SEARCH, activity.window().value)
        assertTrue(activity.findViewById<EditText>(R.id.queryEditText).hasFocus())

        val list = activity.search("lo")
        assertEquals(listOf("United Kingdom: London", "United States: Los Angeles"), list.results())
        val schema = activity.model<SettingViewModel>().colorSchema.value!!
        assertEquals(schema.disabled, (list.adapter.getView(0, null, list) as TextView).currentTextColor)
        list.wrappedList.performItemClick(null, 0, 0)
        idle(1000)
        assertEquals(Window.SEARCH, activity.window().value)

        list.wrappedList.performItemClick(null, 1, 0)
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
        assertEquals(listOf("Los Angeles", "New York", "San Francisco", "Beijing", "London"),
                activity.cardViews().drop(1).map { it.text(R.id.cityNameTextView) })
    }

    @Test
    fun noMatchesOffersTheNewCityScreenAndBackReturnsToCards() {
        val activity = launch()
        activity.window().value = Window.SEARCH
        idle(1000)
        val note = activity.findViewById<View>(R.id.layoutNoMatches)
        activity.search(" ")
        assertEquals(View.INVISIBLE, note.visibility)
        assertEquals(0, activity.search("zzz").adapter.count)
        assertEquals(View.VISIBLE, note.visibility)
        activity.findViewById<View>(R.id.addMissingCity).performClick()
        idle(1000)
        assertEquals(Window.NEW_CITY, activity.window().value)

        activity.window().value = Window.SEARCH
        idle(1000)
        activity.findViewById<View>(R.id.backButton).performClick()
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
        activity.window().value = Window.SEARCH
        idle(1000)
        activity.onBackPressed()
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer))
    }

    @Test
    fun cityNamesFollowTheDeviceLanguageOnTheNextStart() {
        launch().close()
        Prefs.savedCityCards = Prefs.savedCityCards.map { if (it.city.cityName == "London") it.withLabel("Office") else it }
        Locale.setDefault(Locale.FRENCH)
        val activity = launch()
        assertEquals(listOf("New York", "San Francisco", "Pékin", "Office"),
                activity.cardViews().drop(1).map { it.text(R.id.cityNameTextView) })
        assertEquals("Londres / Royaume-Uni", activity.cityCard("Office").text(R.id.countryNameTextView))
        activity.window().value = Window.SEARCH
        idle(1000)
        assertEquals(listOf("Royaume-Uni: Londres"), activity.search("lon").results())

        activity.close()
        Locale.setDefault(Locale.GERMAN)
        assertEquals("London / United Kingdom", launch().cityCard("Office").text(R.id.countryNameTextView))
    }

    @Test
    fun searchMatchesTheStartOfCityOrCountryNamesInAnyCase() {
        val activity = launch()
        activity.window().value = Window.SEARCH
        idle(1000)
        assertEquals(listOf("France: Paris"), activity.search("PAR").results())
        assertEquals(listOf("India: Delhi", "India: Mumbai", "Indonesia: Jakarta"), activity.search("ind").results())
        assertEquals(emptyList<String>(), activity.search("ris").results())
    }

    @Test
    fun rowsWithADashAreSkipped() {
        val app = App.context
        App.context = object : ContextWrapper(app) {
            override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun openRawResource(id: Int) = "1,\"France\",\"Paris\",Europe/Paris\n2,\"-\",\"Nice\",Europe/Paris\n3,\"France\",\"-\",Europe/Paris\n".byteInputStream()
            }
        }
        val model = SearchViewModel().apply { refreshCities() }
        App.context = app
        assertEquals(listOf(City("1", "Paris", "France", "Europe/Paris")), model.cities.value)
    }

    @Test
    fun changedLanguageKeepsLabelsAndDropsCitiesItCannotName() {
        launch()
        val model = CardsViewModel()
        val home = City("1", "Home town", "Land", "Europe/Paris")
        model.cards.value = listOf(LocalTimeCard(), CityCard(home, "Home"), CityCard(City("2", "Lost", "Land", "UTC")),
                CityCard(City("3", "Nameless", "Land", "UTC")))
        model.updateCardLang(listOf(home.copy(cityName = "Ville"), City("3", "-", "Pays", "UTC")))
        val cards = model.cards.value!!
        assertEquals(2, cards.size)
        assertTrue(cards[0] is LocalTimeCard)
        assertEquals("Ville", (cards[1] as CityCard).city.cityName)
        assertEquals("Home", (cards[1] as CityCard).label)
    }
}
