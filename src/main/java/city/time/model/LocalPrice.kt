/*
 * Splits a formatted store price into a number and a currency label, then splits the number around
 * its decimal dot for display.
 */
package city.time.model

class LocalPrice(p: String, c: String) {

    val price: String
    val currency: String

    init {

        // Commas become dots, so "1,99" and "1.99" give the same price.
        val raw = p.replace(',', '.')
        var priceStr = ""
        // Drops everything before the first digit.
        for (i in raw.indices) {
            if (raw[i].isDigit()) {
                priceStr = raw.substring(i)
                break
            }
        }
        // Cuts at the first character that is neither digit nor dot: "€1,99 EUR" becomes "1.99
        // EUR", then "1.99".
        for (i in 0..priceStr.length - 1) {
            if (!(priceStr[i].isDigit() || priceStr[i] == '.')) {
                priceStr = priceStr.substring(0, i)
                break
            }
        }
        price = priceStr
        // Currency is the text left once the number is removed ("€ EUR" here, trimmed), or c when
        // only whitespace remains.
        val currencyStr = raw.replace(price, "")
        currency = if (currencyStr.trim().isNotBlank()) {
            currencyStr.trim()
        } else {
            c
        }


    }

    val priceBig: String
        get() {
            for (i in 0..price.length - 1) {
                if (!price[i].isDigit()) {
                    return this.price.substring(0, i)
                }
            }
            return price
        }

    /**
     * Returns the fraction with its dot, so "1.99" gives ".99", and an empty string when there is
     * no dot.
     */
    val priceSmall: String
        get() {
            for (i in 0..price.length - 1) {
                if (!price[i].isDigit()) {
                    return this.price.substring(i)
                }
            }
            return ""
        }

    /**
     * Equality and hashing use only price and currency.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LocalPrice

        if (price != other.price) return false
        if (currency != other.currency) return false

        return true
    }

    override fun hashCode(): Int {
        var result = price.hashCode()
        result = 31 * result + currency.hashCode()
        return result
    }

    override fun toString(): String {
        return "$price $currency"
    }
}
