/*
 * Extension helpers for Android UI code: they lazily fetch ViewModels through the host
 * FragmentActivity, read colours, dimensions and integers from resources, wrap LiveData reads,
 * writes and observation, and chain animator settings. They also format Joda instants, switch
 * tints and time-zone offsets. The ViewModel lookups for fragments, view holders, the adapter and
 * dialogs all cast a context to FragmentActivity and pass it to ViewModelProviders.of. So for a
 * given class they share one instance per activity.
 */
package city.time.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.Dimension
import android.support.annotation.IntegerRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import city.time.recycler.CardsAdapter
import org.joda.time.Instant
import org.joda.time.format.DateTimeFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * LazyThreadSafetyMode.NONE skips synchronisation, so the delegate must be read from one thread
 * only. The provider is not queried until first access, so the property can be declared before the
 * activity is ready.
 */
fun <T: ViewModel> FragmentActivity.viewModel(clazz: Class<T>): Lazy<T> {
	return lazy(LazyThreadSafetyMode.NONE) { ViewModelProviders.of(this).get(clazz) }
}

fun <T: ViewModel> Fragment.viewModel(clazz: Class<T>): Lazy<T> {
	// Fails with a cast exception if the fragment is not attached (null context) or if its context
	// is not a FragmentActivity.
	return lazy(LazyThreadSafetyMode.NONE) { ViewModelProviders.of(this.context as FragmentActivity).get(clazz) }
}

/**
 * Reified shortcuts that forward T's Class to the matching Class-taking overload.
 */
inline fun <reified T: ViewModel> Fragment.viewModel() = viewModel(T::class.java)

inline fun <reified T: ViewModel> RecyclerView.ViewHolder.viewModel() = viewModel(T::class.java)

inline fun <reified T: ViewModel> CardsAdapter.viewModel() = viewModel(T::class.java)

fun <T: ViewModel> RecyclerView.ViewHolder.viewModel(clazz: Class<T>): Lazy<T> {
	return lazy(LazyThreadSafetyMode.NONE) { ViewModelProviders.of(this.itemView.context as FragmentActivity).get(clazz) }
}

fun <T: ViewModel> CardsAdapter.viewModel(clazz: Class<T>): Lazy<T> {
	return lazy(LazyThreadSafetyMode.NONE) { ViewModelProviders.of(this.context as FragmentActivity).get(clazz) }
}

fun <T: ViewModel> AlertDialog.viewModel(clazz: Class<T>): Lazy<T> {
	return lazy(LazyThreadSafetyMode.NONE) { ViewModelProviders.of(this.context as FragmentActivity).get(clazz) }
}

@ColorInt
fun RecyclerView.ViewHolder.getColor(@ColorRes res: Int): Int {
	return ContextCompat.getColor(itemView.context, res)
}

@ColorInt
fun Fragment.getColor(@ColorRes res: Int): Int {
	return ContextCompat.getColor(activity as Context, res)
}

@Dimension
fun Fragment.getDimen(@DimenRes res: Int): Float {
	return context!!.resources.getDimension(res)
}

fun Fragment.getIntValue(@IntegerRes res: Int): Int {
	return context!!.resources.getInteger(res)
}

@Dimension
fun RecyclerView.ViewHolder.getDimen(@DimenRes res: Int): Float {
	return itemView.context.resources.getDimension(res)
}

fun RecyclerView.ViewHolder.getIntValue(@IntegerRes res: Int): Int {
	return itemView.context.resources.getInteger(res)
}

/**
 * Throws NullPointerException if no value has been set yet or if the value is null.
 */
fun <T> MutableLiveData<T>.getV(): T {
	return this.value!!
}

infix fun <T> MutableLiveData<T>.setV(value: T) {
	this.value = value
}

var <T> MutableLiveData<T>.v: T
	/**
	 * Both accessors are named v for Java callers; the getter and setter still differ by
	 * signature.
	 */
	@JvmName("v") get() = getV()
	@JvmName("v") set(value) = setV(value)

fun <T: Any> LifecycleOwner.observe(liveData: LiveData<T>, callback: (T) -> Unit) {
	// Null emissions are dropped here, while observeNullable passes them through.
	liveData.observe(this, Observer<T> { if (it != null) callback(it) })
}

fun <T: Any> LifecycleOwner.observeNullable(liveData: LiveData<T>, callback: (T?) -> Unit) {
	liveData.observe(this, Observer<T> { callback(it) })
}

