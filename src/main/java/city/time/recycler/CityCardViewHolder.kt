/*
 * Binds one city card in a RecyclerView list. It shows the city's local time, date and labels, a
 * seek bar over the minutes of the day, and a selected state with actions to remove or relabel the
 * card. State is kept in CardsViewModel (instant, rounded instant, selected city, live flag, drag
 * mode, card list) and SettingViewModel (color schema, time format, slider rounding); the holder
 * writes these from its touch handlers and observes them to redraw. A drag moves the seek bar,
 * which shifts instant through shiftInstant and then roundedInstant through computeInstantRounded;
 * the observers redraw the bar from instant and the text from roundedInstant. Assigning cityCard
 * snaps the view to the current state without animation, while the observers animate later
 * changes.
 */
package city.time.recycler

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import city.time.R
import city.time.model.Card.Elevation
import city.time.model.CityCard
import city.time.util.SeekBarProgressChangeListener
import city.time.util.animateHeight
import city.time.util.cardBackgroundAnim
import city.time.util.cardElevationAnim
import city.time.util.delay
import city.time.util.duration
import city.time.util.getDimen
import city.time.util.getIntValue
import city.time.util.getV
import city.time.util.interpolator
import city.time.util.observe
import city.time.util.observeNullable
import city.time.util.setV
import city.time.util.startAnimation
import city.time.util.textColorAnim
import city.time.util.viewModel
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.SettingViewModel
import org.joda.time.DateTimeZone
import org.joda.time.Instant
import kotlin.math.abs

class CityCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Card height when collapsed and when selected; the setter applies them at once and
     * animateSelection uses them as animation targets.
     */
    private val cardHeight: Float = getDimen(R.dimen.card_height)
    private val cardHeightSelected: Float = getDimen(R.dimen.card_height_selected)
    private val cardAnimationDuration: Long = getIntValue(R.integer.card_animation_duration).toLong()

    /**
     * Both view models come from the viewModel delegate; their values are read with getV and
     * written with setV, or through value for selectedCity.
     */
    private val cardsViewModel: CardsViewModel by viewModel()
    private val settingViewModel: SettingViewModel by viewModel()

    // Fields
    var cityCard: CityCard? = null
        /**
         * Assigning null is ignored and keeps the previous card. Otherwise the view snaps to the
         * current state: a dark background when some other card is selected, the selected or
         * collapsed height, and elevation and bar visibility that follow the selection.
         */
        @SuppressLint("SetTextI18n")
        set(value) {
            if (value != null) {
                field = value

                val colorSchema = getColorSchema()
                val cardSelected = cardsViewModel.selectedCity.value == value.city // cityCard.city == selectedCity
                val cardBackgroundColor = if (notSelectedIfAny()) colorSchema.cardDark else colorSchema.card
                cardView.setCardBackgroundColor(cardBackgroundColor)
                val newHeight = if (cardSelected) cardHeightSelected.toInt() else cardHeight.toInt()
                cardView.layoutParams.height = newHeight

                updateCityLabels(value)
                updateBar(cardsViewModel.instant.getV())
                updateDateTime(cardsViewModel.roundedInstant.getV())
                cardView.cardElevation = if (cardSelected) Elevation.SMALL.value else Elevation.NO.value
                seekBar.alpha = if (cardSelected) 0f else 1f
                fakeSeekBar.alpha = if (cardSelected) 1f else 0f

                // In drag mode every bound card is raised to SMALL elevation whatever its
                // selection, which matches the dragMode observer.
                if (cardsViewModel.dragMode.getV()) {
                    cardView.cardElevation = Elevation.SMALL.value
                }

                // isRunning is checked so that a rebind does not restart a dots animation that is
                // already running in live mode.
                if (cardsViewModel.live.getV() && !dotsAnimation.isRunning) {
                    dotsAnimation.start()
                } else if (!cardsViewModel.live.getV() && dotsAnimation.isRunning) {
                    dotsAnimation.end()
                }

                // A selected card shows the action bar and the static fakeSeekBar. Its real seek
                // bar is hidden and disabled, so a drag cannot shift time on it.
                actionBar.alpha = if (cardSelected) 1f else 0f
                seekBar.alpha = if (!cardSelected) 1f else 0f
                fakeSeekBar.alpha = if (!cardSelected) 0f else 1f
                seekBar.isEnabled = !cardSelected
            }
        }

    // Views
    private val cardView: CardView = itemView.findViewById(R.id.cardView)
    private val labelLayout: ConstraintLayout = itemView.findViewById(R.id.labelLayout)
    private val cityNameTextView: TextView = itemView.findViewById(R.id.cityNameTextView)
    private val countryNameTextView: TextView = itemView.findViewById(R.id.countryNameTextView)
    private val timeHhTextView: TextView = itemView.findViewById(R.id.timeHhTextView)
    private val timeMmTextView: TextView = itemView.findViewById(R.id.timeMmTextView)
    private val timeAmPmTextView: TextView = itemView.findViewById(R.id.timeAmPmTextView)
    private val timeDotsTextView: TextView = itemView.findViewById(R.id.timeDotsTextView)
    private val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)

    private val seekBar: SeekBar = itemView.findViewById(R.id.seekBar)
    private val actionBar: ConstraintLayout = itemView.findViewById(R.id.actionBar)
    private val actionButtonRemove: LinearLayout = itemView.findViewById(R.id.actionButtonRemove)
    private val actionButtonLabel: LinearLayout = itemView.findViewById(R.id.actionButtonLabel)
    private val fakeSeekBar: View = itemView.findViewById(R.id.fakeSeekBar)

    private val imageViewEditTitle: ImageView = itemView.findViewById(R.id.imageViewEditTitle)
    private val textViewEditTitle: TextView = itemView.findViewById(R.id.textViewEditTitle)

    /**
     * Makes the time separator blink by fading its alpha between 0.1 and 1 over 500 ms, reversing
     * without end; the live flag starts and ends it.
     */
    private val dotsAnimation = ObjectAnimator.ofFloat(timeDotsTextView, "alpha", 0.1f, 1f).apply {
        duration = 500
        repeatMode = ObjectAnimator.REVERSE
        repeatCount = ObjectAnimator.INFINITE
    }


    /**
     * Applies the current schema colors before any card is bound, so a new holder matches the
     * theme from its first frame.
     */
    init {
        getColorSchema().let { schema ->
            cardView.setCardBackgroundColor(schema.card)
            timeHhTextView.setTextColor(schema.textMain)
            timeMmTextView.setTextColor(schema.textMain)
            timeDotsTextView.setTextColor(schema.textMain)
            cityNameTextView.setTextColor(schema.textMain)
            timeAmPmTextView.setTextColor(schema.textSecondary)
            countryNameTextView.setTextColor(schema.textSecondary)
            dateTextView.setTextColor(schema.textSecondary)
            seekBar.progressTintList = ColorStateList.valueOf(schema.disabled)
            seekBar.thumbTintList = ColorStateList.valueOf(schema.accent)
            fakeSeekBar.setBackgroundColor(schema.disabled)
            imageViewEditTitle.imageTintList = ColorStateList.valueOf(schema.accent)
            textViewEditTitle.setTextColor(schema.accent)
        }

        seekBar.setOnSeekBarChangeListener(
            object : SeekBarProgressChangeListener() {
                // Only user drags act here, so progress set by updateBar does not loop back into
                // instant. A drag marks the slider touched, turns off bar animation so progress
                // follows the finger, shifts instant, leaves live mode and recomputes the rounded
                // instant.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        cardsViewModel.sliderTouched.setV(true)
                        cardsViewModel.seekBarAnimation.setV(false)
                        shiftInstant(progress)
                        cardsViewModel.live.setV(false)
                        computeInstantRounded()
                    }
                }

                // On release with rounding enabled, the instant snaps to the rounded value and the
                // bar animates there.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    cardsViewModel.sliderTouched.setV(false)
                    if (settingViewModel.sliderRound.getV()) {
                        roundInstant()
                    }
                }
            }
        )

        // Tapping the labels toggles selection: a selected card clears it, otherwise this city
        // becomes selected. The selectedCity observer in each holder then animates its own card.
        labelLayout.setOnClickListener {
            cityCard?.let { card ->
                cardsViewModel.selectedCity.value = if (isSelected()) null else card.city
            }
        }

        // Removes every list entry equal to the bound card and clears the selection, so no card
        // stays expanded after removal.
        actionButtonRemove.setOnClickListener {
            cardsViewModel.cards.setV(cardsViewModel.cards.getV().filterNot { it == cityCard })
            cardsViewModel.selectedCity.value = null
        }

        // Opens the label dialog with the current label filled in and fully selected. OK saves the
        // typed text. The use-city-name button saves an empty label, which updateCityLabels shows
        // as the plain city and country.
        actionButtonLabel.setOnClickListener {
            val inflater = LayoutInflater.from(itemView.context)
            val dialogView: View = inflater.inflate(R.layout.dialog_input, null)
            val userInput: EditText = dialogView.findViewById<EditText>(R.id.inputText)
            val useCityNameButton = dialogView.findViewById<TextView>(R.id.useCityNameButton)

            userInput.setText(cityCard?.label)
            userInput.setSelection(0, cityCard?.label?.length ?: 0)

            val dialog = AlertDialog.Builder(itemView.context)
                .setView(dialogView)
                .setTitle(R.string.dialog_input_label)
                .setPositiveButton(R.string.dialog_input_label_okay
                ) { _, _ -> updateLabel(userInput.text.toString()) }
                .setNegativeButton(R.string.dialog_input_label_cancel) { _, _ -> }
                .create()
            dialog.show()

            useCityNameButton.setOnClickListener {
                updateLabel("")
                dialog.dismiss()
            }

            delay(200) {
                showKeyboard(userInput)
            }
        }



        // observe

        observe(settingViewModel.timeFormat) {
            // A time format change redraws from the rounded instant, the same source the
            // roundedInstant observer uses.
            cityCard?.let { updateDateTime(cardsViewModel.roundedInstant.getV()) }
        }
        // The bar follows the exact instant, while the time text below follows the rounded
        // instant.
        observe(cardsViewModel.instant) { instant ->
            cityCard?.let { updateBar(instant) }
        }
        observe(cardsViewModel.roundedInstant) { instant ->
            cityCard?.let { updateDateTime(instant) }
        }
        observe(cardsViewModel.live) {
            if (it) {
                dotsAnimation.start()
            } else {
                dotsAnimation.end()
            }
        }
        // After the recycling rule below, the bound card animates into or out of the selected
        // look.
        observeNullable(cardsViewModel.selectedCity) { selected ->
            // if we have selected we allow recycling only for other card views
            if (!isRecyclable && cityCard?.city != selected) {
                setIsRecyclable(true)
            } else if (isRecyclable && cityCard?.city == selected) {
                setIsRecyclable(false)
            }

            cityCard?.let {
                animateSelection(it.city == selected)
            }

        }
        // During a drag the dragged card is lifted to LARGE and the others to SMALL. Afterwards
        // only the selected card keeps SMALL and the rest drop to NO. The background stays normal
        // while dragging, when this card is selected or when none is; otherwise it is dark.
        observe(cardsViewModel.dragMode) {
            cityCard?.let { card ->
                val elevation = when {
                    it && cardsViewModel.dragCard.getV() == card -> Elevation.LARGE
                    it -> Elevation.SMALL
                    cardsViewModel.selectedCity.value == card.city -> Elevation.SMALL
                    else -> Elevation.NO
                }
                // TODO use getter
                val cardColor =
                    if (it || isSelected() || !cardsViewModel.hasSelectedCity()) settingViewModel.colorSchema.getV().card
                    else settingViewModel.colorSchema.getV().cardDark
                listOf(
                    (cardView to cardColor).cardBackgroundAnim(),
                    (cardView to elevation.value).cardElevationAnim()
                ).startAnimation(cardAnimationDuration)
            }
        }
        // On a schema change the background and text colors animate together, while the tints are
        // set at once.
        observe(settingViewModel.colorSchema) {
            cityCard?.let { card ->
                val cardBackgroundColor =
                    if (notSelectedIfAny()) it.cardDark
                    else it.card

                listOf(
                    (cardView to cardBackgroundColor).cardBackgroundAnim(),
                    (timeHhTextView to it.textMain).textColorAnim(),
                    (timeMmTextView to it.textMain).textColorAnim(),
                    (timeDotsTextView to it.textMain).textColorAnim(),
                    (cityNameTextView to it.textMain).textColorAnim(),
                    (countryNameTextView to it.textSecondary).textColorAnim(),
                    (dateTextView to it.textSecondary).textColorAnim(),
                    (timeAmPmTextView to it.textSecondary).textColorAnim(),
                    (textViewEditTitle to it.accent).textColorAnim()
                ).startAnimation(cardAnimationDuration)
                seekBar.thumbTintList = ColorStateList.valueOf(it.accent) // TODO animate
                seekBar.progressTintList = ColorStateList.valueOf(it.disabled) // TODO animate
                fakeSeekBar.setBackgroundColor(it.disabled) // TODO animate
                imageViewEditTitle.imageTintList = ColorStateList.valueOf(it.accent) // TODO animate

            }
        }
    }

    // Getters and setters

    private fun getColorSchema() = settingViewModel.colorSchema.getV()
    /**
     * Compares the selected city with the bound card's city, so it is also true when both are
     * null.
     */
    private fun isSelected() = cardsViewModel.selectedCity.value == cityCard?.city
    /**
     * True only when some other card is selected; callers use it to darken this card.
     */
    private fun notSelectedIfAny() = !isSelected() && cardsViewModel.hasSelectedCity()

    /**
     * Rounds down within the hour in the card's city zone, or in the default zone when no card is
     * bound. With a 15 minute step, 10:37 gives 37 / 15 * 15 = 30 and moves back 7 minutes to
     * 10:30. A step that does not divide 60 starts over each hour: with 25, 10:55 gives 10:50.
     * When rounding is off or live mode is on, the exact instant is used.
     */
    private fun computeInstantRounded() {
        val instant = cardsViewModel.instant.getV()
        if (settingViewModel.sliderRound.getV() && !cardsViewModel.live.getV()) {
            val duration = settingViewModel.sliderStep.getV().minutes
            val newInstant = cityCard?.city?.timeIn(instant)
                ?: instant.toDateTime(DateTimeZone.getDefault())
            val minuteOfHour = newInstant.minuteOfHour / duration * duration
            cardsViewModel.roundedInstant.setV(
                newInstant
                    .minusMinutes(newInstant.minuteOfHour - minuteOfHour)
                    .toInstant()
            )
        } else {
            cardsViewModel.roundedInstant.setV(instant)
        }
    }

    /**
     * The animation flag is raised only around this write, so bar updates it causes can animate
     * while updates from dragging stay immediate.
     */
    private fun roundInstant() {
        cardsViewModel.seekBarAnimation.setV(true)
        cardsViewModel.instant.setV(cardsViewModel.roundedInstant.getV())
        cardsViewModel.seekBarAnimation.setV(false)
    }

    // Animations

    // TODO remove (use startAnimation)
    private fun animateSelection(cardSelected: Boolean) {
        // A dark background is used only when another card is selected; a deselect with no
        // selection left brings back the normal color.
        val cardBackgroundColor =
            if (!cardSelected && cardsViewModel.hasSelectedCity()) getColorSchema().cardDark
            else getColorSchema().card
        val cardElevation = if (cardSelected) Elevation.SMALL.value else Elevation.NO.value
        val newHeight = if (cardSelected) cardHeightSelected.toInt() else cardHeight.toInt()

        // The height is animated apart from the property set below but with the same duration.
        cardView.animateHeight(cardView.height, newHeight, cardAnimationDuration)

        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofArgb(cardView, "cardBackgroundColor", cardView.cardBackgroundColor.defaultColor, cardBackgroundColor),
                ObjectAnimator.ofFloat(cardView, "cardElevation", cardView.cardElevation, cardElevation),
                ObjectAnimator.ofFloat(fakeSeekBar, "alpha", fakeSeekBar.alpha, if (cardSelected) 1f else 0f),
                ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.alpha, if (cardSelected) 0f else 1f),
                ObjectAnimator.ofFloat(actionBar, "alpha", actionBar.alpha, if (cardSelected) 1f else 0f)
            )
            duration = cardAnimationDuration
            start()
        }

        // Enabling changes at once, so the bar can be dragged, or stops responding, before the
        // fade ends.
        seekBar.isEnabled = !cardSelected
    }

    // Updates

    private fun shiftInstant(minutesOfDay: Int) {
        // The seek bar progress is passed as a minute of the day in this card's city. Nothing
        // happens if no card is bound.
        cityCard?.let { cityCard ->
            val instant = cardsViewModel.instant.getV()
            cardsViewModel.instant.setV(cityCard.city.shiftInstant(instant, minutesOfDay))
        }
    }

    /**
     * Shows time and date in the card's city. In 12-hour format, hour 0 shows as 12 am, 12 as 12
     * pm and 13 as 01 pm. Joda months run from 1 to 12, so the month name comes from index
     * monthOfYear - 1.
     */
    private fun updateDateTime(instant: Instant) {
        cityCard?.let { cityCard ->
            val months = itemView.resources.getStringArray(R.array.months)
            val time = cityCard.city.timeIn(instant)
            if (settingViewModel.timeFormat.getV() == SettingViewModel.TimeFormat.HR_24) {
                timeHhTextView.text = twoDigits(time.hourOfDay)
                timeMmTextView.text = twoDigits(time.minuteOfHour)
                timeAmPmTextView.visibility = View.GONE
            } else {
                val hh = time.hourOfDay % 12
                timeHhTextView.text = twoDigits(if (hh == 0) 12 else hh)
                timeMmTextView.text = twoDigits(time.minuteOfHour)
                timeAmPmTextView.text = if (time.hourOfDay < 12) "am" else "pm"
                timeAmPmTextView.visibility = View.VISIBLE
            }
            dateTextView.text = itemView.resources.getString(
                R.string.date,
                time.dayOfMonth.toString(),
                months[time.monthOfYear - 1]
            )
        }
    }

    /**
     * Progress is the minute of the day, 0 to 1439, in the card's city. When animated, the
     * duration grows with the distance in integer math: a 720 minute jump gives 100 + 200 * 720 /
     * 1440 = 200 ms, and no jump gives 100 ms.
     */
    private fun updateBar(instant: Instant) {
        cityCard?.let { cityCard ->
            val time = cityCard.city.timeIn(instant)

            val animation = cardsViewModel.seekBarAnimation.getV()
            if (animation) {
                val progressDiff = abs(seekBar.progress - time.minuteOfDay)
                ObjectAnimator
                    .ofInt(seekBar, "progress", seekBar.progress, time.minuteOfDay)
                    .duration((100 + 200 * progressDiff / 1440).toLong())
                    .interpolator(cardsViewModel.decelerateInterpolator)
                    .start()
            } else {
                seekBar.progress = time.minuteOfDay
            }
        }
    }

    /**
     * Needs a bound card. Reassigning cityCard goes through the setter and redraws the view. The
     * list entry with the same city is then replaced by the new copy, and if no entry matches the
     * list is left as it is.
     */
    fun updateLabel(value: String) {
        cityCard = cityCard!!.withLabel(value)
        val indexOfIt = cardsViewModel.cards.getV().indexOfFirst {
            (it as? CityCard)?.city == cityCard?.city
        }
        if (indexOfIt >= 0) {
            cardsViewModel.cards.setV(
                cardsViewModel.cards.getV().toMutableList().also { it[indexOfIt] = cityCard!! }
            )
        }
    }

    /**
     * When a non-blank label exists it becomes the title and the subtitle shows city and country;
     * otherwise the title is the city name.
     */
    private fun updateCityLabels(cityCard: CityCard) {
        if (!cityCard.label.isNullOrBlank()) {
            cityNameTextView.text = cityCard.label
            countryNameTextView.text = cityCard.city.cityName + " / " + cityCard.city.countryName
        } else {
            cityNameTextView.text = cityCard.city.cityName
            countryNameTextView.text = cityCard.city.countryName
        }
    }

    // Utils

    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = itemView.context
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Pads to two digits for the time display, so 7 becomes "07"; values of 10 and up are left as
     * they are.
     */
    private fun twoDigits(value: Int) =
        if (value < 10) "0" + value.toString() else value.toString()

}
