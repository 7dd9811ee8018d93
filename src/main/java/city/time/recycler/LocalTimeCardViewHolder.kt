/*
 * Binds one local-time card: a slider whose progress is the minute of the day, plus hour, minute,
 * am/pm and date text, all kept in step with instants shared through CardsViewModel and settings
 * in SettingViewModel. Dragging the slider rewrites the shared instant and, when rounding is on
 * and the clock is not live, a rounded copy of it. The instant drives the slider position and the
 * rounded instant drives the text. Releasing the slider snaps the instant to the rounded value
 * with an animated slider move, and the dots blink while live mode is on.
 */
package city.time.recycler

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import city.time.R
import city.time.model.ColorSchema
import city.time.model.LocalTimeCard
import city.time.util.SeekBarProgressChangeListener
import city.time.util.getV
import city.time.util.interpolator
import city.time.util.observe
import city.time.util.setV
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.SettingViewModel
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Instant

class LocalTimeCardViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    /* VIEW */
    private val localTimeTextView = itemView.findViewById<TextView>(R.id.localTimeTextView)

    private val timeHhTextView = itemView.findViewById<TextView>(R.id.timeHhTextView)
    private val timeMmTextView = itemView.findViewById<TextView>(R.id.timeMmTextView)
    private val timeAmPmTextView = itemView.findViewById<TextView>(R.id.timeAmPmTextView)
    private val timeDotsTextView = itemView.findViewById<TextView>(R.id.timeDotsTextView)

    private val dateTextView = itemView.findViewById<TextView>(R.id.dateTextView)

    private val seekBar = itemView.findViewById<SeekBar>(R.id.seekBar)

    /* MODEL */
    private val cardsViewModel: CardsViewModel by viewModel()
    private val settingViewModel: SettingViewModel by viewModel()

    /**
     * Fades the separator dots between 0.1 and full alpha every 500 ms, reversing forever; the
     * live observer below starts and ends it.
     */
    private val dotsAnimation: ObjectAnimator

    /* COLOR */
    private val colorSchema: ColorSchema get() = settingViewModel.colorSchema.v

    /**
     * Setting the card refreshes the slider and text from the current shared instants, so a
     * recycled holder shows the current values at once instead of stale ones.
     */
    var localTimeCard: LocalTimeCard? = null
        set(value) {
            field = value
            updateBar(cardsViewModel.instant.v)
            updateDateTime(cardsViewModel.roundedInstant.v)
        }

    init {
        /////////////////////////////////////////////////////////////////////////////////////////////////
        // ANIM
        dotsAnimation = ObjectAnimator.ofFloat(timeDotsTextView, "alpha", 0.1F, 1F)
                .duration(500).apply {
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                }

        ////////////////////////////////////////
        // INIT

        colorSchema.let { colorSchema ->
            localTimeTextView.setTextColor(colorSchema.accent)
            timeHhTextView.setTextColor(colorSchema.accent)
            timeMmTextView.setTextColor(colorSchema.accent)
            timeDotsTextView.setTextColor(colorSchema.accent)
            timeAmPmTextView.setTextColor(colorSchema.accent)
            dateTextView.setTextColor(colorSchema.accent)

            seekBar.progressTintList = ColorStateList.valueOf(colorSchema.disabled)
            seekBar.thumbTintList = ColorStateList.valueOf(colorSchema.accent)
        }

        ////////////////////////////////////////
        // LISTENER

        seekBar.setOnSeekBarChangeListener(object : SeekBarProgressChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress changes made by updateBar also arrive here, and only touches may change
                // the model. Animation is switched off before shifting so the slider follows the
                // finger directly, and live is cleared before rounding because
                // computeInstantRounded does not round while live.
                if (fromUser) {
                    cardsViewModel.sliderTouched.v = true
                    cardsViewModel.seekBarAnimation.v = false
                    shiftInstant(progress)
                    cardsViewModel.live.v = false
                    computeInstantRounded()
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                cardsViewModel.sliderTouched.v = false
                // On release, with rounding enabled, the instant snaps to the rounded minute
                // computed during the drag.
                if (settingViewModel.sliderRound.v) {
                    roundInstant()
                }
            }
        })

        ///////////////////////////////////////
        // OBSERVER

        observe(cardsViewModel.instant) { updateBar(it) }
        observe(cardsViewModel.roundedInstant) { updateDateTime(it) }

        observe(settingViewModel.sliderStep) { sliderStepValue ->
            if (localTimeCard != null) {
                // Re-rounds with the new step only for a bound card that is not live; in live mode
                // the instant is left as it is.
                if (!cardsViewModel.live.v &&
                        settingViewModel.sliderRound.v) {
                    computeInstantRounded()
                    roundInstant()
                }
            }
        }

        observe(settingViewModel.timeFormat) { timeFormatValue ->
            updateDateTime(cardsViewModel.roundedInstant.v)
        }

        observe(cardsViewModel.live) { liveValue ->
            if (liveValue)
                dotsAnimation.start()
            else
                dotsAnimation.end()
        }

        observe(settingViewModel.colorSchema) { colorSchema ->
            localTimeTextView.setTextColor(colorSchema.accent)
            timeHhTextView.setTextColor(colorSchema.accent)
            timeMmTextView.setTextColor(colorSchema.accent)
            timeDotsTextView.setTextColor(colorSchema.accent)
            dateTextView.setTextColor(colorSchema.accent)
            timeAmPmTextView.setTextColor(colorSchema.accent)

            seekBar.progressTintList = ColorStateList.valueOf(colorSchema.disabled)
            seekBar.setThumbTintList(ColorStateList.valueOf(colorSchema.accent))
        }
    }

    /**
     * Sets the duration and returns the same animator, so it can be chained with other calls.
     */
    private fun ObjectAnimator.duration(duration: Long): ObjectAnimator = this.apply {
        this.duration = duration
    }

    /**
     * Keeps the date in the default time zone and replaces only the minute of the day with the
     * slider progress; for 10:30 (minute 630) and progress 700 the shift is +70 minutes, giving
     * 11:40.
     */
    private fun shiftInstant(minutesOfDay: Int) {
        val instant: Instant = cardsViewModel.instant.v
        val instantDateTime: DateTime = instant.toDateTime(DateTimeZone.getDefault())
        cardsViewModel.instant.v = instantDateTime.plusMinutes(minutesOfDay - instantDateTime.minuteOfDay).toInstant()
    }

    /**
     * Floors the minute of the hour to a multiple of the slider step, e.g. step 15 at 10:37 gives
     * 37/15*15 = 30, so 10:30. When rounding is off or the clock is live, the rounded instant is
     * just the instant.
     */
    private fun computeInstantRounded() {
        val instant: Instant = cardsViewModel.instant.v
        if (settingViewModel.sliderRound.v && !cardsViewModel.live.v) {
            val divider = settingViewModel.sliderStep.v.minutes

            // compute rounded instants
            val instantDateTime: DateTime = instant.toDateTime(DateTimeZone.getDefault())

            val roundMinuteOfHour = (instantDateTime.minuteOfHour / divider) * divider
            cardsViewModel.roundedInstant.v = instantDateTime.minusMinutes(instantDateTime.minuteOfHour - roundMinuteOfHour).toInstant()
        } else {
            cardsViewModel.roundedInstant.v = instant
        }
    }

    /**
     * Shows the instant in the default time zone. 12-hour mode maps hour 0 to 12 and hour 13 to
     * 01, and hours below 12 are am. Joda months run 1 to 12, hence the minus one when indexing
     * the month names array.
     */
    private fun updateDateTime(instant: Instant) {
        val months = itemView.resources.getStringArray(R.array.months)
        val instantDateTime = instant.toDateTime(DateTimeZone.getDefault())

        val timeFormatValue = settingViewModel.timeFormat.v
        if (timeFormatValue == SettingViewModel.TimeFormat.HR_24) {
            timeHhTextView.text = twoDigits(instantDateTime.hourOfDay)
            timeMmTextView.text = twoDigits(instantDateTime.minuteOfHour)
            timeAmPmTextView.visibility = View.GONE
        } else {
            // 12 hours format
            var hTw = instantDateTime.hourOfDay % 12
            hTw = if (hTw == 0) 12 else hTw
            timeHhTextView.text = twoDigits(hTw)
            timeMmTextView.text = twoDigits(instantDateTime.minuteOfHour)
            val amPm = if (instantDateTime.hourOfDay < 12) "am" else "pm"
            timeAmPmTextView.text = amPm
            timeAmPmTextView.visibility = View.VISIBLE
        }
        dateTextView.text = itemView.resources.getString(R.string.date,
                instantDateTime.dayOfMonth.toString(), months[instantDateTime.monthOfYear - 1])
    }

    /**
     * Progress equals the minute of the day, 0 to 1439. When animating, the duration grows with
     * distance: 100 + 200*diff/1440 ms with integer division, so a jump of 720 minutes takes 200
     * ms.
     */
    private fun updateBar(instant: Instant) {
        val instantDateTime = instant.toDateTime(DateTimeZone.getDefault())
        if (cardsViewModel.seekBarAnimation.v) {
            val diff = Math.abs(seekBar.progress - instantDateTime.minuteOfDay)
            ObjectAnimator.ofInt(seekBar, "progress", seekBar.progress, instantDateTime.minuteOfDay)
                    .duration((100 + (200 * diff / 1440)).toLong()).interpolator(cardsViewModel.decelerateInterpolator).start()
        } else {
            seekBar.progress = instantDateTime.minuteOfDay
        }
    }

    /**
     * Animation is on only around the instant write, so slider updates caused by this snap animate
     * while drag-driven updates stay immediate.
     */
    private fun roundInstant() {
        cardsViewModel.seekBarAnimation.v = true
        cardsViewModel.instant.v = cardsViewModel.roundedInstant.v
        cardsViewModel.seekBarAnimation.v = false
    }

    /**
     * Zero-pads single digits, e.g. 7 becomes 07.
     */
    private fun twoDigits(value: Int) = if (value < 10) "0$value" else value.toString()
}
