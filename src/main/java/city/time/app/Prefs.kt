/*
 * Keeps the app's settings, saved city cards and billing state in one private SharedPreferences
 * file, each property reading or writing its own key on every access. Enum settings are stored as
 * ints and city cards as a JSON string, so the getters rebuild the values from those forms.
 * installedTime stores itself on its first read, and the offer reminder time defaults to it, so
 * the billing properties all hang off that first read.
 */
package city.time.app

import android.content.Context
import android.content.SharedPreferences
import city.time.model.City
import city.time.model.CityCard
import city.time.model.ColorSchema
import city.time.model.Language
import city.time.viewmodel.SettingViewModel.SliderStep
import city.time.viewmodel.SettingViewModel.TimeFormat
import org.joda.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object Prefs {

    /**
     * Looked up again on each access through App.context, which App.onCreate sets; reading any
     * property before then throws because that lateinit field is still unset.
     */
    private val prefs: SharedPreferences
        get() = App.context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * apply() makes the change visible to the next read at once and writes the file in the
     * background, so a getter called right after a setter sees the new value.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    var sliderRound: Boolean
        get() = prefs.getBoolean("sliderRound", false)
        set(value) = edit { putBoolean("sliderRound", value) }

    /**
     * Stored as the step's minute count, not its ordinal, and turned back into a step by
     * SliderStep.byValue.
     */
    var sliderStep: SliderStep
        get() = SliderStep.byValue(prefs.getInt("sliderStep", 0))
        set(value) = edit { putInt("sliderStep", value.minutes) }

    /**
     * Stored as the ordinal; an index outside the enum falls back to HR_24, while the default 0
     * gives the first constant.
     */
    var timeFormat: TimeFormat
        get() = TimeFormat.values().getOrElse(prefs.getInt("timeFormat", 0)) { TimeFormat.HR_24 }
        set(value) = edit { putInt("timeFormat", value.ordinal) }

    var useNightMode: Boolean
        get() = prefs.getBoolean("useNightMode", false)
        set(value) = edit { putBoolean("useNightMode", value) }

    /**
     * Stored as an ordinal, so reordering NightMode's constants would change what saved values
     * mean; the default -1 is handed to byIndex as it is.
     */
    var nightMode: ColorSchema.NightMode
        get() = ColorSchema.NightMode.byIndex(prefs.getInt("nightMode", -1))
        set(value) = edit { putInt("nightMode", value.ordinal) }

    var colorSchemaName: ColorSchema.Name
        get() = ColorSchema.Name.byIndex(prefs.getInt("colorSchemaName", -1))
        set(value) = edit { putInt("colorSchemaName", value.ordinal) }

    /**
     * The language of the last start; empty before the first one.
     */
    var langOnStart: String
        get() = prefs.getString("langOnStart", "")
        set(value) = edit { putString("langOnStart", value) }

    /**
     * App.lang returns either a code that matches a Language name ignoring case or "en", so the
     * upper-cased code names a constant that valueOf can find.
     */
    val language: Language
        get() = Language.valueOf(App.lang().toUpperCase())

    /**
     * City cards with their labels, in order.
     */
    var savedCityCards: List<CityCard>
        get() {
            // With nothing saved, the default "[]" gives an empty list; every object must carry
            // all five keys, or getString throws.
            val array = JSONArray(prefs.getString("savedCityCards", "[]"))
            return (0 until array.length()).map { array.getJSONObject(it) }.map {
                CityCard(City(it.getString("id"), it.getString("city"), it.getString("country"), it.getString("zone")),
                        it.getString("label"))
            }
        }
        set(value) = edit {
            // Writes the same five keys the getter reads, in list order, replacing the whole array
            // each time.
            putString("savedCityCards", JSONArray(value.map {
                JSONObject().put("id", it.city.id).put("city", it.city.cityName).put("country", it.city.countryName)
                        .put("zone", it.city.timeZoneId).put("label", it.label)
            }).toString())
        }

    /**
     * The first start, kept from then on.
     */
    var installedTime: Instant
        get() {
            // The first read stores now through the setter; because apply() updates memory at
            // once, getLong then returns that stored value and not the 0 default.
            if (!prefs.contains("installedTime")) installedTime = Instant.now()
            return Instant(prefs.getLong("installedTime", 0))
        }
        set(value) = edit { putLong("installedTime", value.millis) }

    var boughtForever: Boolean
        get() = prefs.getBoolean("boughtForever", false)
        set(value) = edit { putBoolean("boughtForever", value) }

    /**
     * BillingTest sets the install eight days back to be past these free days.
     */
    const val freeDaysTotal = 7

    /**
     * No promotion is running: the promo stage ended with the install.
     */
    val promoStageEnd: Instant
        get() = installedTime

    /**
     * The last time the offer showed on the ads card; the install time until it has shown.
     */
    var offerLastRemindingTime: Instant?
        get() = Instant(prefs.getLong("offerLastRemindingTime", installedTime.millis))
        set(value) = edit { value?.let { putLong("offerLastRemindingTime", it.millis) } }

    /**
     * Set when the user closes the offer on the ads card; BillingTest expects no offer after that,
     * even when a reminder is due.
     */
    var offerRemindingTurnOff: Boolean
        get() = prefs.getBoolean("offerRemindingTurnOff", false)
        set(value) = edit { putBoolean("offerRemindingTurnOff", value) }

    /**
     * Once this many days have passed since offerLastRemindingTime, the offer is due again:
     * BillingTest moves that time four days back and expects the offer to show.
     */
    const val offerRemindingFrequencyDays = 3
}
