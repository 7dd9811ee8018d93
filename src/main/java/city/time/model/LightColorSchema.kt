/*
 * Light theme: only name and accent vary, while all other colors are fixed light-background values
 * parsed from hex at construction.
 */
package city.time.model

class LightColorSchema(
    name: Name,
    accent: Int
) : ColorSchema(
    name = name,
    accent = accent,
    night = false,
    actionBar = "#eeeeee".color(),
    card = "#fafafa".color(),
    cardDark = "#f2f2f2".color(),
    textMain = "#333333".color(),
    textSecondary = "#555555".color(),
    priceCard = "#f9a825".color(),
    priceCardText = "#ffffff".color(),
    deleteLabel = "#EF5350".color(),
    disabled = "#b5b5b5".color(),
    delimiter = "#dddddd".color(),
    playButtonArrow = "#ffffff".color()
)
