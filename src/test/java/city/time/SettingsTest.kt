package city.time

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import city.time.app.App
import city.time.app.Prefs
import city.time.model.ColorSchema
import city.time.model.ColorSchemaSet
import city.time.viewmodel.ActiveWindowViewModel.Window
import city.time.viewmodel.SettingViewModel
import city.time.viewmodel.SettingViewModel.SliderStep
import city.time.viewmodel.SettingViewModel.TimeFormat
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class SettingsTest {

    private fun openSettings() = launch().apply {
        findViewById<View>(R.id.menuButton).performClick()
        idle(1000)
    }

    private fun MainActivity.choose(row: Int, radio: Int) {
        findViewById<View>(row).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<View>(radio).performClick()
        idle(1000)
    }

    private fun MainActivity.schema() = model<SettingViewModel>().colorSchema.value!!

    @Test
    fun settingsApplyAtOnceToSettingsAndCards() {
        val activity = openSettings()
        assertEquals(Window.SETTINGS, activity.window().value)
        activity.choose(R.id.layoutSliderStep, R.id.radioButton30min)
        assertEquals("30 min", activity.findViewById<TextView>(R.id.textViewSliderStep).text.toString())
        assertTrue(activity.findViewById<Switch>(R.id.switchSliderRound).isChecked)
        assertEquals(SliderStep.MIN_30, Prefs.sliderStep)
        activity.findViewById<View>(R.id.switchSliderRound).performClick()
        idle(500)
        assertFalse(Prefs.sliderRound)

        activity.choose(R.id.layoutTimeFormat, R.id.radioButton12h)
        assertEquals("12 h", activity.findViewById<TextView>(R.id.textViewTimeFormat).text.toString())
        assertEquals(View.VISIBLE, activity.cityCard("London").findViewById<View>(R.id.timeAmPmTextView).visibility)

        activity.choose(R.id.layoutNightMode, R.id.radioButtonNightOn)
        assertTrue(activity.schema().night)
        assertEquals(activity.schema().actionBar, (activity.findViewById<View>(R.id.actionBar).background as ColorDrawable).color)
        activity.findViewById<View>(R.id.switchNightMode).performClick()
        idle(500)
        assertFalse(activity.schema().night)

        activity.findViewById<View>(R.id.layoutColorFacade).performClick()
        val circles = activity.findViewById<ViewGroup>(R.id.colorPickerContainer)
        fun size(i: Int) = circles.getChildAt(i).findViewById<View>(R.id.colorPickerImage).layoutParams.width
        val chosen = activity.resources.getDimensionPixelSize(R.dimen.dimen_color_circle_chosen)
        assertEquals(6, circles.childCount)
        assertEquals(chosen, size(ColorSchema.Name.PURPLE.ordinal))
        circles.getChildAt(ColorSchema.Name.CYAN.ordinal).performClick()
        idle(1000)
        assertEquals(chosen, size(ColorSchema.Name.CYAN.ordinal))
        assertEquals("Cyan", activity.findViewById<TextView>(R.id.textViewColor).text.toString())
        assertEquals(ColorSchemaSet.getSchema(ColorSchema.Name.CYAN, false).accent,
                activity.cardViews()[0].findViewById<TextView>(R.id.timeHhTextView).currentTextColor)

        activity.findViewById<View>(R.id.imageViewBackButton).performClick()
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
    }

    @Test
    fun aboutRateUsAndWebsite() {
        val activity = openSettings()
        activity.findViewById<View>(R.id.buttonAbout).performClick()
        val about = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("About", shadowOf(about).title)
        assertTrue(shadowOf(about).message.startsWith("World clock"))
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(about.isShowing)

        for ((button, address) in listOf(R.id.buttonRateUs to App.googlePlayLink, R.id.buttonWebSite to "https://www.worldclock.example")) {
            activity.findViewById<View>(button).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(address, intent.dataString)
        }
        activity.onBackPressed()
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
    }

    @Test
    fun cardsAndSettingsSurviveARestart() {
        val first = launch()
        first.model<SettingViewModel>().apply {
            sliderStep.value = SliderStep.HR_1
            sliderRound.value = true
            timeFormat.value = TimeFormat.HR_12
            nightMode.value = ColorSchema.NightMode.ON
            useNightMode.value = true
            colorSchemaName.value = ColorSchema.Name.ORANGE
        }
        first.cityCard("San Francisco").click(R.id.labelLayout)
        idle(1000)
        first.cityCard("San Francisco").click(R.id.actionButtonRemove)
        idle(1000)
        first.close()

        val second = launch()
        second.model<SettingViewModel>().apply {
            assertEquals(listOf(SliderStep.HR_1, true, TimeFormat.HR_12, ColorSchema.NightMode.ON, true),
                    listOf(sliderStep.value, sliderRound.value, timeFormat.value, nightMode.value, useNightMode.value))
            assertEquals(ColorSchemaSet.getSchema(ColorSchema.Name.ORANGE, true), colorSchema.value)
        }
        assertEquals(listOf("New York", "Beijing", "London"), second.cardViews().drop(1).map { it.text(R.id.cityNameTextView) })
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    fun wideScreensGetTwoCentredColumnsAndSidePadding() {
        val activity = launch()
        val recycler = activity.recycler()
        val play = activity.findViewById<View>(R.id.playButton).layoutParams as CoordinatorLayout.LayoutParams
        assertEquals(2, (recycler.layoutManager as GridLayoutManager).spanCount)
        assertEquals(100, recycler.paddingLeft)
        assertEquals(Gravity.BOTTOM or Gravity.RIGHT, play.anchorGravity)
        activity.findViewById<View>(R.id.menuButton).performClick()
        idle(1000)
        activity.findViewById<View>(R.id.settingsBackLayout).let { assertEquals(64 to 576, it.paddingLeft to it.paddingRight) }
        for ((window, layout) in listOf(Window.PAYMENT to R.id.paymentBackLayout, Window.NEW_CITY to R.id.layoutNewCity)) {
            activity.window().value = window
            idle(1000)
            activity.findViewById<View>(layout).let { assertEquals(64 to 576, it.paddingLeft to it.paddingRight) }
        }
        activity.window().value = Window.SETTINGS
        idle(1000)

        activity.reconfigure("w360dp-h800dp")
        assertEquals(1, (recycler.layoutManager as GridLayoutManager).spanCount)
        assertEquals(0, recycler.paddingLeft)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, play.anchorGravity)
        activity.findViewById<View>(R.id.settingsBackLayout).let { assertEquals(0 to 0, it.paddingLeft to it.paddingRight) }
        activity.findViewById<View>(R.id.settingsBackLayout).performClick()
        idle(1000)
        assertEquals(Window.CARDS, activity.window().value)
    }

    @Test
    fun nightSchemaOnlyWhenNightModeIsOnOrAutoAtNight() {
        launch()
        val model = SettingViewModel()
        fun nightAt(hour: Int, use: Boolean, mode: ColorSchema.NightMode): Boolean {
            DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 6, 1, hour, 0).millis)
            model.useNightMode.value = use
            model.nightMode.value = mode
            model.updateSchema()
            DateTimeUtils.setCurrentMillisSystem()
            return model.colorSchema.value!!.night
        }
        assertEquals(listOf(false, false, true, true, false, true, true),
                listOf(nightAt(22, false, ColorSchema.NightMode.ON), nightAt(12, false, ColorSchema.NightMode.AUTO),
                        nightAt(12, true, ColorSchema.NightMode.ON), nightAt(19, true, ColorSchema.NightMode.AUTO),
                        nightAt(18, true, ColorSchema.NightMode.AUTO), nightAt(6, true, ColorSchema.NightMode.AUTO),
                        nightAt(3, true, ColorSchema.NightMode.AUTO)))
    }

    @Test
    fun unknownStoredSettingsFallBackToDefaults() {
        App.context.getSharedPreferences("prefs", 0).edit()
                .putInt("sliderStep", 45).putInt("nightMode", 7).putInt("colorSchemaName", 99).apply()
        assertEquals(SliderStep.MIN_10, Prefs.sliderStep)
        assertEquals(ColorSchema.NightMode.AUTO, Prefs.nightMode)
        assertEquals(ColorSchema.Name.PURPLE, Prefs.colorSchemaName)
    }
}
