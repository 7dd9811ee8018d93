/*
 * Builds a single purchase card for one price. It inflates its layout into itself, colours the
 * texts and the card background from the colour schema, and fills the price parts from the local
 * price. Taps on the buy button go to the supplied callback. All of this happens once in init, so
 * a new price or schema needs a new block.
 */
package city.time.component

import android.content.Context
import android.support.v7.widget.CardView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import city.time.R
import city.time.model.ColorSchema
import city.time.model.LocalPrice

class PriceBlock(
        context: Context,
        localPrice: LocalPrice,
        colorSchema: ColorSchema,
        buyBlock: () -> Unit
) : FrameLayout(context) {
    /**
     * Declared before init because Kotlin runs initializers in textual order, so init can read
     * this value.
     */
    private val textPeriodForever = context.resources.getString(R.string.price_period_forever)

    init {
        // Passing this as root attaches the layout here and returns this view, so lookups via
        // layout and plain findViewById search the same tree.
        val layout = inflate(context, R.layout.price_block_layout, this)
        val periodTitle = layout.findViewById<TextView>(R.id.periodTitle)
        val periodSubtitle = layout.findViewById<TextView>(R.id.periodSubtitle)
        val priceBig = layout.findViewById<TextView>(R.id.priceBig)
        val priceSmall = layout.findViewById<TextView>(R.id.priceSmall)
        val priceCurrency = layout.findViewById<TextView>(R.id.priceCurrency)
        val buyButton = layout.findViewById<LinearLayout>(R.id.buyButton)
        periodTitle.setTextColor(colorSchema.textMain)
        periodSubtitle.setTextColor(colorSchema.accent)
        priceBig.setTextColor(colorSchema.priceCardText)
        priceSmall.setTextColor(colorSchema.priceCardText)
        priceCurrency.setTextColor(colorSchema.priceCardText)
        findViewById<CardView>(R.id.cardViewPrice).setCardBackgroundColor(colorSchema.priceCard)
        // The period always shows the forever text and hides the subtitle, whatever the price.
        periodTitle.text = textPeriodForever
        periodSubtitle.visibility = View.GONE
        priceBig.text = localPrice.priceBig
        priceSmall.text = localPrice.priceSmall
        priceCurrency.text = localPrice.currency
        // Each tap calls buyBlock; nothing runs at construction.
        buyButton.setOnClickListener { buyBlock.invoke() }
    }
}
