/*
 * Hosts the app's single screen: a cards fragment sits in the main container, and search,
 * settings, new-city and payment fragments are layered over it as the active window changes. An
 * observer on the window value picks enter and exit animations from the previous window, then
 * records the new window as the previous one. Settings and card changes are saved as soon as they
 * are observed, and a background timer refreshes the current instant while live mode is on. The
 * activity is also the billing listener: it restores purchases once billing is ready and reports
 * completed purchases to the purchase view model.
 */
package city.time

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import city.time.app.App
import city.time.app.Prefs
import city.time.fragment.CardsFragment
import city.time.fragment.NewCityFragment
import city.time.fragment.PaymentFragment
import city.time.fragment.SearchFragment
import city.time.fragment.SettingsFragment
import city.time.model.GoogleProduct
import city.time.util.addFragment
import city.time.util.observe
import city.time.util.removeFragment
import city.time.util.startAnimation
import city.time.util.v
import city.time.util.viewModel
import city.time.viewmodel.ActiveWindowViewModel
import city.time.viewmodel.ActiveWindowViewModel.Window
import city.time.viewmodel.CardsViewModel
import city.time.viewmodel.PurchaseViewModel
import city.time.viewmodel.SearchViewModel
import city.time.viewmodel.SettingViewModel
import com.github.stephenvinouze.core.managers.KinAppManager
import com.github.stephenvinouze.core.models.KinAppProductType
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseResult
import com.google.android.gms.ads.MobileAds
import net.danlew.android.joda.JodaTimeAndroid
import org.joda.time.Instant
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity(), KinAppManager.KinAppListener {

    private val activeWindowViewModel: ActiveWindowViewModel by viewModel(ActiveWindowViewModel::class.java)
    internal val cardsViewModel: CardsViewModel by viewModel(CardsViewModel::class.java)
    private val settingViewModel: SettingViewModel by viewModel(SettingViewModel::class.java)
    private val purchaseViewModel: PurchaseViewModel by viewModel(PurchaseViewModel::class.java)
    private val searchViewModel: SearchViewModel by viewModel(SearchViewModel::class.java)

    /**
     * Search, settings and payment fragments are created once and re-added each time their window
     * opens; the new-city fragment is a var because each visit replaces it.
     */
    private val searchFragment: SearchFragment = SearchFragment()
    private val settingsFragment: SettingsFragment = SettingsFragment()
    private val paymentFragment: PaymentFragment = PaymentFragment()
    private var newCityFragment: NewCityFragment = NewCityFragment()

    /**
     * Created together with this activity; onCreate binds it and hands it to the purchase view
     * model, and onDestroy unbinds it.
     */
    private val billingManager = KinAppManager(this, App.LICENCE_KEY)

    /**
     * A single timer thread drives the live clock and is cancelled in onDestroy.
     */
    private val liveTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        JodaTimeAndroid.init(this)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        billingManager.bind(this)
        purchaseViewModel.billingManager = billingManager

        // Start Live Time
        liveTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Runs on the timer's own thread, first after 1000 ms and then every 2000 ms. The
                // model values are written inside runOnUiThread so observers get updates on the
                // main thread. While live is false, ticks do nothing and the shown time stays put.
                if (cardsViewModel.live.v) {
                    runOnUiThread {
                        cardsViewModel.instant.v = Instant.now()
                        // Both values receive the same instant on each tick.
                        cardsViewModel.roundedInstant.v = cardsViewModel.instant.v
                    }
                }
            }
        },1000, 2000)

        // Added with no animation and kept underneath; the other windows are added over it or into
        // the payment container.
        addFragment(CardsFragment(), null, container = R.id.mainFragmentContainer)


        // Order matters here: each branch reads previousWindow to choose animations, and
        // previousWindow is overwritten only after the when. For example, going from CARDS to
        // SEARCH pushes the cards container back and slides search in from the right, while going
        // from NEW_CITY to SEARCH slides search in from the left instead.
        observe(activeWindowViewModel.window) {
            when (it) {
                Window.CARDS -> {
                    when (activeWindowViewModel.previousWindow.value) {
                        Window.NEW_CITY, Window.SEARCH -> {
                            findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(R.anim.enter_from_back)
                        }
                        Window.SETTINGS, Window.PAYMENT -> {
                            findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(R.anim.enter_alpha)
                        }
                    }
                    // Removal is requested for every overlay, so whichever one was open gets
                    // closed without tracking which.
                    removeFragment(searchFragment, R.anim.exit_to_right)
                    removeFragment(settingsFragment, R.anim.exit_to_left)
                    removeFragment(paymentFragment, R.anim.exit_to_left)
                    removeFragment(newCityFragment, R.anim.exit_to_right)
                }
                Window.SEARCH -> {
                    if (activeWindowViewModel.previousWindow.value == Window.CARDS) {
                        findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(R.anim.exit_to_back)
                    }
                    if (activeWindowViewModel.previousWindow.value == Window.NEW_CITY) {
                        addFragment(searchFragment, R.anim.enter_from_left, R.anim.exit_to_right)
                    } else {
                        addFragment(searchFragment, R.anim.enter_from_right)
                    }
                }
                Window.NEW_CITY -> {
                    // A fresh instance on each visit, so back presses and later removal reach the
                    // fragment that is actually on screen.
                    newCityFragment = NewCityFragment()
                    if (activeWindowViewModel.previousWindow.value == Window.CARDS) {
                        findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(R.anim.exit_to_back)
                    }
                    addFragment(newCityFragment, R.anim.enter_from_right, R.anim.exit_to_left)
                }
                Window.SETTINGS -> {
                    if (activeWindowViewModel.previousWindow.value == Window.CARDS) {
                        findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(R.anim.exit_alpha)
                    }
                    addFragment(settingsFragment, R.anim.enter_from_left)
                }
                // Payment goes into its own container, so settings is removed explicitly when
                // arriving from it, and search is removed as well.
                Window.PAYMENT -> {
                    when (activeWindowViewModel.previousWindow.value) {
                        Window.CARDS -> {
                            findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(R.anim.exit_alpha)
                        }
                        Window.SETTINGS -> {
                            removeFragment(settingsFragment, R.anim.exit_to_right)
                        }
                    }
                    removeFragment(searchFragment, R.anim.exit_to_right)
                    addFragment(paymentFragment, R.anim.enter_from_left, container = R.id.paymentFragmentContainer)
                }
            }
            activeWindowViewModel.previousWindow.v = it
        }

        // Every change to the card list is written out right away.
        observe(cardsViewModel.cards) {
            cardsViewModel.saveChosenCitiesToFile()
        }

        // Each setting is copied into Prefs as it changes.
        observe(settingViewModel.sliderRound) {
            Prefs.sliderRound = it
        }

        observe(settingViewModel.sliderStep) {
            Prefs.sliderStep = it
        }

        observe(settingViewModel.timeFormat) {
            Prefs.timeFormat = it
        }

        // The three colour-related settings store their new value first and only then call
        // updateSchema.
        observe(settingViewModel.useNightMode) {
            Prefs.useNightMode = it
            settingViewModel.updateSchema()
        }

        observe(settingViewModel.colorSchemaName) {
            Prefs.colorSchemaName = it
            settingViewModel.updateSchema()
        }

        observe(settingViewModel.nightMode) {
            Prefs.nightMode = it
            settingViewModel.updateSchema()
        }

        // Saves again when drag mode ends (value false); nothing is saved on entering drag mode.
        observe(cardsViewModel.dragMode) {
            if (!it) {
                cardsViewModel.saveChosenCitiesToFile()
            }
        }

    }

    override fun onBackPressed() {
        // Overlay windows return to cards, and the new-city window hands the press to its
        // fragment. In CARDS, or before any window value is set, the default back handling runs.
        when (activeWindowViewModel.window.v) {
            Window.SEARCH, Window.SETTINGS, Window.PAYMENT -> activeWindowViewModel.window.v = Window.CARDS
            Window.NEW_CITY -> newCityFragment.onBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * Unbound, and live time stopped, before the activity's own teardown.
     */
    override fun onDestroy() {
        billingManager.unbind()
        liveTimer.cancel()
        super.onDestroy()
    }

    override fun onBillingReady() {
        // isBillingSupported may throw, and any exception counts as unsupported. Purchases are
        // restored afterwards whatever the result.
        try {
            purchaseViewModel.billingReady = billingManager.isBillingSupported(KinAppProductType.INAPP)
        } catch (e: Exception) {
            purchaseViewModel.billingReady = false
        }
        restorePurchasesAndLoadProducts()
    }

    override fun onPurchaseFinished(purchaseResult: KinAppPurchaseResult, purchase: KinAppPurchase?) {
        // Only a SUCCESS with a non-null purchase is acted on: its product id is mapped to a
        // GoogleProduct, recorded, and followed by the thank-you dialog. Any other result is
        // ignored.
        when (purchaseResult) {
            KinAppPurchaseResult.SUCCESS -> {
                purchase?.let {
                    val googlePurchase = GoogleProduct.fromProductId(it.productId)
                    purchaseViewModel.successfulPurchase(googlePurchase)
                    showThankYouDialog()
                }
            }
            else -> {}
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through the OK button.
     */
    private fun showThankYouDialog() {
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.payment_thank_you_title))
            .setMessage(resources.getString(R.string.payment_thank_you_text))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.settings_about_ok)) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun restorePurchasesAndLoadProducts() {
        val purchases = billingManager.restorePurchases(KinAppProductType.INAPP)
        // When restorePurchases returns null, products are not loaded either.
        purchases?.let {
            purchaseViewModel.restorePurchases(it)
            purchaseViewModel.loadProducts()
        }
    }

    /**
     * The superclass handler runs only for results that the billing manager does not verify as its
     * own, which is why the lint check for a missing super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!billingManager.verifyPurchase(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()

        // langOnStart holds the language seen at the last resume. When it differs, the city list
        // is refreshed first so the cards can be relabelled from the new list.
        if (Prefs.langOnStart != App.lang()) {
            Prefs.langOnStart = App.lang()
            searchViewModel.refreshCities()
            cardsViewModel.updateCardLang(searchViewModel.cities.v)
        }

        // Fades the main container in when cards are the active window and out otherwise, so it
        // matches whichever window is showing on resume.
        findViewById<FrameLayout>(R.id.mainFragmentContainer).startAnimation(
            if (activeWindowViewModel.window.v == Window.CARDS) R.anim.enter_alpha_quick else R.anim.exit_alpha_quick
        )
    }
}
