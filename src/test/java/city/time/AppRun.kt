package city.time

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import city.time.viewmodel.ActiveWindowViewModel
import org.joda.time.DateTimeZone
import org.joda.time.Instant
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts MainActivity as the launcher does and lets time pass on its main looper.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started[it.get()] = it }.get().also { idle() }

private val started = mutableMapOf<MainActivity, ActivityController<MainActivity>>()

/** Ends the activity as the system does when the user leaves the app. */
fun MainActivity.close() {
    started.remove(this)!!.pause().stop().destroy()
    idle()
}

/** The screen turns or changes size while the app runs. */
fun MainActivity.reconfigure(qualifiers: String) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    started[this]!!.configurationChange()
    idle(500)
}

fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

inline fun <reified T : ViewModel> MainActivity.model(): T = ViewModelProviders.of(this).get(T::class.java)

/** The screen the app shows. */
fun MainActivity.window() = model<ActiveWindowViewModel>().window

fun MainActivity.recycler(): RecyclerView = findViewById(R.id.recyclerView)

/** The card views in adapter order. */
fun MainActivity.cardViews(): List<View> = recycler().let { r ->
    (0 until r.adapter.itemCount).map { r.findViewHolderForAdapterPosition(it)!!.itemView }
}

fun MainActivity.cityCard(name: String) = cardViews().first { it.findViewById<View>(R.id.cityNameTextView)?.let { (it as TextView).text == name } ?: false }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun View.click(id: Int) = findViewById<View>(id).performClick()

/** A touch at (x, y) of this view, as the user's finger gives it. */
fun View.touch(action: Int, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
}

/** A tap at the given share of the view's width, as on a seek bar's track. */
fun View.tapAt(share: Float) {
    val x = paddingLeft + share * (width - paddingLeft - paddingRight)
    touch(MotionEvent.ACTION_DOWN, x, height / 2f)
    touch(MotionEvent.ACTION_UP, x, height / 2f)
}

fun assertShows(card: View, instant: Instant, zoneId: String) {
    val time = instant.toDateTime(DateTimeZone.forID(zoneId))
    assertEquals("%02d:%02d %d".format(time.hourOfDay, time.minuteOfHour, time.dayOfMonth),
            "${card.text(R.id.timeHhTextView)}:${card.text(R.id.timeMmTextView)} ${card.text(R.id.dateTextView).substringBefore(' ')}")
}
