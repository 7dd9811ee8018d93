/*
 * Builds the settings screen, which is colored from the current ColorSchema and wired both ways to
 * three view models. onActivityCreated paints every view once without animation, then registers
 * observers: color schema changes animate card and text colors, and setting values refresh labels,
 * switches and the payment card. Clicks, switches and the radio-button dialogs write back into
 * SettingViewModel or ActiveWindowViewModel, and the observers redraw from those values. The color
 * picker fills in after a short delay with one swatch per schema that shares the current night
 * flag, and each swatch observes the schema to keep its own tint and size.
 */
package city.time.fragment

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton

import city.time.R
import city.time.app.App
import city.time.model.ColorSchema
import city.time.model.ColorSchema.NightMode
import city.time.model.ColorSchemaSet
import city.time.util.startAnimation
import city.time.util.cardBackgroundAnim
import city.time.util.textColorAnim
import city.time.util.delay
import city.time.util.getDimen
import city.time.util.getIntValue
import city.time.util.getV
import city.time.util.observe
import city.time.util.setColor
import city.time.util.setDimen
import city.time.util.setTintColor
import city.time.util.setV
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.PurchaseViewModel
import city.time.viewmodel.SettingViewModel
import city.time.viewmodel.SettingViewModel.SliderStep.HR_1
import city.time.viewmodel.SettingViewModel.SliderStep.MIN_10
import city.time.viewmodel.SettingViewModel.SliderStep.MIN_30
import city.time.viewmodel.SettingViewModel.TimeFormat.HR_12
import city.time.viewmodel.SettingViewModel.TimeFormat.HR_24

import kotlinx.android.synthetic.main.fragment_settings.view.*

class SettingsFragment : Fragment() {

  // Lazy, so the resource is read on first use in onActivityCreated or later, not while the
  // fragment is being constructed.
  private val settingsMaxWidth by lazy { getDimen(R.dimen.settings_max_width) }
  private val dimenColorPicker by lazy { getDimen(R.dimen.dimen_color_picker).toInt() }
  private val dimenColorCircle by lazy { getDimen(R.dimen.dimen_color_circle).toInt() }
  private val dimenColorCircleChosen by lazy { getDimen(R.dimen.dimen_color_circle_chosen).toInt() }
  private val textTimeFormat12hr by lazy { getString(R.string.radio_text_time_format_12h) }
  private val textTimeFormat24hr by lazy { getString(R.string.radio_text_time_format_24h) }
  private val textSliderStep10min by lazy { getString(R.string.radio_text_slider_step_10min) }
  private val textSliderStep30min by lazy { getString(R.string.radio_text_slider_step_30min) }
  private val textSliderStep1hr by lazy { getString(R.string.radio_text_slider_step_1hr) }
  private val textTimeNightModeOn by lazy { getString(R.string.radio_text_night_mode_always) }
  private val textTimeNightModeAuto by lazy { getString(R.string.radio_text_night_mode_auto) }

  private val activeWindowViewModel by viewModel(ActiveWindowViewModel::class.java)
  private val settingViewModel by viewModel(SettingViewModel::class.java)
  private val purchaseViewModel by viewModel(PurchaseViewModel::class.java)
  // Shared by the color animations and the layout transition of layoutColorAll, so both run at the
  // same speed.
  private val cardAnimationDuration by lazy { getIntValue(R.integer.card_animation_duration).toLong() }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_settings, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The view from onCreateView exists by this callback; the !! fails fast if it does not.
    val view = view!!

