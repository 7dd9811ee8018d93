/*
 * Loads the city list for the chosen language from a raw resource, sorted by country and then by
 * city, and holds it with the search query and results as LiveData. init gives all three values at
 * once, so observers never read null. cities stays empty until refreshCities runs.
 */
package city.time.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import city.time.R
import city.time.app.App
import city.time.app.Prefs
import city.time.model.City
import city.time.model.Language
import city.time.util.load
import city.time.util.setV

import kotlin.comparisons.compareBy

class SearchViewModel : ViewModel() {

    val cities = MutableLiveData<List<City>>()
    val foundCities = MutableLiveData<List<City>>()
    val queryString = MutableLiveData<String>()

    init {
        queryString setV ""
        foundCities setV emptyList()
        cities setV emptyList()
    }

    fun refreshCities() {
        cities setV loadCities()
    }

    private fun loadCities(): List<City> {
        // Any language without its own file falls back to the English data.
        val rawResource = when (Prefs.language) {
            Language.FR -> R.raw.city_data_fr
            Language.ES -> R.raw.city_data_es
            Language.RU -> R.raw.city_data_ru
            Language.ZH -> R.raw.city_data_zh
            Language.JA -> R.raw.city_data_ja
            else -> R.raw.city_data_en
        }
        // Fields 0, 2, 1 and 3 go to City in that order; rows mapped to null are dropped by
        // filterNotNull.
        return App.context.resources.openRawResource(rawResource)
                .load {
                    // rows holding a "-" field are skipped
                    if (it.contains("-")) null
                    else City(it[0], it[2], it[1], it[3])
                }
                .filterNotNull()
                .sortedWith(compareBy({ it.countryName }, { it.cityName }))
    }
}
