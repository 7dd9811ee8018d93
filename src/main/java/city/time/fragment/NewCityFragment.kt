/*
 * A form for adding a city: the user types a city and country name and picks a time zone from a
 * sticky-header list. onActivityCreated clears the three private strings and their views, then
 * wires listeners that update those strings and call refreshSaveButton, so the save button shows
 * only while all three are non-blank. Saving builds a City with a random UUID for CardsViewModel
 * and switches ActiveWindowViewModel back to the cards window. onBack either closes the picker or
 * leaves the screen the same way. Every view lookup goes through requireView(), so each callback,
 * including delayed ones, needs the fragment's view to still exist when it runs.
 */
package city.time.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import city.time.R
import city.time.TimeZoneStickyListAdapter
import city.time.model.City
import city.time.util.delay
import city.time.util.getDimen
import city.time.util.observe
import city.time.util.setOnChangeListener
import city.time.util.setV
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.SettingViewModel

import java.util.UUID

import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class NewCityFragment : Fragment() {

    /**
     * Settings supplies the colour schema, the active-window model picks which screen is shown,
     * and the cards model receives the new city.
     */
    private val settingViewModel: SettingViewModel by viewModel(SettingViewModel::class.java)
    private val activeWindowViewModel: ActiveWindowViewModel by viewModel(ActiveWindowViewModel::class.java)
    private val cardsViewModel: CardsViewModel by viewModel(CardsViewModel::class.java)

    /**
     * Read lazily on first use, which is recomputeWindowPadding inside onActivityCreated, after
     * the fragment is attached.
     */
    private val settingsMaxWidth by lazy { getDimen(R.dimen.settings_max_width) }

    /**
     * Form state read by saveValidated: the two names are trimmed text and timeZoneId is the
     * adapter item last picked, or empty while none is chosen.
     */
    private var cityName = ""
    private var countryName = ""
    private var timeZoneId = ""

    /**
     * Throws if called before onCreateView or after onDestroyView; the delayed blocks below call
     * it when they run, not when they are scheduled.
     */
    private fun requireView() = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_city, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        recomputeWindowPadding()

        // Fields and views are cleared together so the empty form matches the hidden save button.
        cityName = ""
        countryName = ""
        timeZoneId = ""

        val timeZoneText = requireView().findViewById<TextView>(R.id.textViewTimeZone)
        timeZoneText.text = ""
        requireView().findViewById<EditText>(R.id.editTextCityName).setText("")
        requireView().findViewById<EditText>(R.id.editTextCountryName).setText("")

        val button = requireView().findViewById<FloatingActionButton>(R.id.saveButton)
        // Starts INVISIBLE; from here on refreshSaveButton toggles it with show() and hide().
        button.visibility = View.INVISIBLE

        delay(500) {
            if (requireView().findViewById<EditText>(R.id.editTextCityName) != null) {
                showKeyboard(requireView().findViewById<EditText>(R.id.editTextCityName))
            }
        }

        // The picker list stays GONE until showTimeZonePicker makes it visible.
        val stickyList = requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones)
        stickyList.visibility = View.GONE
        val adapter = TimeZoneStickyListAdapter(context!!)
        requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).adapter = adapter
        // Choosing a row clears focus from both name fields, stores that row's zone id, re-checks
        // the save button and closes the picker.
        requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                requireView().findViewById<EditText>(R.id.editTextCityName).clearFocus()
                requireView().findViewById<EditText>(R.id.editTextCountryName).clearFocus()
                timeZoneId = adapter.getItem(position)
                val timeZoneText = requireView().findViewById<TextView>(R.id.textViewTimeZone)
                timeZoneText.text = timeZoneId
                refreshSaveButton()
                removeTimeZonePicker()
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutCityName).setOnClickListener {
            showKeyboard(requireView().findViewById<EditText>(R.id.editTextCityName))
        }

        requireView().findViewById<ConstraintLayout>(R.id.layoutCountryName).setOnClickListener {
            showKeyboard(requireView().findViewById<EditText>(R.id.editTextCountryName))
        }

        // Tapping the zone row drops any earlier choice before opening the picker, so the save
        // button hides until a new zone is picked. Closing the picker with back leaves the zone
        // empty.
        requireView().findViewById<ConstraintLayout>(R.id.layoutTimeZone).setOnClickListener {
            hideKeyboard()
            timeZoneId = ""
            val timeZoneText = requireView().findViewById<TextView>(R.id.textViewTimeZone)
            timeZoneText.text = ""
            refreshSaveButton()
            showTimeZonePicker()
        }

        val cityNameText = requireView().findViewById<EditText>(R.id.editTextCityName)
        // Trimming makes whitespace-only input count as empty; for example "  " becomes "" and
        // keeps the button hidden.
        cityNameText.setOnChangeListener {
            cityName = it.trim()
            refreshSaveButton()
        }

        val countryNameText = requireView().findViewById<EditText>(R.id.editTextCountryName)
        countryNameText.setOnChangeListener {
            countryName = it.trim()
            refreshSaveButton()
        }

        requireView().findViewById<ImageView>(R.id.backArrow).setOnClickListener { onBack() }

        requireView().findViewById<FloatingActionButton>(R.id.saveButton).setOnClickListener {
            // The tap is ignored unless all three fields pass, which matches the button being
            // shown.
            if (saveValidated()) {
                // One tap saves: the button takes no further taps while the screen closes.
                it.isEnabled = false
                val cards = cardsViewModel
                // The city is added 700 ms after the tap, while the window switches back after 200
                // ms, so the cards screen is already active when the city arrives.
                delay(700) {
                    cards.addCity(City(UUID.randomUUID().toString(), cityName, countryName, timeZoneId))
                }
                hideKeyboard()
                delay(200) {
                    activeWindowViewModel.window.setV(ActiveWindowViewModel.Window.CARDS)
                }
            }
        }

        // Each schema the observer receives recolours the toolbar, both backgrounds, the back
        // arrow, all titles and inputs, and the save button.
        observe(settingViewModel.colorSchema) {
            requireView().findViewById<Toolbar>(R.id.actionBar).setBackgroundColor(it.actionBar)
            requireView().findViewById<CoordinatorLayout>(R.id.layoutNewCityFull).setBackgroundColor(it.card)
            requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).setBackgroundColor(it.card)
            requireView().findViewById<ImageView>(R.id.backArrow).setImageTintList(ColorStateList.valueOf(it.textSecondary))
            requireView().findViewById<TextView>(R.id.textViewNewCityTitle).setTextColor(it.textSecondary)
            requireView().findViewById<TextView>(R.id.textViewChooseTimeZone).setTextColor(it.textSecondary)
            requireView().findViewById<TextView>(R.id.textViewCityNameTitle).setTextColor(it.textSecondary)
            requireView().findViewById<TextView>(R.id.textViewCountryNameTitle).setTextColor(it.textSecondary)
            requireView().findViewById<EditText>(R.id.editTextCityName).setTextColor(it.accent)
            requireView().findViewById<EditText>(R.id.editTextCountryName).setTextColor(it.accent)
            requireView().findViewById<TextView>(R.id.textViewTimeZone).setTextColor(it.accent)
            requireView().findViewById<FloatingActionButton>(R.id.saveButton).backgroundTintList = ColorStateList.valueOf(it.accent)
            requireView().findViewById<FloatingActionButton>(R.id.saveButton).imageTintList = ColorStateList.valueOf(it.playButtonArrow)
        }
    }

    /**
     * isNotBlank also rejects whitespace, but the names are already trimmed, so in practice it
     * means non-empty.
     */
    private fun saveValidated(): Boolean {
        return cityName.isNotBlank() && countryName.isNotBlank() && timeZoneId.isNotBlank()
    }

    /**
     * Called after every edit and zone change, so the button always reflects the current field
     * values.
     */
    private fun refreshSaveButton() {
        if (saveValidated()) {
            requireView().findViewById<FloatingActionButton>(R.id.saveButton).show()
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.saveButton).hide()
        }
    }

    private fun recomputeWindowPadding() {
        activity?.windowManager?.defaultDisplay?.let { display ->
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            // Math.round on a double returns Long, hence the 0L floor and toInt().
            val screenWidth = metrics.widthPixels
            // Spare width beyond the max content width is split 10% left, 90% right
            val horizontalPaddingStart = Math.max(Math.round((screenWidth - settingsMaxWidth) * 0.1), 0L).toInt()
            val horizontalPaddingEnd = Math.max(Math.round((screenWidth - settingsMaxWidth) * 0.9), 0L).toInt()
            requireView().findViewById<ConstraintLayout>(R.id.layoutNewCity)
                    .setPadding(horizontalPaddingStart, 0, horizontalPaddingEnd, 0)
        }
    }

    private fun showTimeZonePicker() {
        // The list scrolls back to its first row each time it opens, and the title switches to the
        // time-zone prompt until removeTimeZonePicker restores it.
        requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).setSelection(0)
        requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNewCityTitle).text = resources.getText(R.string.new_city_time_zone)
    }

    private fun removeTimeZonePicker() {
        requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewNewCityTitle).text = resources.getText(R.string.new_city_title)
    }

    /**
     * Back first closes an open picker and stays on the form. Only when the picker is hidden does
     * it close the keyboard and switch to the cards window 300 ms later.
     */
    fun onBack() {
        if (requireView().findViewById<StickyListHeadersListView>(R.id.stickyListTimeZones).visibility == View.VISIBLE) {
            removeTimeZonePicker()
        } else {
            hideKeyboard()
            delay(300) {
                activeWindowViewModel.window.setV(ActiveWindowViewModel.Window.CARDS)
            }
        }
    }

    private fun showKeyboard(view: View) {
        // Focus comes first so the field shown with the keyboard is the one that receives input.
        view.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The keyboard is hidden only when one of the two name fields has focus, using that field's
     * window token. With neither focused, nothing happens.
     */
    private fun hideKeyboard() {
        val view = when {
            requireView().findViewById<EditText>(R.id.editTextCityName).hasFocus() -> requireView().findViewById<EditText>(R.id.editTextCityName)
            requireView().findViewById<EditText>(R.id.editTextCountryName).hasFocus() -> requireView().findViewById<EditText>(R.id.editTextCountryName)
            else -> null
        }
        if (view != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
