// Stand-in models of the KinApp billing library (not served here); see KinAppManager.
package com.github.stephenvinouze.core.models

enum class KinAppProductType { INAPP }

enum class KinAppPurchaseState { PURCHASED, CANCELED }

enum class KinAppPurchaseResult { SUCCESS, CANCEL }

class KinAppPurchase(val productId: String, val purchaseState: KinAppPurchaseState)

class KinAppProduct(val product_id: String, val price: String, val priceCurrencyCode: String)
