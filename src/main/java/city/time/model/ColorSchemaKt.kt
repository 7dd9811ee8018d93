package city.time.model

import android.graphics.Color

/**
 * Throws IllegalArgumentException when the string cannot be parsed as a colour.
 */
fun String.color() = Color.parseColor(this)