fun <T: Any> RecyclerView.ViewHolder.observe(liveData: LiveData<T>, callback: (T) -> Unit) {
	// Observation is bound to the activity's lifecycle, so the observer stays registered until the
	// activity is destroyed, not when the holder is rebound.
	liveData.observe(itemView.context as FragmentActivity, Observer<T> { if (it != null) callback(it) })
}

fun <T: Any> RecyclerView.ViewHolder.observeNullable(liveData: LiveData<T>, callback: (T?) -> Unit) {
	liveData.observe(itemView.context as FragmentActivity, Observer<T> { callback(it) })
}

fun delay(millis: Long, callback: () -> Unit) {
	// Handler() binds to the calling thread's Looper, so this must be called on a looper thread,
	// and the callback runs on that same thread.
	Handler().postDelayed(callback, millis)
}

fun ObjectAnimator.duration(millis: Long): ObjectAnimator {
	this.setDuration(millis)
	return this
}

fun AnimatorSet.duration(millis: Long): AnimatorSet {
	this.setDuration(millis)
	return this
}

fun AnimatorSet.play(vararg animator: Animator): AnimatorSet {
	// Every animator passed is started at the same time.
	this.playTogether(animator.toList())
	return this
}

fun ObjectAnimator.interpolator(interpolator: Interpolator): ObjectAnimator {
	this.setInterpolator(interpolator)
	return this
}

fun <T: Any> List<T>.orIfEmpty(block: () -> List<T>): List<T> {
	return if (this.isEmpty()) block() else this
}

infix fun Instant.later(second: Instant): Instant {
	// Returns the later of the two instants; when they are equal, it returns second.
	return if (!isAfter(second)) second else this
}

fun Instant.daysToRoundUp(other: Instant): Int {
	return if (other.isAfter(this)) {
		// Partial days count as whole ones, so a gap of 25 hours gives 1.04 and rounds up to 2. If
		// other is not after this, the result is 0.
		Math.ceil((other.millis - this.millis) / 86_400_000.toDouble()).toInt()
	}
	else 0
}

fun Instant?.format(): String {
	return if (this == null) {
		"null"
	}
	else {
		// Month names come out in full, in the default locale's language.
		val formatter = DateTimeFormat.forPattern("d MMMM yyyy")
		formatter.print(this)
	}
}

fun ImageView.setDimen(size: Int) {
	// Assumes the view already has layout params; assigning them again requests a new layout.
	layoutParams = layoutParams.apply {
		width = size
		height = size
	}
}

fun ImageView.setTintColor(color: Int) {
	this.imageTintList = ColorStateList.valueOf(color)
}

fun EditText.setOnChangeListener(callback: (String) -> Unit) {
	this.addTextChangedListener(object: TextChangeListener() {
		override fun afterTextChanged(s: Editable?) {
			// A null Editable is passed to the callback as an empty string.
			callback(s?.toString() ?: "")
		}
	})
}

fun Switch.setColor(colorActive: Int, colorDisable: Int) {
	// Row order matters: the unchecked state (negated attribute) comes first, so each colour array
	// lists the unchecked colour before the checked one.
	val states = arrayOf(
			intArrayOf(-android.R.attr.state_checked),
			intArrayOf(android.R.attr.state_checked)
	)

	val thumbColors = intArrayOf(
			colorDisable, colorActive
	)

	val trackColors = intArrayOf(
			dimColor(colorDisable), dimColor(colorActive)
	)

	val thumbStates = ColorStateList(states, thumbColors)
	DrawableCompat.setTintList(DrawableCompat.wrap(this.thumbDrawable), thumbStates)

	val trackStates = ColorStateList(states, trackColors)
	DrawableCompat.setTintList(DrawableCompat.wrap(this.trackDrawable), trackStates)
}

private fun dimColor(color: Int): Int {
	// Halves every channel and returns an opaque colour, so (200, 100, 50) becomes (100, 50, 25).
	return Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2)
}

fun TimeZone.display(): Pair<String, String> {
	// rawOffset leaves out daylight saving. toHours truncates toward zero, so -5.5 h gives hours
	// -5 and minutes |-330 - (-300)| = 30, which formats as UTC-5:30.
	val hours = TimeUnit.MILLISECONDS.toHours(this.rawOffset.toLong())
	val minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(this.rawOffset.toLong()) -
			TimeUnit.HOURS.toMinutes(hours))

	val result = if (hours >= 0) {
		"UTC+$hours:%02d".format(minutes)
	}
	else {
		"UTC$hours:%02d".format(minutes)
	}
	// Returns the offset label together with the zone ID.
	return Pair(result, this.id)
}