    view.scrollView.scrollTo(0, 0)
    // First paint uses direct setters so the screen appears in its final colors; only later schema
    // changes go through the animated path below.
    val initColorSchema = colorSchema
    view.cardSettings.setCardBackgroundColor(initColorSchema.card)
    view.cardSettingsPayment.setCardBackgroundColor(initColorSchema.card)
    view.cardSettingsAbout.setCardBackgroundColor(initColorSchema.card)
    view.cardViewSettingsLayout.setCardBackgroundColor(initColorSchema.actionBar)
    view.imageViewBackButton.setImageTintList(ColorStateList.valueOf(initColorSchema.textSecondary))
    view.textViewLogoTime.setTextColor(initColorSchema.textMain)
    view.textViewLogoInCity.setTextColor(initColorSchema.accent)
    view.textView3.setTextColor(initColorSchema.textMain)
    view.textView4.setTextColor(initColorSchema.textMain)
    view.textView5.setTextColor(initColorSchema.textMain)
    // The slider step and night mode labels use the accent color only while their switch is on,
    // and the disabled color otherwise; the same rule is repeated in the schema observer and in
    // the switch observers.
    view.textViewSliderStep.setTextColor(if (settingViewModel.sliderRound.v) initColorSchema.accent else initColorSchema.disabled)
    view.textViewTimeFormat.setTextColor(initColorSchema.accent)
    view.textViewNightMode.setTextColor(if (settingViewModel.useNightMode.v) initColorSchema.accent else initColorSchema.disabled)
    view.labelRateUs.setTextColor(initColorSchema.textMain)
    view.labelAbout.setTextColor(initColorSchema.textMain)
    view.labelWebsite.setTextColor(initColorSchema.textMain)
    view.textViewColorTitle.setTextColor(initColorSchema.textMain)
    view.textViewColor.setTextColor(initColorSchema.accent)
    view.imageViewA.setImageTintList(ColorStateList.valueOf(initColorSchema.accent))
    view.imageViewB.setImageTintList(ColorStateList.valueOf(initColorSchema.accent))
    view.imageViewC.setImageTintList(ColorStateList.valueOf(initColorSchema.accent))
    // D and E are the only icons tinted with the disabled color.
    view.imageViewD.setImageTintList(ColorStateList.valueOf(initColorSchema.disabled))
    view.imageViewE.setImageTintList(ColorStateList.valueOf(initColorSchema.disabled))
    view.imageViewZ.setImageTintList(ColorStateList.valueOf(initColorSchema.accent))
    view.settingPaymentTitleZeroDays.setTextColor(initColorSchema.textMain)

    // build view schema changing
    observe(settingViewModel.colorSchema) {
      // All color transitions are collected and started together, so every card and label fades
      // over the same duration; the switch state is read at the moment the schema changes.
      listOf(
        (view.cardSettings to it.card).cardBackgroundAnim(),
        (view.cardSettingsPayment to it.card).cardBackgroundAnim(),
        (view.cardSettingsAbout to it.card).cardBackgroundAnim(),
        (view.cardViewSettingsLayout to it.actionBar).cardBackgroundAnim(),
        (view.textView3 to it.textMain).textColorAnim(),
        (view.textView4 to it.textMain).textColorAnim(),
        (view.textView5 to it.textMain).textColorAnim(),
        (view.textViewLogoTime to it.textMain).textColorAnim(),
        (view.textViewLogoInCity to it.accent).textColorAnim(),
        (view.labelRateUs to it.textMain).textColorAnim(),
        (view.labelAbout to it.textMain).textColorAnim(),
        (view.labelWebsite to it.textMain).textColorAnim(),
        (view.textViewSliderStep to if (settingViewModel.sliderRound.v) it.accent else it.disabled).textColorAnim(),
        (view.textViewTimeFormat to it.accent).textColorAnim(),
        (view.textViewNightMode to if (settingViewModel.useNightMode.v) it.accent else it.disabled).textColorAnim(),
        (view.settingPaymentTitleZeroDays to it.textMain).textColorAnim(),
        (view.textViewColorTitle to it.textMain).textColorAnim(),
        (view.textViewColor to it.accent).textColorAnim()
      ).startAnimation(cardAnimationDuration)
      // Icon tints, switch colors and the schema name change at once rather than animating.
      view.imageViewBackButton.setImageTintList(ColorStateList.valueOf(it.textSecondary))
      view.imageViewA.setImageTintList(ColorStateList.valueOf(it.accent))
      view.imageViewB.setImageTintList(ColorStateList.valueOf(it.accent))
      view.imageViewC.setImageTintList(ColorStateList.valueOf(it.accent))
      view.imageViewD.setImageTintList(ColorStateList.valueOf(it.disabled))
      view.imageViewE.setImageTintList(ColorStateList.valueOf(it.disabled))
      view.imageViewZ.setImageTintList(ColorStateList.valueOf(it.accent))
      // Switch colors depend on the night flag: the second color is textMain in night schemas and
      // the card color otherwise.
      view.switchNightMode.setColor(it.accent, if (it.night) it.textMain else it.card)
      view.switchSliderRound.setColor(it.accent, if (it.night) it.textMain else it.card)
      view.textViewColor.setText(it.name.text)
    }

    // Padding depends on the current screen width, so it is computed once here and again on
    // configuration changes.
    recomputeWindowPadding()

