/*
 * Builds a light and a night theme for each accent pair in a fixed table, then looks one up by
 * name and night flag. In each pair, the first color is the light accent and the second is the
 * night accent. The private schema extension picks which one to use.
 */
package city.time.model

class ColorSchemaSet {

    companion object {
        private val colors: List<Pair<ColorSchema.Name, Pair<String, String>>> = listOf(
            ColorSchema.Name.PINK to
                    ("#ec208a" to "#ff49bf"),
            ColorSchema.Name.PURPLE to
                    ("#ab47bc" to "#EE82EE"),
            ColorSchema.Name.BLUE to
                    ("#08a0e2" to "#4BAFFF"),
            ColorSchema.Name.CYAN to
                    ("#00aa90" to "#00b392"),
            ColorSchema.Name.YELLOW to
                    ("#F9A825" to "#ffeb3b"),
            ColorSchema.Name.ORANGE to
                    ("#ff7043" to "#ff9800")
        )


        /**
         * Light schemas come first, so the fallback from schemas.first() is the light PINK theme.
         */
        val schemas = colors.map { (name, colors) -> colors.schema(name, false) } +
                colors.map { (name, colors) -> colors.schema(name, true) }

        fun getSchema(name: ColorSchema.Name, night: Boolean): ColorSchema {

            // Every Name appears in both halves, so a match is found for each name and flag
            // combination.
            return schemas.firstOrNull {
                it.night == night && it.name == name
            } ?: schemas.first()

        }
    }

}

private fun Pair<String, String>.schema(name: ColorSchema.Name, night: Boolean): ColorSchema = if (night) {

    NightColorSchema(
        name = name, accent = second.color()
    )

} else {
    LightColorSchema(
        name = name, accent = first.color()
    )
}
