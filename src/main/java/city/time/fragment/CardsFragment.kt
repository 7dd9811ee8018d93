/*
 * Shows city time cards in a RecyclerView and connects the toolbar buttons, the play button and
 * the list background to shared view models. Click listeners write into ActiveWindowViewModel and
 * CardsViewModel. Observers on those view models, SettingViewModel and PurchaseViewModel update
 * colors, button visibility and the card list. The layout is inflated once per fragment instance
 * and reused, so onDestroyView detaches it from its old parent. Column count, side padding and
 * play-button placement are recomputed from the display width at setup and after every
 * configuration change.
 */
package city.time.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import city.time.R
import city.time.model.AdsCard
import city.time.model.ColorSchema
import city.time.recycler.CardsAdapter
import city.time.recycler.SimpleItemTouchHelperCallback
import city.time.util.delay
import city.time.util.getDimen
import city.time.util.getIntValue
import city.time.util.observe
import city.time.util.observeNullable
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.PurchaseViewModel
import city.time.viewmodel.SettingViewModel

import org.joda.time.Instant

class CardsFragment : Fragment() {

    /**
     * Resolved lazily on first use; these values are compared with the display width in
     * widthSpecificActions.
     */
    private val cards2columnsThreshold: Float by lazy { getDimen(R.dimen.cards_2_columns_threshold) }
    private val cardsButtonsToRightThreshold: Float by lazy { getDimen(R.dimen.cards_buttons_to_right_threshold) }
    private val cardsMaxWidth: Float by lazy { getDimen(R.dimen.cards_max_width) }
    private val cardsPaddingBottom: Float by lazy { getDimen(R.dimen.cards_padding_bottom) }
    private val cardAnimationDuration: Long by lazy { getIntValue(R.integer.card_animation_duration).toLong() }

    internal val cardsViewModel: CardsViewModel by viewModel(CardsViewModel::class.java)
    private val activeWindowViewModel: ActiveWindowViewModel by viewModel(ActiveWindowViewModel::class.java)
    private val purchaseViewModel: PurchaseViewModel by viewModel(PurchaseViewModel::class.java)
    private val settingViewModel: SettingViewModel by viewModel(SettingViewModel::class.java)

    /**
     * Read on every access, so each background animation uses the schema current at that moment.
     */
    private val colorSchema: ColorSchema
        get() = settingViewModel.colorSchema.v

    /**
     * Outlives destroyed views, so a later onCreateView returns this same layout instead of
     * inflating a new one.
     */
    private var createdView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (createdView == null) {
            createdView = inflater.inflate(R.layout.fragment_cards, container, false)
        }

        return createdView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<Button>(R.id.addButton).setOnClickListener {
            activeWindowViewModel.window.v = ActiveWindowViewModel.Window.SEARCH
        }

        view!!.findViewById<Button>(R.id.menuButton).setOnClickListener {
            activeWindowViewModel.window.v = ActiveWindowViewModel.Window.SETTINGS
        }

        // Returns to live time. live is set before instant, and roundedInstant receives the same
        // instant. seekBarAnimation stays true for 500 ms and is then cleared.
        view!!.findViewById<FloatingActionButton>(R.id.playButton).setOnClickListener {
            cardsViewModel.live.v = true
            cardsViewModel.seekBarAnimation.v = true
            cardsViewModel.instant.v = Instant.now()
            cardsViewModel.roundedInstant.v = cardsViewModel.instant.v

            view!!.findViewById<FloatingActionButton>(R.id.playButton).hide()

            Handler().postDelayed({ cardsViewModel.seekBarAnimation.v = false }, 500)
        }

        // A selected city darkens the list background, and clearing the selection restores the
        // light card color.
        observeNullable(cardsViewModel.selectedCity) {
            animateBackground(if (it == null) colorSchema.card else colorSchema.cardDark)
        }

        observe(cardsViewModel.live) {
            if (it) {
                view!!.findViewById<FloatingActionButton>(R.id.playButton).hide()
            } else {
                view!!.findViewById<FloatingActionButton>(R.id.playButton).show()
            }
        }

        // Leaving drag mode restores the light color only when no city is selected; otherwise the
        // background stays dark.
        observe(cardsViewModel.dragMode) {
            if (!it && !cardsViewModel.hasSelectedCity()) animateBackground(colorSchema.card)
            else animateBackground(colorSchema.cardDark)
        }

