/*
 * Holds the settings screen's state as LiveData fields and derives the active ColorSchema from
 * them. Construction copies each stored preference from Prefs into its field, then computes
 * colorSchema. updateSchema chooses the night or day variant from the night-mode toggle, the mode
 * and, for AUTO, the local hour. It recomputes only when called, so callers must invoke it again
 * after changing those fields.
 */
package city.time.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import city.time.app.Prefs
import city.time.model.ColorSchema
import city.time.model.ColorSchemaSet
import city.time.util.getV
import city.time.util.setV

import org.joda.time.Instant

class SettingViewModel: ViewModel() {
    enum class SliderStep(val minutes: Int) {
        MIN_1(1),
        MIN_10(10),
        MIN_30(30),
        HR_1(60);

        companion object {
            fun byValue(value: Int?): SliderStep {
                // A null or unmatched minute count falls back to MIN_10, so 15 yields MIN_10.
                return SliderStep.values().firstOrNull { it.minutes == value } ?: SliderStep.MIN_10
            }
        }
    }
    enum class TimeFormat() {
        HR_24,
        HR_12
    }

    val sliderRound = MutableLiveData<Boolean>()
    val sliderStep = MutableLiveData<SliderStep>()
    val timeFormat = MutableLiveData<TimeFormat>()
    val useNightMode = MutableLiveData<Boolean>()
    val nightMode = MutableLiveData<ColorSchema.NightMode>()
    val colorSchemaName = MutableLiveData<ColorSchema.Name>()

    val colorSchema = MutableLiveData<ColorSchema>()

    init {
        sliderRound.setV(Prefs.sliderRound)
        sliderStep.setV(Prefs.sliderStep)
        timeFormat.setV(Prefs.timeFormat)
        useNightMode.setV(Prefs.useNightMode)
        nightMode.setV(Prefs.nightMode)
        colorSchemaName.setV(Prefs.colorSchemaName)

        // This must come after the fields are set, because updateSchema reads them.
        updateSchema()
    }

    fun updateSchema() {
        val night = if (useNightMode.getV()) {
            when (nightMode.getV()) {
                ColorSchema.NightMode.ON -> true
                ColorSchema.NightMode.AUTO -> isNightTime()
                else -> false
            }
        } else false

        colorSchema.setV(ColorSchemaSet.getSchema(colorSchemaName.getV(), night))
    }

    private fun isNightTime(): Boolean {
        val dateTime = Instant.now().toDateTime()
        val hour = dateTime.hourOfDay

        // This uses the default time zone, so hours 0–6 and 19–23 count as night: 18:59 is day and
        // 19:00 is night.
        return hour < 7 || hour > 18
    }
}
