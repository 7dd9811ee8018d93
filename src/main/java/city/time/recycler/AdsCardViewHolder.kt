/*
 * Shows a banner ad card and, when the purchase view model allows it and a premium price is known,
 * an offer panel with that price and with close and buy actions. The card's colors follow the
 * settings color schema. All of this is wired once when the holder is created, so a recycled
 * holder keeps the offer state decided then.
 */
package city.time.recycler

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import city.time.R
import city.time.model.GoogleProduct
import city.time.util.observe
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.PurchaseViewModel
import city.time.viewmodel.SettingViewModel

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class AdsCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val purchaseViewModel by viewModel<PurchaseViewModel>()
    private val settingViewModel by viewModel<SettingViewModel>()

    private val adView: AdView = itemView.findViewById(R.id.adView)
    private val closeOffer: TextView = itemView.findViewById(R.id.closeOffer)
    private val textOffer: TextView = itemView.findViewById(R.id.textOffer)
    private val offerCard: ConstraintLayout = itemView.findViewById(R.id.offerCard)
    private val buyButton: LinearLayout = itemView.findViewById(R.id.buyButton)
    private val priceBig: TextView = itemView.findViewById(R.id.priceBig)
    private val priceSmall: TextView = itemView.findViewById(R.id.priceSmall)
    private val priceCurrency: TextView = itemView.findViewById(R.id.priceCurrency)
    private val cardViewPrice: CardView = itemView.findViewById(R.id.cardViewPrice)

    /**
     * The adapter's bind step does nothing for ad cards, so the ad request, the offer visibility
     * and the listeners are set only here, once per holder.
     */
    init {
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // This is null when no premium product is known, and then the offer stays hidden even if
        // showOfferOnAdsCard is true.
        val premiumPrice = purchaseViewModel.products[GoogleProduct.GO_PREMIUM]
        if (purchaseViewModel.showOfferOnAdsCard.v && premiumPrice != null) {
            priceBig.text = premiumPrice.priceBig
            priceSmall.text = premiumPrice.priceSmall
            priceCurrency.text = premiumPrice.currency
            // The shown event is reported only on the branch where the panel is actually made
            // visible.
            purchaseViewModel.offerOnCardShown()
            offerCard.visibility = View.VISIBLE
            closeOffer.setOnClickListener {
                offerCard.visibility = View.GONE
                purchaseViewModel.offerOnCardClosed()
            }
            buyButton.setOnClickListener {
                // The item view's context is cast to Activity, and that cast throws if the list
                // was inflated with a non-Activity context.
                purchaseViewModel.tryToBuy(
                    GoogleProduct.GO_PREMIUM,
                    itemView.context as Activity
                )
            }
        } else {
            offerCard.visibility = View.GONE
        }

        // The schema is observed for the holder's lifetime, and each new schema recolors the price
        // card and the offer texts while the ad view is left as it is.
        observe(settingViewModel.colorSchema) {
            cardViewPrice.setCardBackgroundColor(it.priceCard)
            closeOffer.setTextColor(it.accent)
            textOffer.setTextColor(it.textMain)
            priceBig.setTextColor(it.priceCardText)
            priceSmall.setTextColor(it.priceCardText)
            priceCurrency.setTextColor(it.priceCardText)
        }
    }
}
