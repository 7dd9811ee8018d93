/*
 * Holds which app window is active as observable state, starting on CARDS; previousWindow starts
 * with no value.
 */
package city.time.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import city.time.util.setV

class ActiveWindowViewModel : ViewModel() {

    enum class Window { CARDS, SEARCH, SETTINGS, PAYMENT, NEW_CITY }

    val window = MutableLiveData<Window>()

    val previousWindow = MutableLiveData<Window>()

    init {
        window.setV(Window.CARDS)
    }

}
