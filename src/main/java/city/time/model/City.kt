/*
 * Pairs a city with a time zone ID so instants can be read and moved in its local time.
 */
package city.time.model

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Instant

data class City(val id: String,
                val cityName: String,
                val countryName: String,
                val timeZoneId: String) {

    fun timeIn(instant: Instant): DateTime {
        val timeZone = DateTimeZone.forID(timeZoneId)
        return instant.toDateTime(timeZone)
    }

    /**
     * Keeps the local date and changes only the time of day: local 10:30 is minute 630, so
     * newMinOfDay 600 gives diff -30.
     */
    fun shiftInstant(instant: Instant, newMinOfDay: Int): Instant {
        val dateTime = timeIn(instant)
        val diff = newMinOfDay - dateTime.minuteOfDay
        return dateTime.plusMinutes(diff).toInstant()
    }
}
