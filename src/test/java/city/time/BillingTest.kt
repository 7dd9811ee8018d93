/*
 * Drives the purchase flow under Robolectric, with each test setting KinAppManager's products,
 * purchases and approvePurchases, then checking PurchaseViewModel, Prefs and the screens that
 * react to them. A product priced "US$ 1,99" is added before each test and the store is emptied
 * after it, so launch finds billing ready with a price. Some tests walk the UI from the menu to
 * the payment window. Others build a PurchaseViewModel directly and feed it restorePurchases to
 * check canBuy, the offer reminder and which purchases count.
 */
package city.time

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import city.time.app.Prefs
import city.time.fragment.PaymentFragment
import city.time.model.AdsCard
import city.time.model.GoogleProduct
import city.time.model.LocalPrice
import city.time.model.durationDays
import city.time.viewmodel.ActiveWindowViewModel.Window
import city.time.viewmodel.PurchaseViewModel
import com.github.stephenvinouze.core.managers.KinAppManager
import com.github.stephenvinouze.core.models.KinAppProduct
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseState
import org.joda.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The tall screen lets every card be laid out at once, so cardViews can find a holder for each
 * position.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class BillingTest {

    @Before
    fun offerPremium() {
        // Added before launch, so the price is there when billing gets ready in the activity.
        KinAppManager.products += KinAppProduct("go_premium", "US$ 1,99", "USD")
    }

    @After
    fun emptyStore() {
        // Clearing the store and turning approval off keeps one test's purchases out of the next;
        // with approval off a buy does not complete, which the unpaid-purchase test relies on.
        KinAppManager.products.clear()
        KinAppManager.purchases.clear()
        KinAppManager.approvePurchases = false
    }

    /** The app past the free days: the test starts behind that check, without moving a date. */
    private fun MainActivity.pastFreeDays() = model<PurchaseViewModel>().apply {
        showAds.value = true
        showProducts.value = canBuy
        showOfferOnAdsCard.value = canBuy
    }

    private fun installedDaysAgo(days: Int) {
        // Must run before launch, so that the app reads this install time instead of storing its
        // own on the first read.
        Prefs.installedTime = Instant.now().minus(days.durationDays())
    }

    /**
     * The three parts of a shown price; "US$ 1,99" gives ["1", ".99", "US$"].
     */
    private fun View.price() = listOf(R.id.priceBig, R.id.priceSmall, R.id.priceCurrency).map { text(it) }

    @Test
    fun billingReadyRestoresPurchasesAndFetchesThePrice() {
        // A cancelled premium purchase restores to an empty list, so premium is still buyable; the
        // comma in "1,99" comes back as "1.99", with "US$" as the currency.
        KinAppManager.purchases += KinAppPurchase("go_premium", KinAppPurchaseState.CANCELED)
        val purchases = launch().model<PurchaseViewModel>()
        assertTrue(purchases.billingReady)
        assertEquals(emptyList<GoogleProduct>(), purchases.purchases.value)
        assertEquals(LocalPrice("1.99", "US$"), purchases.products[GoogleProduct.GO_PREMIUM])
        assertTrue(purchases.canBuy)
    }

    @Test
    fun buyingPremiumThanksEndsAdsAndClosesPayment() {
        val activity = launch()
        activity.pastFreeDays()
        // Each idle(1000) lets the menu and window animations finish before the next click.
        activity.findViewById<View>(R.id.menuButton).performClick()
        idle(1000)
        activity.findViewById<View>(R.id.cardSettingsPayment).performClick()
        idle(1000)
        assertEquals(Window.PAYMENT, activity.window().value)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.paymentFragmentContainer) is PaymentFragment)
        val blocks = activity.findViewById<android.view.ViewGroup>(R.id.priceContainer)
        // One price block for the one product in the store.
        assertEquals(1, blocks.childCount)
        assertEquals(listOf("1", ".99", "US$"), blocks.getChildAt(0).price())

        // Approval is turned on only now, so this buy click completes the purchase.
        KinAppManager.approvePurchases = true
        blocks.getChildAt(0).click(R.id.buyButton)
        idle(1000)
        val thanks = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Thank you!", shadowOf(thanks).title)
        val purchases = activity.model<PurchaseViewModel>()
        assertEquals(listOf(GoogleProduct.GO_PREMIUM), purchases.purchases.value)
        assertFalse(purchases.showAds.value!!)
        assertTrue(Prefs.boughtForever)
        assertEquals(Window.CARDS, activity.window().value)
    }

    @Test
    fun unpaidPurchaseChangesNothingAndPaymentClosesToCards() {
        val activity = launch()
        // Each round reopens payment and closes it in a different way: the close icon, the back
        // layout and the back button.
        for (close in listOf<() -> Unit>({ activity.findViewById<View>(R.id.imageViewClose).performClick() },
                { activity.findViewById<View>(R.id.paymentBackLayout).performClick() }, { activity.onBackPressed() })) {
            activity.window().value = Window.PAYMENT
            idle(1000)
            // Without approval this buy does not complete, so nothing is bought, and the window
            // must still return to CARDS.
            activity.findViewById<View>(R.id.priceContainer).click(R.id.buyButton)
            idle(1000)
            close()
            idle(1000)
            assertEquals(Window.CARDS, activity.window().value)
        }
        assertEquals(emptyList<GoogleProduct>(), activity.model<PurchaseViewModel>().purchases.value)
        assertFalse(Prefs.boughtForever)
    }

    @Test
    fun freeDaysShowNoAdsAndNoPaymentCard() {
        val activity = launch()
        // Launch has already stored the install time as now, so the app is inside its free days;
        // reading it again must give the same instant.
        val installed = Prefs.installedTime
        // Four seconds give any delayed billing or ads checks time to run.
        idle(4000)
        val purchases = activity.model<PurchaseViewModel>()
        assertEquals(listOf(false, false, false), listOf(purchases.showAds.value, purchases.showProducts.value, purchases.showOfferOnAdsCard.value))
        assertFalse(activity.cardsViewModel.adsCardAdded())
        activity.findViewById<View>(R.id.menuButton).performClick()
        idle(1000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardSettingsPayment).visibility)
        assertEquals(installed, Prefs.installedTime)
    }

    @Test
    fun adsCardComesSecondWithAClosableOfferAndSwipesToPayment() {
        // Eight days back is past the seven free days, so ads show from the start.
        installedDaysAgo(8)
        val activity = launch()
        idle(4000)
        // Index 0 holds the local time card, so the ads card sits right after it.
        assertTrue(activity.cardsViewModel.cards.value!![1] is AdsCard)
        val ads = activity.cardViews()[1]
        assertEquals(View.VISIBLE, ads.findViewById<View>(R.id.offerCard).visibility)
        assertEquals(listOf("1", ".99", "US$"), ads.price())

        // The finger starts at 30% of the card's width and moves right in eight steps of 10%,
        // ending at 110%, a swipe that must open payment.
        val x = ads.width * 0.3f
        val y = ads.top + ads.height / 2f
        activity.recycler().touch(MotionEvent.ACTION_DOWN, x, y)
        for (step in 1..8) {
            activity.recycler().touch(MotionEvent.ACTION_MOVE, x + ads.width * step / 10f, y)
            idle(50)
        }
        activity.recycler().touch(MotionEvent.ACTION_UP, x + ads.width * 0.8f, y)
        idle(2000)
        assertEquals(Window.PAYMENT, activity.window().value)

        // Back on the cards, the offer can be closed, which must hide it and store the turn-off.
        activity.window().value = Window.CARDS
        idle(1000)
        activity.cardViews()[1].click(R.id.closeOffer)
        assertEquals(View.GONE, activity.cardViews()[1].findViewById<View>(R.id.offerCard).visibility)
        assertTrue(Prefs.offerRemindingTurnOff)
        assertFalse(activity.model<PurchaseViewModel>().showOfferOnAdsCard.value!!)
    }

    @Test
    fun offerIsDuePastTheFreeDaysThenEveryFewDaysUntilClosed() {
        installedDaysAgo(8)
        // A bare model reads Prefs directly, with the price and billing state set by hand instead
        // of through the activity.
        val model = PurchaseViewModel()
        model.products = mapOf(GoogleProduct.GO_PREMIUM to LocalPrice("1.99", "USD"))
        model.billingReady = true
        // With the install eight days back and the last reminding time defaulting to it, more than
        // three days have passed, so the offer is due.
        model.restorePurchases(emptyList())
        assertTrue(model.showOfferOnAdsCard.value!!)
        // Showing the offer stores now as the last reminding time, so the next check finds it not
        // due.
        model.offerOnCardShown()
        model.restorePurchases(emptyList())
        assertFalse(model.showOfferOnAdsCard.value!!)
        // Four days back is one past the reminder frequency, so the offer is due again.
        Prefs.offerLastRemindingTime = Instant.now().minus((Prefs.offerRemindingFrequencyDays + 1).durationDays())
        model.restorePurchases(emptyList())
        assertTrue(model.showOfferOnAdsCard.value!!)
        // Closing the offer turns reminders off, and later restores keep it hidden.
        model.offerOnCardClosed()
        assertFalse(model.showOfferOnAdsCard.value!!)
        model.restorePurchases(emptyList())
        assertFalse(model.showOfferOnAdsCard.value!!)
    }

    @Test
    fun localPriceSplitsNumberAndCurrency() {
        // Number and currency come apart on either side of the symbol: a comma becomes the decimal
        // point, a price with no fraction leaves priceSmall empty, and a string with no symbol
        // takes the currency code, so "2.49" with GBP gives "GBP".
        val prices = listOf(LocalPrice("US$ 1,99", "USD"), LocalPrice("1,99 €", "EUR"), LocalPrice("$0.99", "USD"),
                LocalPrice("¥120", "JPY"), LocalPrice("2.49", "GBP"))
        assertEquals(listOf("1|.99|US$", "1|.99|€", "0|.99|$", "120||¥", "2|.49|GBP"),
                prices.map { "${it.priceBig}|${it.priceSmall}|${it.currency}" })
    }

    @Test
    fun onlyPurchasedPremiumCountsAsBought() {
        // Launching first sets App.context, which Prefs needs when the model writes boughtForever.
        launch()
        val model = PurchaseViewModel()
        // The cancelled premium purchase is dropped and the unknown id becomes NOT_FOUND; neither
        // one sets boughtForever.
        model.restorePurchases(listOf(KinAppPurchase("go_premium", KinAppPurchaseState.CANCELED),
                KinAppPurchase("other", KinAppPurchaseState.PURCHASED)))
        assertEquals(listOf(GoogleProduct.NOT_FOUND), model.purchases.value)
        assertFalse(Prefs.boughtForever)
        // The upper-case id still counts as premium, so the product match ignores case.
        model.restorePurchases(listOf(KinAppPurchase("GO_PREMIUM", KinAppPurchaseState.PURCHASED)))
        assertTrue(Prefs.boughtForever)
    }

    @Test
    fun canBuyNeedsBillingRestoredPurchasesAndAPriceAndNoPremium() {
        launch()
        val model = PurchaseViewModel()
        val price = mapOf(GoogleProduct.GO_PREMIUM to LocalPrice("1.99", "USD"))
        model.products = price
        model.billingReady = true
        // Billing and a price are set, but purchases have not been restored yet.
        assertFalse(model.canBuy)
        model.restorePurchases(emptyList())
        model.billingReady = false
        assertFalse(model.canBuy)
        model.billingReady = true
        model.products = emptyMap()
        assertFalse(model.canBuy)
        model.products = price
        assertTrue(model.canBuy)
        model.successfulPurchase(GoogleProduct.GO_PREMIUM)
        assertFalse(model.canBuy)
    }
}
