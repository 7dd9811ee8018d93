/*
 * Night theme: fixed dark colors around a per-name accent. The play button arrow uses dark grey on
 * the YELLOW schema and white otherwise.
 */
package city.time.model

class NightColorSchema(
    name: Name,
    accent: Int
) : ColorSchema(
    name = name,
    accent = accent,
    night = true,
    actionBar = "#222222".color(),
    card = "#151515".color(),
    cardDark = "#050505".color(),
    textMain = "#eeeeee".color(),
    textSecondary = "#bbbbbb".color(),
    priceCard = "#ec960c".color(),
    priceCardText = "#ffffff".color(),
    deleteLabel = "#EF5350".color(),
    disabled = "#555555".color(),
    delimiter = "#222222".color(),
    playButtonArrow = if (name == Name.YELLOW) "#444444".color() else "#ffffff".color()
)
