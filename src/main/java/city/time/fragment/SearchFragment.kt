/*
 * Runs the city search screen. Text typed in the query field goes to the search view model, and
 * the found-cities result shows or hides the no-matches panels. A color scheme from the settings
 * view model restyles the views. Tapping a city that is not yet on a card adds it and switches the
 * active window to cards. The back button and the add-missing-city link also switch windows. All
 * wiring happens in onActivityCreated, after onCreateView has inflated the layout, and onStart
 * clears the query each time the fragment starts.
 */
package city.time.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import city.time.CityStickyListAdapter
import city.time.R
import city.time.model.CityCard
import city.time.util.delay
import city.time.util.getV
import city.time.util.observe
import city.time.util.setOnChangeListener
import city.time.util.setV
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.SearchViewModel
import city.time.viewmodel.SettingViewModel

import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class SearchFragment : Fragment() {
    internal val cardsViewModel : CardsViewModel by viewModel(CardsViewModel::class.java)
    private val searchViewModel : SearchViewModel by viewModel(SearchViewModel::class.java)
    internal val activeWindowViewModel : ActiveWindowViewModel by viewModel(ActiveWindowViewModel::class.java)
    private val settingViewModel : SettingViewModel by viewModel(SettingViewModel::class.java)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The keyboard is requested 400 ms after setup rather than at once. showKeyboard then
        // focuses the query field before asking for the soft input.
        delay(400L) { showKeyboard() }

        val context = context!!
        val stickyListAdapter = CityStickyListAdapter(context)
        view!!.findViewById<StickyListHeadersListView>(R.id.stickyList).adapter = stickyListAdapter

        view!!.findViewById<StickyListHeadersListView>(R.id.stickyList).setOnItemClickListener {
            _, _, position, _ ->

            val city = stickyListAdapter.getItem(position)

            // Only CityCard entries are compared, and they are matched by city id. If the city is
            // already on a card, the tap does nothing: the keyboard stays open and the window does
            // not change.
            val cardsAlreadyContainCity = cardsViewModel.cards.getV().any {
                it is CityCard && it.city.id == city.id
            }

            if (!cardsAlreadyContainCity) {
                // The steps run in this order after a tap: the keyboard hides at once, the window
                // switches to cards at 200 ms, and the city is added at 700 ms. So the new city
                // appears after the cards window is already showing.
                delay(700L) {
                    cardsViewModel.addCity(city)
                }
                hideKeyboard()
                delay(200L) { activeWindowViewModel.window setV ActiveWindowViewModel.Window.CARDS }
            }
        }

        val text = view!!.findViewById<EditText>(R.id.queryEditText)
        text.setOnChangeListener { searchViewModel.queryString setV it }

        view!!.findViewById<Button>(R.id.backButton).setOnClickListener {
            hideKeyboard()
            delay(200L) { activeWindowViewModel.window setV ActiveWindowViewModel.Window.CARDS }
        }

        view!!.findViewById<TextView>(R.id.addMissingCity).setOnClickListener {
            hideKeyboard()
            delay(200L) { activeWindowViewModel.window setV ActiveWindowViewModel.Window.NEW_CITY }
           }

        observe(searchViewModel.foundCities) {
            // With no results, the outer panel is visible. The inner message is INVISIBLE, keeping
            // its space, while the query is blank, so an empty field shows no message but a typed
            // query with zero hits does.
            if (it.isEmpty()) {
                view!!.findViewById<LinearLayout>(R.id.noMatchesLayout).visibility = View.VISIBLE
                if (searchViewModel.queryString.getV().isBlank())
                    view!!.findViewById<LinearLayout>(R.id.layoutNoMatches).visibility = View.INVISIBLE
                else
                    view!!.findViewById<LinearLayout>(R.id.layoutNoMatches).visibility = View.VISIBLE
            }
            else {
                // GONE removes the panel from the layout entirely, so the list takes its space.
                view!!.findViewById<LinearLayout>(R.id.noMatchesLayout).visibility = View.GONE
            }
        }

        // Runs on every color scheme emission and recolors the background, toolbar, icons and
        // text.
        observe(settingViewModel.colorSchema) {
            view!!.findViewById<LinearLayout>(R.id.searchBackgroundLayout).setBackgroundColor(it.card)
            view!!.findViewById<Toolbar>(R.id.actionBar).setBackgroundColor(it.actionBar)
            view!!.findViewById<ImageView>(R.id.imageViewBackButton).imageTintList = ColorStateList.valueOf(it.textSecondary)
            view!!.findViewById<ImageView>(R.id.imageViewSearchButton).imageTintList = ColorStateList.valueOf(it.disabled)
            view!!.findViewById<TextView>(R.id.noMatchesTextView).setTextColor(it.textSecondary)
            view!!.findViewById<EditText>(R.id.queryEditText).setTextColor(it.textMain)
            view!!.findViewById<EditText>(R.id.queryEditText).setHintTextColor(it.disabled)
            view!!.findViewById<TextView>(R.id.addMissingCity).setTextColor(it.accent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Clearing the field here means each return to this screen begins with an empty query.
        view!!.findViewById<EditText>(R.id.queryEditText).setText("")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    private fun showKeyboard() {
        // view!! throws before this check if the fragment has no view when the delayed call fires.
        if (view!!.findViewById<EditText>(R.id.queryEditText) != null) {
            view!!.findViewById<EditText>(R.id.queryEditText).requestFocus()
            // The cast with as throws if the fragment is detached and activity is null.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view!!.findViewById<EditText>(R.id.queryEditText), InputMethodManager.SHOW_IMPLICIT)
        }
    }

    internal fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.queryEditText).windowToken, 0)
    }
}