        observe(settingViewModel.colorSchema) {
            view!!.findViewById<Toolbar>(R.id.actionBar).setBackgroundColor(it.actionBar)
            view!!.findViewById<ImageView>(R.id.imageViewAdd).imageTintList = ColorStateList.valueOf(it.textSecondary)
            view!!.findViewById<ImageView>(R.id.imageViewMenu).imageTintList = ColorStateList.valueOf(it.textSecondary)
            view!!.findViewById<TextView>(R.id.labelTimeOnActionBar).setTextColor(it.textSecondary)
            view!!.findViewById<TextView>(R.id.labelInCityOnActionBar).setTextColor(it.accent)
            view!!.findViewById<FloatingActionButton>(R.id.playButton).backgroundTintList = ColorStateList.valueOf(it.accent)
            view!!.findViewById<FloatingActionButton>(R.id.playButton).imageTintList = ColorStateList.valueOf(it.playButtonArrow)
            // Without this, the background would keep the previous schema's color until the next
            // selection or drag change.
            animateBackground(if (cardsViewModel.hasSelectedCity()) it.cardDark else it.card)

            // Items parked in the pool were bound under the old schema. Clearing the pool after
            // 300 ms makes later items be created fresh rather than reused from it.
            delay(300L) {
                view!!.findViewById<RecyclerView>(R.id.recyclerView).recycledViewPool.clear()
            }
        }


        // Each return to the cards window scrolls the list back to the first card.
        observe(activeWindowViewModel.window) {
            if (it == ActiveWindowViewModel.Window.CARDS) view!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        }

        // Runs before the adapter is attached, so the list already has a layout manager when the
        // adapter is set.
        widthSpecificActions()

        val cardsAdapter = CardsAdapter(activity as Context)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = cardsAdapter

        // Drag business

        val callback = SimpleItemTouchHelperCallback(cardsAdapter)
        ItemTouchHelper(callback).attachToRecyclerView(view!!.findViewById(R.id.recyclerView))

        // allowDrag is false while the slider is being touched, so a slider gesture does not also
        // start a card drag.
        observe(cardsViewModel.sliderTouched) { callback.allowDrag = !it }

        // Ads

        observe(purchaseViewModel.showAds) {
            refreshAdsCard()
        }
    }

    /**
     * Decides after 3 s, using the values at that moment rather than at the time of the change. It
     * inserts one AdsCard at index 1 when ads should show and none is present, and removes every
     * AdsCard when ads are off.
     */
    private fun refreshAdsCard() {
        delay(3000L) {
            if (purchaseViewModel.showAds.v && !cardsViewModel.adsCardAdded()) {
                cardsViewModel.cards.v = cardsViewModel.cards.v.toMutableList().also { it.add(1, AdsCard()) }
            } else if (!purchaseViewModel.showAds.v) {
                cardsViewModel.cards.v = cardsViewModel.cards.v.filterNot { it is AdsCard }
            }
        }
    }

    /**
     * Animates through the view's backgroundColor property, starting from the current color. The
     * RecyclerView background must therefore be a ColorDrawable, or the cast fails.
     */
    internal fun animateBackground(to: Int) {
        ObjectAnimator.ofArgb(view!!.findViewById<RecyclerView>(R.id.recyclerView),
                "backgroundColor",
                (view!!.findViewById<RecyclerView>(R.id.recyclerView).background as ColorDrawable).color,
                to).apply {
            duration = cardAnimationDuration
            start()
        }
    }

    /**
     * Rotation or a size change alters the width, so columns, padding and button anchor are
     * recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        widthSpecificActions()
    }

    /**
     * A view that still has a parent cannot be added to another container, so the reused layout is
     * removed from its old parent first.
     */
    override fun onDestroyView() {
        (createdView?.parent as? ViewGroup)?.removeViewInLayout(createdView)
        super.onDestroyView()
    }

    /**
     * With width 1200 and cardsMaxWidth 800, each side gets round((1200 − 800) / 2) = 200 px of
     * padding. With width 600 the result is −100, which is clamped to 0. Widths below
     * cards2columnsThreshold get one column, and wider screens get two.
     */
    @SuppressLint("RtlHardcoded")
    private fun widthSpecificActions() {
        activity?.windowManager?.defaultDisplay?.also {
            val metrics = DisplayMetrics().apply { it.getMetrics(this) }

            val width = metrics.widthPixels

            view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    if (width < cards2columnsThreshold) GridLayoutManager((activity as Context), 1) else GridLayoutManager((activity as Context), 2)

            val horizontalMargin = Math.max(Math.round((width - cardsMaxWidth) / 2), 0)

            view!!.findViewById<RecyclerView>(R.id.recyclerView).setPadding(horizontalMargin, 0, horizontalMargin, Math.round(cardsPaddingBottom))

            val params = view!!.findViewById<FloatingActionButton>(R.id.playButton).layoutParams

            // Above the threshold the play button anchors to the bottom right; otherwise it
            // anchors to the bottom center.
            if (width > cardsButtonsToRightThreshold) {
                (params as CoordinatorLayout.LayoutParams).anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            } else {
                (params as CoordinatorLayout.LayoutParams).anchorGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }

            // Reassigning the params applies the changed anchor gravity to the button.
            view!!.findViewById<FloatingActionButton>(R.id.playButton).layoutParams = params
        }
    }
}
