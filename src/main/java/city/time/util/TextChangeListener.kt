package city.time.util

import android.text.TextWatcher

/**
 * Only the change itself is of interest. Subclasses still implement afterTextChanged.
 */
abstract class TextChangeListener : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
