/*
 * Callbacks for moving, swiping, dragging and dropping cards by list position.
 */
package city.time.recycler

import city.time.model.Card

interface ItemTouchHelperAdapter {
    fun onMoveItem(from: Int, to: Int)

    fun onSwipeItem(position: Int)

    fun onStartDrag(card: Card)

    fun onDrop()
}
