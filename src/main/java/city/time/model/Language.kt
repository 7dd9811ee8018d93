/*
 * Languages the app has data for, matched by name to device codes.
 */
package city.time.model

enum class Language { EN, FR, ES, RU, ZH, JA }
