package city.time

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts MainActivity as the launcher does and lets time pass on its main looper.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

fun MainActivity.recycler(): RecyclerView = findViewById(R.id.recyclerView)

/** The card views in adapter order. */
fun MainActivity.cardViews(): List<View> = recycler().let { r ->
    (0 until r.adapter.itemCount).map { r.findViewHolderForAdapterPosition(it)!!.itemView }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
