package org.cyberix.softwlc.pcrf.common.validators

import io.vertx.core.json.JsonObject
import java.time.OffsetDateTime

/**
 * Each check treats null as valid, so absent fields pass; an empty argument list returns true.
 */
object ObjectUtils {


    fun isValidIntegers(vararg objects: Any?): Boolean {
        for (obj in objects) {
            if (obj != null && obj !is Int) {
                return false
            }
        }
        return true
    }

    fun isValidStrings(vararg objects: Any?): Boolean {
        for (obj in objects) {
            if (obj != null && obj !is String) {
                return false
            }
        }
        return true
    }

    fun isValidLongs(vararg objects: Any?): Boolean {
        for (obj in objects) {
            // An Int value is accepted too, since a small number parsed from JSON text
            // comes back as Int.
            if (obj != null && obj !is Long && obj !is Int) {
                return false
            }
        }
        return true
    }

    // A date is either a plain offset date-time string or wrapped as {"$date": ...},
    // given as a JsonObject or as its JSON text
    fun isValidDates(vararg objects: Any?): Boolean {
        for (obj in objects) {
            if (obj != null) {
                if (obj is String) {
                    try {
                        // Any string containing "$date" is parsed as JSON text; malformed JSON
                        // throws and is reported as invalid.
                        if (obj.contains("\$date")) {
                            OffsetDateTime.parse(JsonObject(obj).getString("\$date"))
                        } else {
                            OffsetDateTime.parse(obj)
                        }
                    } catch (e: Exception) {
                        return false
                    }
                } else if (obj is JsonObject) {
                    try {
                        OffsetDateTime.parse(obj.getString("\$date"))
                    } catch (e: Exception) {
                        return false
                    }
                } else {
                    // Types other than String or JsonObject, such as epoch numbers, are rejected.
                    return false
                }
            }
        }
        return true
    }
}
