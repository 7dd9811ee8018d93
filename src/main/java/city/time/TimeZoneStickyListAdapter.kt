/*
 * Shows every time zone the JVM knows in a sticky-header list, ordered by raw UTC offset and then
 * by ID. The display() result for each zone supplies two strings: the first is the header key and
 * the key for an extra header label, and the second is the row text. The list and the label map
 * start empty and are filled only inside a block passed to delay, which then redraws. Until that
 * block runs, getCount returns 0 and nothing is drawn.
 */
package city.time

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView
import city.time.model.ColorSchema
import city.time.util.delay
import city.time.util.display
import city.time.util.v
import city.time.viewmodel.SettingViewModel
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import java.util.TimeZone

class TimeZoneStickyListAdapter(private val context: Context) : BaseAdapter(), StickyListHeadersAdapter {

  private val settingViewModel: SettingViewModel =
      ViewModelProviders.of((context as FragmentActivity)).get(SettingViewModel::class.java)

  private val colorSchema: ColorSchema
    get() = settingViewModel.colorSchema.v

  /**
   * First component is the header key, second the row text; positions index this list directly.
   */
  private var timeZoneList: List<Pair<String, String>>
  private var timeZoneDisplayNames: Map<String, String>

  init {
    timeZoneList = emptyList()
    timeZoneDisplayNames = emptyMap()
    // Time zones are loaded after a short delay
    delay(400) {
      // Sorting by offset first puts zones with the same offset next to each other, so equal
      // header keys form one contiguous group.
      timeZoneList = TimeZone.getAvailableIDs().map { TimeZone.getTimeZone(it) }
          .sortedWith(compareBy(TimeZone::getRawOffset, TimeZone::getID))
          .map { it.display() }
      // Each entry has the form "key|display name"
      val timeZoneDisplayList = context.resources.getStringArray(R.array.time_zone_list).map {
        // Missing parts become empty strings: an entry with no "|" yields its whole text as the
        // key and an empty name.
        val strings = it.split("|")
        Pair(strings.getOrNull(0) ?: "", strings.getOrNull(1) ?: "")
      }
      // Entries with an empty key or name are dropped, so such keys get no extra header label.
      timeZoneDisplayNames = timeZoneDisplayList
          .filter { it.first.isNotBlank() && it.second.isNotBlank() }
          .toMap()
      // The adapter reads both fields on every call, so replacing them needs this redraw.
      notifyDataSetChanged()
    }

  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    return buildView(convertView, parent, R.layout.searchable_item_layout,
        timeZoneList[position].second, false)
  }

  override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val utc = timeZoneList[position].first
    return buildView(convertView, parent, R.layout.searchable_header_layout,
        "$utc ${timeZoneDisplayNames[utc] ?: ""}", true)
  }

  private fun buildView(convertView: View?, parent: ViewGroup?, layoutResource: Int, text: String?,
                        isHeader: Boolean)
      : View {
    val viewHolder: ViewHolder
    val resView: View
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
    // Every row uses the main text color, since there is no disabled state; the color is reset
    // because the view may be recycled.
    if (!isHeader) {
      viewHolder.textView.setTextColor(colorSchema.textMain)
    } else {
      viewHolder.textView.setTextColor(colorSchema.accent)
      resView.findViewById<FrameLayout>(R.id.searchHeaderLayout).setBackgroundColor(colorSchema.card)
    }
    return resView
  }

  override fun getItem(position: Int): String {
    return timeZoneList[position].second
  }

  override fun getItemId(position: Int): Long {
    // Rows with the same display text get the same id.
    return timeZoneList[position].second.hashCode().toLong()
  }

  override fun getCount(): Int {
    return timeZoneList.size
  }

  override fun getHeaderId(position: Int): Long {
    // All zones whose first component is equal share one header.
    return timeZoneList[position].first.hashCode().toLong()
  }

  class ViewHolder {
    lateinit var textView: TextView
  }

}
