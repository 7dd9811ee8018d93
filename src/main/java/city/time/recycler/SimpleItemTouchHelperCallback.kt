/*
 * Turns RecyclerView drag and swipe gestures into adapter calls: a move between city cards goes to
 * onMoveItem, a swipe goes to onSwipeItem, and each drag is bracketed by one onStartDrag and one
 * onDrop. getMovementFlags decides per holder what is allowed, so gestures follow it rather than
 * the constructor flags. Setting allowDrag to false blocks every gesture.
 */
package city.time.recycler

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

class SimpleItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) :
    ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {

    /**
     * True outside a drag; it guards onSelectedChanged so onStartDrag fires once when a drag
     * starts and onDrop only after such a start.
     */
    private var stateIdle = true

    var allowDrag = true

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only city cards swap with each other; returning false leaves any other target in place.
        return if (viewHolder is CityCardViewHolder && target is CityCardViewHolder) {
            adapter.onMoveItem(viewHolder.adapterPosition, target.adapterPosition)
            true
        } else
            false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onSwipeItem(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (stateIdle && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            stateIdle = false
            if (viewHolder is CityCardViewHolder) {
                adapter.onStartDrag(viewHolder.cityCard!!)
            }
            if (viewHolder is LocalTimeCardViewHolder) {
                adapter.onStartDrag(viewHolder.localTimeCard!!)
            }
        }

        if (!stateIdle && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            stateIdle = true
            adapter.onDrop()
        }
    }

    /**
     * City cards drag in all four directions without swiping, ad cards swipe left or right without
     * dragging, and any other holder gets no movement.
     */
    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        return if (!allowDrag)
            makeMovementFlags(0, 0)
        else if (viewHolder is CityCardViewHolder)
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        else if (viewHolder is AdsCardViewHolder)
            makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        else
            makeMovementFlags(0, 0)
    }
}
