/*
 * Shared helpers for building an event cleartext string, filtering messages, and reading config
 * values with fallbacks.
 */
package org.cyberix.softwlc.mcd.utils

import com.typesafe.config.Config
import org.cyberix.softwlc.mcd.common.McdBody
import org.cyberix.softwlc.mcd.common.McdMessage

object Utils {

    /**
     * Read once when Utils is first used; a missing or unreadable rootDomain gives "root".
     */
    private val mcdDomain = getStringOrDefault(AppConfigHolder.config, "rootDomain", "root")
    // Matches any domain ending in a dot followed by the root domain, e.g. child domains of it
    private val childDomainRegex = Regex(".*\\.${Regex.escape(mcdDomain)}")


    fun getEventCleartext(ts: Long, listOfEvents: Collection<McdBody>, appToken: String): String {
        // Also overwrites each event's ts with the given ts.
        val summedSubEventsTs = listOfEvents.fold(0L) { acc: Long, event: McdBody ->
            event.ts = ts
            // Each event adds its eventTs (null counts as 0) plus ts; e.g. ts=5 with eventTs 10
            // and null gives 15, then 20.
            return@fold acc + (event.eventTs ?: 0) + ts
        }
        // Continuing the example, the result is "205" followed by appToken.
        return "$summedSubEventsTs$ts$appToken"

    }

    fun advertisingPredicate(mcdMessage: McdMessage): Boolean = mcdMessage.advertising == 1
    fun acctStatusPredicate(mcdMessage: McdMessage): Boolean = mcdMessage.acctStatus != null
    fun domainPredicate(mcdMessage: McdMessage): Boolean = mcdMessage.domain.isNotEmpty()
    /**
     * True for the root domain itself or any child domain of it.
     */
    fun domainFilterPredicate(mcdMessage: McdMessage): Boolean =
        mcdMessage.domain == mcdDomain || mcdMessage.domain.matches(childDomainRegex)

    fun getLongOrDefault(config: Config, key: String, defaultValue: Long, predicate: (Long) -> Boolean = { true }): Long =
        runCatching {
            val value = config.getLong(key)
            if (predicate(value)) value else null
        }.getOrNull() ?: defaultValue


    fun getStringOrDefault(config: Config, key: String, defaultValue: String, predicate: (String) -> Boolean = { true }): String =
        runCatching {
            val value = config.getString(key)
            if (predicate(value)) value else null
        }.getOrNull() ?: defaultValue

    fun getIntOrDefault(config: Config, key: String, defaultValue: Int, predicate: (Int) -> Boolean = { true }): Int =
        runCatching {
            val value = config.getInt(key)
            if (predicate(value)) value else null
        }.getOrNull() ?: defaultValue

}
