/*
 * Buffers accounting rows, each a JsonArray of insert parameters, in an unbounded in-memory queue
 * and writes them to the database as one JDBC batch. push() adds a row and starts a write once the
 * queue holds queueSizeLimit rows or more, and write() can also be called directly to flush
 * whatever is queued. The insert SQL comes from getInsertQuery(), which this class takes from
 * queryBuilder through Kotlin delegation.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.writer

import io.reactivex.Completable
import io.reactivex.Single
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.ext.jdbc.JDBCClient
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.tools.RadAcctBuildQuery
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class AccountingWriter(
    private val queryBuilder: RadAcctBuildQuery,
    private val client: JDBCClient,
    val name: String,
    private val queueSizeLimit: Int
) : RadAcctBuildQuery by queryBuilder {

    private val logger = LogManager.getLogger(AccountingWriter::class.java)

    private val accountingQueue: BlockingQueue<JsonArray> = LinkedBlockingQueue<JsonArray>()

    /**
     * Borrows a connection from the client pool and runs the insert once per row in the list. It
     * emits the batch update counts, and doAfterTerminate returns the connection to the pool after
     * either success or error.
     */
    private fun write(list: List<JsonArray>): Single<List<Int>> {
        logger.debug("Store accounting batch in $name $list")
        return client.rxGetConnection()
            .flatMap { conn ->
                conn.rxBatchWithParams(getInsertQuery(), list)
                    .doAfterTerminate {
                        conn.close()
                    }
            }
    }

    fun write(): Completable {
        val list: MutableList<JsonArray> = mutableListOf()
        // The rows leave the queue here, when write() is called, not when the returned Completable
        // is subscribed. If two callers drain at once, each gets a separate share of the rows.
        accountingQueue.drainTo(list)
        return if (list.isNotEmpty()) {
            write(list).ignoreElement()
        } else {
            Completable.complete()
        }
    }

    fun push(
        packet: JsonArray
    ): Completable {
        accountingQueue.add(packet)
        logger.debug("[$name] Current queue size is: ${accountingQueue.size}.")
        // For example, with a limit of 3, the third push sees size 3 and flushes all three rows. A
        // limit of 0 or below flushes on every push.
        return if (accountingQueue.size >= queueSizeLimit) {
            logger.debug("[$name] Accounting writing process initiated by queue size limit.")
            write()
        } else {
            logger.debug("[$name] Packet successfully added to queue.")
            Completable.complete()
        }
    }
}
