/*
 * Holds one theme's colors as packed color ints, with enums naming the accent palettes and night
 * mode choices. String.color turns hex text into those ints.
 */
package city.time.model

import android.graphics.Color
import city.time.R

open class ColorSchema(
    val name: Name,
    val night: Boolean,
    val accent: Int,
    val actionBar: Int,
    val card: Int,
    val cardDark: Int,
    val textMain: Int,
    val textSecondary: Int,
    val priceCard: Int,
    val priceCardText: Int,
    val deleteLabel: Int,
    val disabled: Int,
    val delimiter: Int,
    val playButtonArrow: Int
) {


    enum class Name(val text: Int) {
        PINK(R.string.radio_text_color_schema_pink),
        PURPLE(R.string.radio_text_color_schema_purple),
        BLUE(R.string.radio_text_color_schema_blue),
        CYAN(R.string.radio_text_color_schema_cyan),
        YELLOW(R.string.radio_text_color_schema_yellow),
        ORANGE(R.string.radio_text_color_schema_orange);

        companion object {
            /**
             * Any index outside 0..5 falls back to PURPLE instead of throwing.
             */
            fun byIndex(value: Int) = values().getOrElse(value) { PURPLE }
        }
    }

    enum class NightMode {
        ON, AUTO;

        companion object {
            /**
             * Index 0 gives ON, and any other index gives AUTO.
             */
            fun byIndex(value: Int) = NightMode.values().getOrElse(value) { AUTO }
        }
    }

}

/**
 * Color.parseColor throws IllegalArgumentException on text it cannot parse.
 */
fun String.color() = Color.parseColor(this)
