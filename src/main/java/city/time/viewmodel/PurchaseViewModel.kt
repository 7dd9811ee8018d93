/*
 * Decides whether to show ads, the premium product and a reminder offer card, from the install
 * time, free days, promo stage and purchases stored in Prefs. restorePurchases must run first: it
 * sets purchasesRestored, without which loadProducts does nothing and canBuy stays false.
 * loadProducts then fetches the GO_PREMIUM price into products. restorePurchases, loadProducts,
 * offerOnCardClosed and successfulPurchase each end by calling refreshLiveData, which recomputes
 * the three flags. billingManager must be assigned before loadProducts or tryToBuy.
 */
package city.time.viewmodel

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import city.time.app.Prefs
import city.time.model.GoogleProduct
import city.time.model.LocalPrice
import city.time.model.durationDays
import city.time.model.hasBuyForever
import city.time.util.getV
import city.time.util.later
import city.time.util.setV

import com.github.stephenvinouze.core.managers.KinAppManager
import com.github.stephenvinouze.core.models.KinAppProductType
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseState

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import org.joda.time.Instant

class PurchaseViewModel : ViewModel() {

    val showAds = MutableLiveData<Boolean>().apply { setV(false) }
    val showProducts = MutableLiveData<Boolean>().apply { setV(false) }
    val showOfferOnAdsCard = MutableLiveData<Boolean>().apply { setV(false) }
    val purchases = MutableLiveData<List<GoogleProduct>>().apply { setV(emptyList()) }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var billingManager: KinAppManager

    /**
     * Part of canBuy, but changing it triggers no refresh, so it takes effect only at the next
     * refreshLiveData.
     */
    var billingReady = false

    private var purchasesRestored = false

    /**
     * Reads and writes go straight to Prefs, so the value outlives this ViewModel.
     */
    private var installedTime: Instant
        get() = Prefs.installedTime
        set(value) {
            Prefs.installedTime = value
        }

    private var boughtForever: Boolean
        get() = Prefs.boughtForever
        set(value) {
            Prefs.boughtForever = value
        }

    /**
     * Filled by loadProducts; tryToBuy ignores any product missing from this map.
     */
    var products: Map<GoogleProduct, LocalPrice> = emptyMap()


    val canBuy
        get() = !boughtForever && billingReady && purchasesRestored
                && products.isNotEmpty()

    /**
     * Example: with freeDaysTotal 7, an install on day 0 gives day 7.
     */
    private fun freePremiumUntil(): Instant {
        return installedTime.plus(Prefs.freeDaysTotal.durationDays())
    }

    private fun freeDaysEnded() = freePremiumUntil().isBefore(Instant.now())

    private fun promoStageEnded() = Prefs.promoStageEnd.isBeforeNow

    /**
     * boughtForever is overwritten from this list, so a restore without a forever product clears a
     * stored true.
     */
    fun restorePurchases(list: List<KinAppPurchase>) {
        val purchasedList =
                list.filter { it.purchaseState == KinAppPurchaseState.PURCHASED }

        purchases.setV(purchasedList.map { GoogleProduct.fromProductId(it.productId) })

        purchasesRestored = true
        boughtForever = purchasedList.hasBuyForever()
        refreshLiveData()
    }

    fun offerOnCardShown() {
        Prefs.offerLastRemindingTime = Instant.now()
    }

    fun offerOnCardClosed() {
        Prefs.offerRemindingTurnOff = true
        refreshLiveData()
    }

    private fun refreshLiveData() {
        // Ads show only after both the free period and the promo stage have passed and nothing
        // forever was bought.
        showAds setV (!boughtForever && freeDaysEnded() && promoStageEnded())
        showProducts setV (canBuy && showAds.getV())
        if (!Prefs.offerRemindingTurnOff) {
            // With no recorded reminder, Prefs gives the install time, so the offer is due
            // offerRemindingFrequencyDays after the install.
            val nextTimeToShowOffer =
                    ((Prefs.offerLastRemindingTime ?: Instant.now()) later Prefs.installedTime)
                            .plus(Prefs.offerRemindingFrequencyDays.durationDays())

            showOfferOnAdsCard setV (canBuy && showAds.getV() &&
                    nextTimeToShowOffer.isBefore(Instant.now()))
        } else showOfferOnAdsCard setV false
    }

    fun loadProducts() {
        // Returns early before restorePurchases, so callers must call this again afterwards.
        if (!purchasesRestored) return
        val toFetch = listOf(GoogleProduct.GO_PREMIUM.productId)
        // Runs on the UI thread; await suspends rather than blocks, and a null result becomes an
        // empty map, keeping canBuy false.
        launch(UI) {
            products = billingManager.fetchProducts(ArrayList(toFetch), KinAppProductType.INAPP)
                    .await().orEmpty()
                    .map { GoogleProduct.fromProductId(it.product_id) to LocalPrice(it.price, it.priceCurrencyCode) }.toMap()
            refreshLiveData()
        }
    }

    fun tryToBuy(product: GoogleProduct, activity: Activity) {
        if (products[product] != null)
            billingManager.purchase(activity, product.productId, KinAppProductType.INAPP)
    }

    fun successfulPurchase(product: GoogleProduct) {
        // Appends even if the product is already listed, so duplicates can appear.
        purchases setV (purchases.getV() + product)
        if (product.isForever()) boughtForever = true
        refreshLiveData()
    }
}