    // The picker is built only when the color section is visible at this point.
    if (view.layoutColorAll.visibility == View.VISIBLE) {
      if (view.layoutColorPicker.visibility == View.VISIBLE) {
        // The transition is removed while the picker is put back behind the facade, so this reset
        // is instant, then a new transition with the card duration is installed for later toggles.
        view.layoutColorAll.layoutTransition = null
        view.layoutColorFacade.visibility = View.VISIBLE
        view.layoutColorPicker.visibility = View.INVISIBLE
        view.layoutColorAll.layoutTransition = LayoutTransition().apply { setDuration(cardAnimationDuration) }
      }

      // The container reference is captured before the delayed block, which adds to this exact
      // ViewGroup 300 ms later.
      val colorPickerContainerCopy = view.colorPickerContainer
      delay(300) {
        buildColorPickerFullBlock().forEach {
          // Each swatch is inflated with a null parent, so its square size of dimenColorPicker
          // comes only from these layout params.
          colorPickerContainerCopy.addView(it, ViewGroup.LayoutParams(dimenColorPicker, dimenColorPicker))
        }
      }
    }

    // Facade and picker toggle each other: clicking either one hides it and shows the other.
    view.layoutColorFacade.setOnClickListener {
      view.layoutColorFacade.visibility = View.INVISIBLE
      view.layoutColorPicker.visibility = View.VISIBLE
    }
    view.layoutColorPicker.setOnClickListener {
      view.layoutColorFacade.visibility = View.VISIBLE
      view.layoutColorPicker.visibility = View.INVISIBLE
    }

    //LOGIC
    view.settingsBackLayout.setOnClickListener { activeWindowViewModel.window.v = ActiveWindowViewModel.Window.CARDS }
    view.imageViewBackButton.setOnClickListener { activeWindowViewModel.window.v = ActiveWindowViewModel.Window.CARDS }

    // popups
    view.layoutSliderStep.setOnClickListener { showSliderStepDialog() }
    view.layoutTimeFormat.setOnClickListener { showTimeFormatDialog() }
    view.layoutNightMode.setOnClickListener { showNightModeDialog() }

    // payments
    observe(purchaseViewModel.showProducts) {
      // drawPaymentBlock rereads showProducts.v itself instead of using the observed value.
      drawPaymentBlock()
    }
    observe(settingViewModel.timeFormat) {
      view.textViewTimeFormat.text = when (it) {
        HR_12 -> textTimeFormat12hr
        HR_24 -> textTimeFormat24hr
        else -> ""
      }
    }
    observe(settingViewModel.sliderStep) {
      view.textViewSliderStep.text = when (it) {
        MIN_10 -> textSliderStep10min
        MIN_30 -> textSliderStep30min
        HR_1 -> textSliderStep1hr
        else -> ""
      }
    }

    observe(settingViewModel.sliderRound) {
      view.switchSliderRound.setChecked(it)
      // colorSchema is read when this fires, so the label color follows the schema active at that
      // moment.
      view.textViewSliderStep.setTextColor(if (it) colorSchema.accent else colorSchema.disabled)
    }
    observe(settingViewModel.useNightMode) {
      view.switchNightMode.setChecked(it)
      view.textViewNightMode.setTextColor(if (it) colorSchema.accent else colorSchema.disabled)
    }
    observe(settingViewModel.nightMode) {
      view.textViewNightMode.text = when (it) {
        NightMode.ON -> textTimeNightModeOn
        NightMode.AUTO -> textTimeNightModeAuto
        else -> ""
      }
    }

