/*
 * Known store products: the product ID is the lowercase enum name, matched back ignoring case,
 * with NOT_FOUND otherwise.
 */
package city.time.model

enum class GoogleProduct {
    NOT_FOUND,
    GO_PREMIUM;

    fun isForever() = this == GO_PREMIUM

    val productId = name.toLowerCase()

    companion object {

        fun fromProductId(id: String) = values().find { it.name.equals(id, true) } ?: NOT_FOUND
    }

}
