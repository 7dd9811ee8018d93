/*
 * Extension functions for view and fragment animation: they play animation resources on views, add
 * or remove fragments with custom transitions, change a CardView's height frame by frame, and
 * build property animators from (view, target) pairs. addFragment tags each fragment with its
 * class name, and removeFragment looks it up by that tag, so removal only finds fragments added
 * with that tag.
 */
package city.time.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.support.annotation.AnimRes
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.CardView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.TextView

import city.time.R

inline fun View.startAnimation(@AnimRes id: Int) {
    startAnimation(AnimationUtils.loadAnimation(context, id))
}

inline fun FragmentActivity.removeFragment(fragment: Fragment, @AnimRes animId: Int) {
    // The tag is the class name, so any instance of the same class matches; if nothing is found,
    // no transaction is made.
    val found = supportFragmentManager.findFragmentByTag(fragment.javaClass.name)
    found?.apply {
        supportFragmentManager.beginTransaction()
                .apply {
                    // The same resource serves as both enter and exit animation for the removal.
                    setCustomAnimations(animId, animId)
                    remove(found)
                }
                .commit()
    }
}

@Suppress("UNUSED")
inline fun FragmentActivity.addFragment(
        fragment: Fragment,
        @AnimRes animIdEnter: Int?,
        @AnimRes animIdExit: Int = R.anim.exit_alpha,
        @IdRes container: Int = R.id.fragmentContainer
) {
    supportFragmentManager.beginTransaction()
            .apply {
                // A null enter animation skips custom animations entirely, so the exit default is
                // then ignored too.
                animIdEnter?.apply { setCustomAnimations(animIdEnter, animIdExit) }
                replace(container, fragment, fragment.javaClass.name)
            }
            .commit()
}

fun CardView.animateHeight(from: Int, to: Int, duration: Long) {
    val difference = to - from

    val animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Linear interpolation of the height: from 100 to 300 at interpolatedTime 0.5 gives
            // 100 + 200 * 0.5 = 200.
            val newValue = (from + (difference * interpolatedTime)).toInt()
            layoutParams.height = newValue
            requestLayout()
        }

        // Reports that the animation changes the view's bounds, since each frame sets a new
        // height.
        override fun willChangeBounds() = true
    }
    animation.duration = duration
    startAnimation(animation)
}

inline fun Pair<TextView, Int>.textColorAnim() = ObjectAnimator
        .ofArgb(first, "textColor", first.currentTextColor, second)

inline fun Pair<CardView, Int>.cardBackgroundAnim() = ObjectAnimator
        .ofArgb(first, "cardBackgroundColor", *intArrayOf(first.cardBackgroundColor.defaultColor, second))

inline fun Pair<CardView, Float>.cardElevationAnim() = ObjectAnimator
        .ofFloat(first, "cardElevation", first.cardElevation, second)

inline fun List<ObjectAnimator>.startAnimation(duration: Long) {
    AnimatorSet()
            .play(*this.toTypedArray())
            .duration(duration)
            .start()
}
