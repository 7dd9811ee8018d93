// Stand-in for the KinApp billing library, which no registry here serves: it lets the app's
// billing code run without the store. It answers unpaid: no purchase is restored, no product is
// offered and no purchase succeeds unless a test's own call puts it in `purchases`, `products` or
// sets `approvePurchases`.
package com.github.stephenvinouze.core.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.github.stephenvinouze.core.models.KinAppProduct
import com.github.stephenvinouze.core.models.KinAppProductType
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseResult
import com.github.stephenvinouze.core.models.KinAppPurchaseState
import kotlinx.coroutines.experimental.CompletableDeferred
import kotlinx.coroutines.experimental.Deferred

class KinAppManager(context: Context, developerPayload: String) {

    interface KinAppListener {
        fun onBillingReady()
        fun onPurchaseFinished(purchaseResult: KinAppPurchaseResult, purchase: KinAppPurchase?)
    }

    companion object {
        /** What the store holds for this user. */
        val purchases = mutableListOf<KinAppPurchase>()
        /** What the store offers. */
        val products = mutableListOf<KinAppProduct>()
        /** Whether the next purchases are paid. */
        var approvePurchases = false
    }

    private var listener: KinAppListener? = null

    /**
     * Like the store's service connection, readiness is reported after binding returns.
     */
    fun bind(listener: KinAppListener) {
        this.listener = listener
        Handler(Looper.getMainLooper()).post { this.listener?.onBillingReady() }
    }

    fun unbind() {
        listener = null
    }

    fun isBillingSupported(productType: KinAppProductType) = listener != null

    fun restorePurchases(productType: KinAppProductType): List<KinAppPurchase>? = purchases.toList()

    fun fetchProducts(productIds: ArrayList<String>, productType: KinAppProductType): Deferred<List<KinAppProduct>?> =
            CompletableDeferred(products.filter { it.product_id in productIds })

    fun purchase(activity: Activity, productId: String, productType: KinAppProductType) {
        Handler(Looper.getMainLooper()).post {
            if (approvePurchases && products.any { it.product_id == productId }) {
                val purchase = KinAppPurchase(productId, KinAppPurchaseState.PURCHASED)
                purchases.add(purchase)
                listener?.onPurchaseFinished(KinAppPurchaseResult.SUCCESS, purchase)
            } else {
                listener?.onPurchaseFinished(KinAppPurchaseResult.CANCEL, null)
            }
        }
    }

    /**
     * No store activity is started by this stand-in, so no activity result is its own.
     */
    fun verifyPurchase(requestCode: Int, resultCode: Int, data: Intent?) = false
}
