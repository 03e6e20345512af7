/*
 * Maps provider ids to providers and keeps a fixed default provider that cannot be overridden. The
 * file-backed variant extends the in-memory map: at construction it replays one JSON object per
 * line from its file, and afterwards it appends a line for each new registration until it is
 * closed.
 */
package org.cyberix.softwlc.ott.vendorca.provider

import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.PrintWriter
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.slf4j.LoggerFactory

interface ProviderRegistry {

    fun register(provider: Provider)

    fun find(id: String): Provider?

    open class InMemory : ProviderRegistry {

        protected val providers: MutableMap<String, Provider> = ConcurrentHashMap()

        override fun register(provider: Provider) {
            val id = provider.id
            // Rejecting the default id keeps find returning the default for it. Any other
            // duplicate id silently replaces the earlier entry.
            if (id == default.id) throw RuntimeException("Identifier $id is used by default provider")
            providers[id] = provider
        }

        override fun find(id: String): Provider? = if (id == default.id) default else providers[id]

    }

    class SimpleFilePersistent(file: File) : InMemory(), Closeable {

        /**
         * The writer opens in append mode with auto-flush before the replay, so a missing file is
         * created and the writer must be closed if loading fails.
         */
        private val writer = PrintWriter(FileOutputStream(file, true), true)

        init {
            try {
                // Replay previously persisted records without writing them again
                var linesRead = 0
                FileReader(file).forEachLine {
                    val lineJson = JSONObject(it)
                    val id = lineJson.getString("id")
                    val host = lineJson.getString("host")
                    // Calling super.register stores the provider without writing, so the replay
                    // adds no duplicate lines. Repeated ids keep the last record, so the record
                    // count can exceed the provider count.
                    super.register(Provider(id, host))
                    linesRead++
                }
                logger.info("Loaded {} records of {} providers", linesRead, providers.size)
            } catch (e: Throwable) {
                writer.close()
                throw e
            }
        }

        override fun register(provider: Provider) {
            super.register(provider)
            val lineJson = JSONObject().apply {
                put("id", provider.id)
                // The derived https address is saved rather than the original host. Reloading
                // parses it back to the same hostname and port.
                put("host", provider.address)
            }
            writer.println(lineJson.toString(0))
        }

        override fun close() {
            writer.close()
        }

    }

    companion object {

        private val logger = LoggerFactory.getLogger(ProviderRegistry::class.java)

        val default = Provider("cyberix", "")

    }

}
