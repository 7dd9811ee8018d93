/*
 * hasBuyForever is true when any purchase ID matches GO_PREMIUM, ignoring case.
 */
package city.time.model

import com.github.stephenvinouze.core.models.KinAppPurchase

import org.joda.time.Duration

fun List<KinAppPurchase>.hasBuyForever() = any {
    GoogleProduct.fromProductId(it.productId).isForever()
}

fun Int.durationDays() = Duration.standardDays(this.toLong())
