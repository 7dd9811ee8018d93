/*
 * Parses each line of a stream into comma-split fields, trimmed of spaces and quotes, then builds
 * one value per line.
 */
package city.time.util

import java.io.InputStream
import java.io.InputStreamReader

inline fun <T> InputStream.load(crossinline builder: (List<String>) -> T) = use { inputStream ->
    InputStreamReader(inputStream).useLines { lines ->
        lines.map { line ->
            val parameters = line.split(",").map { parameter -> parameter.trim(' ', '\"') }
            builder(parameters)
        }.toList()
    }
}
