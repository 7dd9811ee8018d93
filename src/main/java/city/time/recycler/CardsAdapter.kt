/*
 * Keeps a local snapshot of the cards from CardsViewModel and turns its changes into per-item
 * RecyclerView notifications, one card at a time, so that insertions and removals animate. Drag
 * moves write the reordered list back to the view model, and because the size is unchanged the
 * observer then only replaces the snapshot. View types come from each card's type code and pick
 * one of three holders. Swiping an ads card may open the payment window and redraws the whole list
 * a second later.
 */
package city.time.recycler

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import city.time.R
import city.time.model.AdsCard
import city.time.model.Card
import city.time.model.CityCard
import city.time.model.LocalTimeCard
import city.time.util.delay
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.PurchaseViewModel

class CardsAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {
    private val cardsViewModel by viewModel<CardsViewModel>()
    private val activeWindowViewModel by viewModel<ActiveWindowViewModel>()
    private val purchaseViewModel by viewModel<PurchaseViewModel>()

    /**
     * getItemCount, getItemViewType and onBindViewHolder all read this snapshot, so it must stay
     * in step with the notifications sent or RecyclerView sees inconsistent counts.
     */
    private var cards: List<Card> = cardsViewModel.cards.v

    init {
        // The context is cast to LifecycleOwner, so the adapter must be built with a lifecycle
        // owner such as an activity.
        cardsViewModel.cards.observe(context as LifecycleOwner, Observer {
            if (it != null) {
                // A list of equal size is treated as a reorder and swapped in without
                // notification, so a removal plus an insertion in one update keeps the size and is
                // not animated.
                if (it.size != cards.size) {
                    // Removals run before insertions, so each new card's index in the new list is
                    // also its index here. Both compare cards with equals().
                    removeCardsRecursive(it)
                    addNewCardsRecursive(it)
                } else {
                    cards = it
                }
            }
        })
    }

    // Inserts missing cards one at a time so each insertion is animated
    private fun addNewCardsRecursive(newList: List<Card>) {
        // For example, with cards [A, C] and newList [A, B, C], B is the first missing card and
        // sits at index 1 in newList. It is inserted at 1, giving [A, B, C], and the next pass
        // finds nothing and stops.
        val foundElement = newList.firstOrNull { !cards.contains(it) }
        if (foundElement != null) {
            // A card already present by equals() is never added again, so a second equal card in
            // newList is not inserted.
            val position = newList.indexOf(foundElement)

            val receiver = cards.toMutableList()
            receiver.add(position, foundElement)
            cards = receiver
            notifyItemInserted(position)
            // Each pass rescans both lists, so the work grows with the square of the number of
            // changes.
            addNewCardsRecursive(newList)
        }
    }

    // Removes stale cards one at a time so each removal is animated
    private fun removeCardsRecursive(newList: List<Card>) {
        // For example, with cards [A, B, C] and newList [A, C], B is found at index 1 and is
        // removed and notified at 1, and the next pass finds nothing.
        val foundElement = cards.firstOrNull { !newList.contains(it) }
        if (foundElement != null) {
            val position = cards.indexOf(foundElement)

            val receiver = cards.toMutableList()
            receiver.removeAt(position)
            cards = receiver
            notifyItemRemoved(position)
            removeCardsRecursive(newList)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on getItemViewType having chosen the holder from the same card's type.
        when (viewHolder) {
            is CityCardViewHolder -> viewHolder.cityCard = cards[position] as CityCard
            is LocalTimeCardViewHolder -> viewHolder.localTimeCard = cards[position] as LocalTimeCard
            is AdsCardViewHolder -> Unit
        }
    }

    /**
     * viewType is the card's type code from getItemViewType, and any code other than the three
     * known types throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            Card.CardType.CITY.type -> CityCardViewHolder(
                LayoutInflater.from(context).inflate(R.layout.card_city_time_with_actions, parent, false)
            )
            Card.CardType.LOCAL_TIME.type -> LocalTimeCardViewHolder(
                LayoutInflater.from(context).inflate(R.layout.card_local_time, parent, false)
            )
            Card.CardType.ADS.type -> AdsCardViewHolder(
                LayoutInflater.from(context).inflate(R.layout.card_ads, parent, false)
            )
            else -> throw RuntimeException("Unknown card type $viewType")
        }

    override fun getItemCount(): Int = cards.size

    override fun getItemViewType(position: Int): Int = cards[position].type

    /**
     * For example, moving from 0 to 2 in [A, B, C] gives [B, C, A]. That list goes to the view
     * model, whose observer just adopts it because the size is unchanged, so only notifyItemMoved
     * animates.
     */
    override fun onMoveItem(from: Int, to: Int) {
        val list = cards.toMutableList()
        val item = list.removeAt(from)
        cardsViewModel.cards.v = list.apply { add(to, item) }
        notifyItemMoved(from, to)
    }

    override fun onSwipeItem(position: Int) {
        // The position is read from the view model's list, not the snapshot, and swipes on other
        // card types do nothing here.
        if (cardsViewModel.cards.v[position] is AdsCard) {
            if (purchaseViewModel.showProducts.v) {
                activeWindowViewModel.window.v = ActiveWindowViewModel.Window.PAYMENT
            }
            // No card is removed, so after a second the full redraw brings the swiped ad card back
            // into view.
            delay(1000) {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The dragged card is recorded before drag mode is turned on.
     */
    override fun onStartDrag(card: Card) {
        cardsViewModel.dragCard.v = card
        cardsViewModel.dragMode.v = true
    }

    override fun onDrop() {
        cardsViewModel.dragMode.v = false
    }
}
