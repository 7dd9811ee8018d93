/*
 * Backs a sticky-header list of city search results, with one header per country name. Rows come
 * from the search view model's found-city list, which refreshList rebuilds whenever the query or
 * the city list changes and then redraws. Headers and rows share one view-binding routine that
 * reuses recycled views through a tag holder. Cities that already have a card are fixed when the
 * adapter is built and are drawn in the disabled color. The context must be a FragmentActivity,
 * because every view model lookup casts it.
 */
package city.time

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView
import city.time.model.City
import city.time.model.CityCard
import city.time.model.ColorSchema
import city.time.util.v
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.SearchViewModel
import city.time.viewmodel.SettingViewModel
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

class CityStickyListAdapter(private val context: Context) : BaseAdapter(), StickyListHeadersAdapter {

  private val searchViewModel: SearchViewModel =
      ViewModelProviders.of((context as FragmentActivity)).get(SearchViewModel::class.java)

  private val cardsViewModel: CardsViewModel =
      ViewModelProviders.of((context as FragmentActivity)).get(CardsViewModel::class.java)

  private val settingViewModel: SettingViewModel =
      ViewModelProviders.of((context as FragmentActivity)).get(SettingViewModel::class.java)

  /**
   * Read on each bind, so rows drawn later pick up a scheme change, but rows already on screen
   * keep their old colors until rebound.
   */
  private val colorSchema: ColorSchema
    get() = settingViewModel.colorSchema.v

  /**
   * Captured once here and never updated, so cards added or removed later do not change which rows
   * look disabled.
   */
  private val chosenCards: Set<String>

  init {
    // Ids of cities that already have a card
    chosenCards = cardsViewModel.cards.v.mapNotNull { (it as? CityCard)?.city?.id }.toSet()
    // Both observers run the same refresh, so typing a query and a later arrival of cities both
    // rebuild the results.
    searchViewModel.queryString.observe(context as FragmentActivity, Observer { refreshList() })
    searchViewModel.cities.observe(context, Observer { refreshList() })
  }

  private fun refreshList() {
    val query = searchViewModel.queryString.v
    // A blank query, including spaces only, shows nothing rather than every city.
    if (query.isBlank()) {
      searchViewModel.foundCities.v = emptyList()
    } else {
      // Filtering continues right after this call with whatever cities holds now; if it is filled
      // later, the cities observer runs this method again.
      if (searchViewModel.cities.v.isEmpty()) {
        searchViewModel.refreshCities()
      }
      // Matching is a case-insensitive prefix test on either name: the query "be" keeps a city
      // named "Berlin" and every city whose country starts with "Be".
      searchViewModel.foundCities.v = searchViewModel.cities.v.filter {
        it.cityName.toLowerCase().startsWith(query.toLowerCase()) ||
            it.countryName.toLowerCase().startsWith(
                query.toLowerCase())
      }
    }
    // Row count and contents are read from foundCities on demand, so the list must be told to
    // redraw after it is replaced.
    notifyDataSetChanged()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val item = searchViewModel.foundCities.v[position]
    return buildView(convertView, parent, R.layout.searchable_item_layout, item.cityName,
        chosenCards.contains(item.id), false)
  }

  override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup?): View {
    return buildView(convertView, parent, R.layout.searchable_header_layout,
        searchViewModel.foundCities.v[position].countryName, false, true)
  }

  private fun buildView(convertView: View?, parent: ViewGroup?, layoutResource: Int, text: String?,
                        disable: Boolean, isHeader: Boolean)
      : View {
    val viewHolder: ViewHolder
    val resView: View
    // A recycled view already carries its holder in its tag, so findViewById runs only when a view
    // is first inflated.
    if (convertView == null) {
      viewHolder = ViewHolder()
      resView = LayoutInflater.from(context).inflate(layoutResource, parent, false)
      viewHolder.textView = resView.findViewById(R.id.textView)
      resView.tag = viewHolder
    } else {
      resView = convertView
      viewHolder = convertView.tag as ViewHolder
    }
    viewHolder.textView.text = text
    // Colors are set on every bind because a recycled view keeps the color of the row it showed
    // before.
    if (!isHeader) {
      if (disable) {
        viewHolder.textView.setTextColor(colorSchema.disabled)
      } else {
        viewHolder.textView.setTextColor(colorSchema.textMain)
      }
    } else {
      viewHolder.textView.setTextColor(colorSchema.accent)
      resView.findViewById<FrameLayout>(R.id.searchHeaderLayout).setBackgroundColor(colorSchema.card)
    }
    return resView
  }

  override fun getItem(position: Int): City {
    return searchViewModel.foundCities.v[position]
  }

  override fun getItemId(position: Int): Long {
    return searchViewModel.foundCities.v[position].id.hashCode().toLong()
  }

  override fun getCount(): Int {
    return searchViewModel.foundCities.v.size
  }

  override fun getHeaderId(position: Int): Long {
    // Rows sharing a country name share a header id; they only group under one header if they sit
    // next to each other in foundCities.
    return searchViewModel.foundCities.v[position].countryName.hashCode().toLong()
  }

  class ViewHolder {
    lateinit var textView: TextView
  }

}
