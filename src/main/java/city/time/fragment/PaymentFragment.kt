/*
 * Shows a purchase screen that offers the premium product and returns to the cards window when the
 * user taps the background, taps close or already owns a lifetime purchase. onActivityCreated
 * wires everything: it observes the color scheme to tint the views, observes purchases to either
 * leave or rebuild the price list, and sets click handlers. refreshView clears the price container
 * and calls addPriceBlock, whose click handler starts a purchase through the purchase view model.
 * Horizontal padding of the background layout is set at start and again on each configuration
 * change, so the content keeps its max width.
 */
package city.time.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import city.time.R
import city.time.component.PriceBlock
import city.time.model.GoogleProduct
import city.time.model.LocalPrice
import city.time.util.getDimen
import city.time.util.observe
import city.time.util.setV
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.PurchaseViewModel
import city.time.viewmodel.SettingViewModel

import kotlin.math.max

class PaymentFragment : Fragment() {

    private val purchaseViewModel: PurchaseViewModel by viewModel()
    private val activeWindowViewModel: ActiveWindowViewModel by viewModel()
    private val settingViewModel: SettingViewModel by viewModel()

    private val settingsMaxWidth: Float by lazy {
        getDimen(R.dimen.settings_max_width)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_payment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreateView has returned the inflated layout, so view is
        // expected to be set here.
        val view = view!!
        // This runs on every color scheme emission, so the card, paragraph, label and price area
        // are retinted each time the theme changes.
        observe(settingViewModel.colorSchema) { colorSchema ->
            view.findViewById<CardView>(R.id.cardViewPayment).setCardBackgroundColor(colorSchema.actionBar)
            view.findViewById<TextView>(R.id.paragraph1).setTextColor(colorSchema.textMain)
            view.findViewById<TextView>(R.id.paragraph1).setBackgroundColor(colorSchema.card)
            view.findViewById<TextView>(R.id.labelSupport).setTextColor(colorSchema.accent)
            view.findViewById<LinearLayout>(R.id.paymentBlockPrices).setBackgroundColor(colorSchema.card)
        }
        // The padding is computed once at creation; after that, only onConfigurationChanged
        // updates it.
        recomputeWindowPadding()
        view.findViewById<FrameLayout>(R.id.paymentBackLayout).setOnClickListener {
            activeWindowViewModel.window setV ActiveWindowViewModel.Window.CARDS
        }
        view.findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            activeWindowViewModel.window setV ActiveWindowViewModel.Window.CARDS
        }
        // The emitted value is ignored, and the current list is read through purchases.v instead.
        observe(purchaseViewModel.purchases) {
            // Nothing left to sell once a lifetime purchase exists
            val isForeverPurchase = purchaseViewModel.purchases.v.any { p -> p.isForever() }
            if (isForeverPurchase) {
                activeWindowViewModel.window setV ActiveWindowViewModel.Window.CARDS
            } else {
                refreshView()
            }
        }
    }


    @SuppressLint("SetTextI18n")
    private fun refreshView() {
        val availableProductsPrices = purchaseViewModel.products
        val view = view!!
        // Clearing first keeps repeated purchase emissions from stacking duplicate price blocks.
        view.findViewById<LinearLayout>(R.id.priceContainer).removeAllViews()
        // Only GO_PREMIUM is offered; if products holds no price for it, the container stays
        // empty.
        availableProductsPrices[GoogleProduct.GO_PREMIUM]?.let {
            addPriceBlock(GoogleProduct.GO_PREMIUM, it)
        }
    }


    private fun addPriceBlock(googleProduct: GoogleProduct, localPrice: LocalPrice) {
        val layout = view!!.findViewById<LinearLayout>(R.id.priceContainer)
        // The block takes the color scheme as it is at creation, so a later theme change only
        // reaches it when refreshView rebuilds it.
        val blockPrice = PriceBlock(context!!, localPrice, settingViewModel.colorSchema.v) {
            // A tap does nothing unless canBuy is true; otherwise tryToBuy gets the hosting
            // context cast to Activity.
            if (purchaseViewModel.canBuy) {
                purchaseViewModel.tryToBuy(googleProduct, context as Activity)
            }
        }
        layout.addView(blockPrice)
    }


    private fun recomputeWindowPadding() {
        activity?.let { a ->
            a.windowManager?.let { wm ->
                wm.defaultDisplay?.let { d ->
                    val dm = DisplayMetrics()
                    d.getMetrics(dm)
                    // Example: with a width of 1080 px and settingsMaxWidth of 600, the spare 480
                    // splits into 48 px on the left and 432 px on the right. On a screen narrower
                    // than the max width, both values go negative and are clamped to 0.
                    val width = dm.widthPixels
                    // Spare width beyond the max content width: 10% on the left, 90% on the right
                    view!!.findViewById<FrameLayout>(R.id.paymentBackLayout)
                        .setPadding(
                            max(Math.round((width - settingsMaxWidth) * 0.1), 0L).toInt(),
                            0,
                            max(Math.round((width - settingsMaxWidth) * 0.9), 0L).toInt(),
                            0
                        )
                }
            }
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A rotation or resize changes widthPixels, so the padding must be derived again.
        recomputeWindowPadding()
    }

}