    view.buttonAbout.setOnClickListener { showEULA() }
    view.buttonRateUs.setOnClickListener { goPlayStore() }
    view.buttonWebSite.setOnClickListener { goWebSite() }
    view.switchSliderRound.setOnClickListener {
      // The switch writes its new checked state; turning it off leaves the stored slider step
      // untouched.
      settingViewModel.sliderRound.v = view.switchSliderRound.isChecked
      if(view.switchSliderRound.isChecked) {
        // re-set the current slider step so that it gets stored
        settingViewModel.sliderStep.v = settingViewModel.sliderStep.v
      }
    }
    view.switchNightMode.setOnClickListener {
      // Same pattern as the slider switch: only turning it on re-stores the current night mode.
      settingViewModel.useNightMode.v = view.switchNightMode.isChecked
      if (view.switchNightMode.isChecked) {
        // re-set the current night mode so that it gets stored
        settingViewModel.nightMode.v = settingViewModel.nightMode.v
      }
    }
  }

  // For example, when the current schema is a night one, only the night schemas become swatches;
  // swatches are produced in ColorSchemaSet.schemas order.
  private fun buildColorPickerFullBlock(): List<View> {
    val isNightMode = colorSchema.night
    return ColorSchemaSet.schemas.filter { it.night == isNightMode }.map { schema ->
      buildColorPicker(schema)
    }
  }

  // Inside this method the parameter colorSchema shadows the property of the same name, so every
  // use here refers to the swatch's own schema.
  private fun buildColorPicker(colorSchema: ColorSchema): View {
    val picker = layoutInflater.inflate(context!!.resources.getLayout(R.layout.color_picker), null, false)
    val image = picker.findViewById<ImageView>(R.id.colorPickerImage)
    // Every swatch registers its own observer, so one schema change updates all swatches: the tint
    // is the accent of this swatch's name in the current night variant, and only the swatch whose
    // name matches the active schema gets the larger chosen size.
    observe(settingViewModel.colorSchema) { schema ->
      image.setTintColor(ColorSchemaSet.getSchema(colorSchema.name, schema.night).accent)
      image.setDimen(if (colorSchema.name == schema.name) dimenColorCircleChosen else dimenColorCircle)
    }
    picker.setOnClickListener {
      // A click only sets the schema name; the color changes arrive back through the colorSchema
      // observers.
      settingViewModel.colorSchemaName.v = colorSchema.name
    }
    return picker
  }

  // the space beyond the max settings width is split 10/90 between left and right padding
  private fun recomputeWindowPadding() {
    // Nothing happens when there is no activity or display.
    activity?.windowManager?.defaultDisplay?.let {
      val outMetrics = DisplayMetrics()
      it.getMetrics(outMetrics)
      val width = outMetrics.widthPixels
      val view = view!!
      // For example, a width of 1440 px with settingsMaxWidth 1000 px leaves 440 px, giving left
      // padding 44 and right padding 396; Math.round on a double returns Long, hence the 0L floor,
      // which gives zero padding on screens narrower than the max width.
      val leftPadding = Math.max(Math.round((width - settingsMaxWidth) * 0.1), 0L).toInt()
      val rightPadding = Math.max(Math.round((width - settingsMaxWidth) * 0.9), 0L).toInt()
      view.settingsBackLayout.setPadding(leftPadding, 0, rightPadding, 0)
    }
  }

  // Android calls this only for changes the hosting activity handles itself, such as a new width
  // after rotation, which changes the padding.
  override fun onConfigurationChanged(newConfig: Configuration?) {
    super.onConfigurationChanged(newConfig)
    recomputeWindowPadding()
  }

  private fun drawPaymentBlock() {
    val view = view!!
    // When products are shown, the card and its zero-days title become visible and open the
    // payment window on click; when hidden, only the card is set to GONE and its listener stays in
    // place.
    if (purchaseViewModel.showProducts.v) {
      view.cardSettingsPayment.visibility = View.VISIBLE
      view.settingPaymentTitleZeroDays.visibility = View.VISIBLE
      view.cardSettingsPayment.setOnClickListener { goToPayment() }
    } else {
      view.cardSettingsPayment.visibility = View.GONE
    }
  }

  private fun goToPayment() {
    // Switching windows goes through ActiveWindowViewModel rather than a fragment transaction, the
    // same way the back button returns to CARDS.
    activeWindowViewModel.window.v = ActiveWindowViewModel.Window.PAYMENT
  }

  private fun goPlayStore() {
    // Opens the store page through an ACTION_VIEW intent; the link comes from App.
    startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(App.googlePlayLink) })
  }

  private fun goWebSite() {
    // Opens the website through an ACTION_VIEW intent.
    startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://www.worldclock.example") })
  }

  private fun showEULA() {
    // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices use the single-argument fromHtml.
    val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Html.fromHtml(context?.resources?.getString(R.string.settings_about_text), Html.FROM_HTML_MODE_COMPACT)
    } else {
      Html.fromHtml(context?.resources?.getString(R.string.settings_about_text))
    }
    // Not cancelable, so back presses and outside touches are ignored and only the OK button
    // closes the dialog.
    AlertDialog.Builder(context).setTitle(context?.resources?.getString(R.string.settings_about)).setMessage(message)
      .setCancelable(false)
      .setPositiveButton(context?.resources?.getString(R.string.settings_about_ok)) { dialog, _ -> dialog.dismiss() }
      .create()
      .show()
  }

  private fun showSliderStepDialog() {
    // Inflated without a parent because the AlertDialog owns the content view.
    val root = LayoutInflater.from(context).inflate(R.layout.dialog_slider_step, null)
    val radioButton10min = root.findViewById<RadioButton>(R.id.radioButton10min)
    val radioButton30min = root.findViewById<RadioButton>(R.id.radioButton30min)
    val radioButton1hr = root.findViewById<RadioButton>(R.id.radioButton1hr)
    // The radio button for the current step starts checked; the comparisons are exact, so no
    // button is checked for any other value.
    radioButton10min.isChecked = settingViewModel.sliderStep.v == SettingViewModel.SliderStep.MIN_10
    radioButton30min.isChecked = settingViewModel.sliderStep.v == SettingViewModel.SliderStep.MIN_30
    radioButton1hr.isChecked = settingViewModel.sliderStep.v == SettingViewModel.SliderStep.HR_1
    // The cancel handler is empty because AlertDialog dismisses itself when a button is pressed.
    val dialog =
      AlertDialog.Builder(context).setView(root).setTitle(R.string.text_slider_step).setNegativeButton(R.string.dialog_input_label_cancel) { _, _ ->
      }.create()
    dialog.show()

    // Choosing a step also turns rounding on, so the sliderRound observer checks the switch and
    // colors the label with the accent.
    radioButton10min.setOnClickListener {
      settingViewModel.sliderRound.v = true
      settingViewModel.sliderStep.v = MIN_10
      dialog.dismiss()
    }
    radioButton30min.setOnClickListener {
      settingViewModel.sliderRound.v = true
      settingViewModel.sliderStep.v = MIN_30
      dialog.dismiss()
    }
    radioButton1hr.setOnClickListener {
      settingViewModel.sliderRound.v = true
      settingViewModel.sliderStep.v = HR_1
      dialog.dismiss()
    }
  }

  private fun showTimeFormatDialog() {
    // Same dialog pattern as the slider step, but a choice writes only timeFormat and changes no
    // other flag.
    val root = LayoutInflater.from(context).inflate(R.layout.dialog_time_format, null)
    val radioButton24h = root.findViewById<RadioButton>(R.id.radioButton24h)
    val radioButton12h = root.findViewById<RadioButton>(R.id.radioButton12h)
    radioButton24h.isChecked = settingViewModel.timeFormat.v == HR_24
    radioButton12h.isChecked = settingViewModel.timeFormat.v == HR_12
    val dialog =
      AlertDialog.Builder(context).setView(root).setTitle(R.string.text_time_format).setNegativeButton(R.string.dialog_input_label_cancel) { _, _ ->
      }.create()
    dialog.show()

    // Each choice stores its format and closes the dialog; the timeFormat observer then updates
    // the label.
    radioButton24h.setOnClickListener {
      settingViewModel.timeFormat.v = HR_24
      dialog.dismiss()
    }
    radioButton12h.setOnClickListener {
      settingViewModel.timeFormat.v = HR_12
      dialog.dismiss()
    }
  }

  private fun showNightModeDialog() {
    // Same dialog pattern as the slider step; both choices turn useNightMode on as well.
    val root = LayoutInflater.from(context).inflate(R.layout.dialog_night_mode, null)
    val radioButtonOn = root.findViewById<RadioButton>(R.id.radioButtonNightOn)
    val radioButtonAuto = root.findViewById<RadioButton>(R.id.radioButtonNightAuto)
    radioButtonOn.isChecked = settingViewModel.nightMode.v == NightMode.ON
    radioButtonAuto.isChecked = settingViewModel.nightMode.v == NightMode.AUTO
    val dialog =
      AlertDialog.Builder(context).setView(root).setTitle(R.string.text_night_mode).setNegativeButton(R.string.dialog_input_label_cancel) { _, _ ->
      }.create()
    dialog.show()

    // Setting useNightMode first makes the useNightMode observer check the switch before nightMode
    // updates the label.
    radioButtonOn.setOnClickListener {
      settingViewModel.useNightMode.v = true
      settingViewModel.nightMode.v = NightMode.ON
      dialog.dismiss()
    }
    radioButtonAuto.setOnClickListener {
      settingViewModel.useNightMode.v = true
      settingViewModel.nightMode.v = NightMode.AUTO
      dialog.dismiss()
    }
  }

  // A getter, not a cached field, so every read returns the schema value current at that moment.
  private val colorSchema get() = settingViewModel.colorSchema.v
}
