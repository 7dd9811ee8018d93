/*
 * Subclasses skip onStartTrackingTouch, which does nothing; the other callbacks stay abstract.
 */
package city.time.util

import android.widget.SeekBar

abstract class SeekBarProgressChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
}
