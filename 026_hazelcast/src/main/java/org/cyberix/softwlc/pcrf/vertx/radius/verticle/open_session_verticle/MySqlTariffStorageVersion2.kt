/*
 * Looks up a user's tariff and RADIUS session attributes in MySQL through the Rx JDBC client, and
 * reads a per-user state value. Each public method borrows a connection and records the connection
 * and select times into the metrics. It then runs its queries one after another on that same
 * connection, handing it to private steps that close it around notifying the caller's handler or
 * promise. The first query maps username and domain to a group name and group domain, and
 * getTariff and getTariffWithAttributes each follow it with their own query.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.SqlTools.Companion.closeRx
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerSampleTime
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.TariffWithAttributes
import org.intellij.lang.annotations.Language

/**
 * Keeps no per-request state; every call takes its own connection from mysql, so concurrent calls
 * do not share connections.
 */
class MySqlTariffStorageVersion2 (
  val mysql: JDBCClient,
  val logger: Logger,
  val metrics: MySqlTariffStorageMetrics
) : TariffStorageVersion2 {

  /**
   * Domain columns are compared with REVERSE(?) and group domains are read back through REVERSE,
   * so callers pass and receive domains in normal order.
   */
  companion object Requests {
    @Language("SQL")
    private const val GET_TARIFF_DOMAIN ="""
            SELECT groupname, REVERSE(groupdomain)
             from radusergroup where username=? and userdomain=REVERSE(?) limit 1
        """

    /**
     * The bound value is the group name from GET_TARIFF_DOMAIN, used as tariff_code; with no
     * matching TARIFF row the subquery is null and no rows come back.
     */
    @Language("SQL")
    private const val GET_TARIFF_PROPERTIES = """
            select param_name, param_value from TARIFF_PARAMS WHERE parent_id=(select id from TARIFF where
             tariff_code=?)
        """

    /**
     * Parameters are the group name and the group domain from the first query; only these two
     * attributes are ever read.
     */
    @Language("SQL")
    private const val GET_TARIFF_ATTRIBUTES = """
            select attribute, value from radgroupreply
             where attribute in ('Acct-Interim-Interval', 'Session-Timeout')
              and groupname = ? and domain = REVERSE(?)
        """

    /**
     * The limit of one row is what lets getUserState call single() on the mapped results.
     */
    @Language("SQL")
    private const val GET_USER_STATE = """
           select value from radreply where username = ? and domain = REVERSE(?) and attribute = 'Cyberix-User-State' limit 1
        """
  }

  /**
   * Null name or domain fails at once without asking the pool for a connection.
   */
  override fun getTariff(
    name: String?, domain: String?,
    tariffHandler: Handler<AsyncResult<JsonObject>>
  ) {
    if (name == null || domain == null) {
      tariffHandler.handle(Future.failedFuture("User name or user domain not found"))
      return
    }

    // The order must match the placeholders: index 0 is the username and index 1 the domain, which
    // getTariffDomain also reads back as its fallback.
    val params: JsonArray = JsonArray()
      .add(name)
      .add(domain)

    // The timer starts before the pool request, so the recorded time includes waiting for a free
    // connection.
    val getConnTime = TimerSampleTime()

    mysql.rxGetConnection().subscribe({ conn ->
      getConnTime.record(metrics.tariffMysqlConnection())
      getTariffDomain(conn, params, tariffHandler)
    }, { error ->
      PcrfJsonTools.replyFail(
        PcrfErrorCode.mysqlStorageError, null, error, logger,
        "radius", error?.message ?: "UNKNOWN"
      )
      // The original error is passed on to the handler.
      tariffHandler.handle(Future.failedFuture(error))
    })
  }

  /**
   * Either hands the open connection to getTariffResults, which then closes it, or closes it here
   * before replying.
   */
  private fun getTariffDomain(
    conn: SQLConnection,
    params: JsonArray,
    tariffHandler: Handler<AsyncResult<JsonObject>>
  ){
    val tariffSelectTime = TimerSampleTime()

    conn.rxQueryWithParams(
      GET_TARIFF_DOMAIN,
      params).subscribe({ res ->
      tariffSelectTime.record(metrics.tariffMysqlSelect())
      // With no group row the reply still succeeds but holds only tariff_domain, set to the user's
      // own domain, and no tariff key.
      if (res?.results != null && res.results.isNotEmpty()) {
        getTariffResults(conn, res, tariffHandler)
      }else{
        // No tariff assigned: reply with the user's own domain
        closeRx(conn, logger) {
          logger.debug("Tariff not found by $params. Use user domain.")
          tariffHandler.handle(
            Future.succeededFuture(
              JsonObject()
                .put(JsonMsgLabel.tariff_domain.name, params.getValue(1))
            )
          )
        }
      }
    }, { error ->
      closeRx(conn, logger) {
        logger.error("Error while get tariff of $error: $params. Use user domain. ${error?.message ?: "UNKNOWN"}")
        tariffHandler.handle(Future.failedFuture(error))
      }
    })
  }

  /**
   * Takes the first row only: column 0 becomes the tariff and the lookup key for the parameters,
   * column 1 the tariff domain.
   */
  private fun getTariffResults(
    conn: SQLConnection,
    res: ResultSet,
    tariffHandler: Handler<AsyncResult<JsonObject>>) {
    logger.debug("Get tariff results: ${res.results}")
    val result = JsonObject()
    result.put(JsonMsgLabel.tariff.name, res.results[0].getString(0))
    result.put(JsonMsgLabel.tariff_domain.name, res.results[0].getString(1))

    val serviceParams = JsonArray()
      .add(res.results[0].getString(0))

    logger.debug("Getting service params: $serviceParams")

    // doAfterTerminate closes the connection after the success or error callback below has run, on
    // every outcome.
    conn.rxQueryWithParams(GET_TARIFF_PROPERTIES, serviceParams).doAfterTerminate {
      conn.close()
    }
      .subscribe({ serRes ->
        if(serRes?.results != null && serRes.results.isNotEmpty()) {
          logger.debug("Result: ${serRes.results}")
          this.buildResult(result, serRes.results)
          logger.debug("Closing mysql session")
          tariffHandler.handle(Future.succeededFuture(result))
          logger.debug("Closed")
        }else{
          // A tariff that was found but has no parameter rows is reported as a failure, not as a
          // partial result.
          tariffHandler.handle(Future.failedFuture("results is null"))
        }
      }, { tr ->
        tariffHandler.handle(Future.failedFuture(tr))
      })

  }

  /**
   * Fills the given object in place and returns it. Column 0 is the parameter name and column 1
   * its text value, e.g. ["Session-Timeout", "3600"] puts session_timeout = 3600L. Other names are
   * ignored, a repeated name overwrites the earlier value, and non-numeric text makes toInt or
   * toLong throw.
   */
  private fun buildResult(jsonObject: JsonObject, results: List<JsonArray>): JsonObject {
    for (row in results) {
      val attribName = row.getString(0)
      when (attribName) {
        "Acct-Interim-Interval" -> jsonObject.put(JsonMsgLabel.acctinterval.name, row.getString(1).toInt())
        "Session-Timeout" -> jsonObject.put(JsonMsgLabel.session_timeout.name, row.getString(1).toLong())
        "Idle-Timeout" -> jsonObject.put(JsonMsgLabel.idle_timeout.name, row.getString(1).toLong())
      }
    }
    return jsonObject
  }

  /**
   * Same first lookup as getTariff, but the result is a TariffWithAttributes filled from
   * radgroupreply instead of TARIFF_PARAMS, and there is no null check on the arguments.
   */
  override fun getTariffWithAttributes(
      name: String,
      domain: String,
      tariffHandler: Handler<AsyncResult<TariffWithAttributes>>
  ) {
    val params = JsonArray()
        .add(name)
        .add(domain)

    val getConnTime = TimerSampleTime()

    mysql.rxGetConnection().subscribe({ conn ->
      getConnTime.record(metrics.tariffMysqlConnection())
      val tariffSelectTime = TimerSampleTime()

      conn.rxQueryWithParams(GET_TARIFF_DOMAIN, params).subscribe({ res ->
        tariffSelectTime.record(metrics.tariffMysqlSelect())
        val result = TariffWithAttributes()

        if (res?.results != null && res.results.isNotEmpty()) {
          result.tariff = res.results[0].getString(0)
          result.tariffDomain = res.results[0].getString(1)

          // The group domain is already un-reversed by the first query; GET_TARIFF_ATTRIBUTES
          // reverses it again to match the stored form.
          val attrParams = JsonArray()
              .add(result.tariff)
              .add(result.tariffDomain)

          getTariffAttributes(conn, attrParams, result, tariffHandler)
        } else {
          logger.debug("Tariff not found by $params. Use user domain.")
          // Fallback: only tariffDomain is set, to the caller's domain; tariff and the timeout
          // fields are left as constructed.
          result.tariffDomain = domain
          closeRx(conn, logger) {
            tariffHandler.handle(
                Future.succeededFuture(result)
            )
          }
        }
      }, { tr ->
        logger.error("Error while get tariff of $tr: $params. Use user domain. ${tr?.message ?: "UNKNOWN"}")
        closeRx(conn, logger) {
          tariffHandler.handle(Future.failedFuture(tr))
        }
      })
    }, { error ->
      PcrfJsonTools.replyFail(
          PcrfErrorCode.mysqlStorageError, null, error, logger,
          "radius", error?.message ?: "UNKNOWN"
      )
      tariffHandler.handle(Future.failedFuture(error))
    })
  }

  /**
   * Each matching row overwrites one field; an attribute missing from the table leaves its field
   * untouched, and a non-numeric value throws from toLong or toInt.
   */
  private fun getTariffAttributes(
      conn: SQLConnection,
      attrParams: JsonArray,
      result: TariffWithAttributes,
      tariffHandler: Handler<AsyncResult<TariffWithAttributes>>
  ) {
    conn.rxQueryWithParams(
        GET_TARIFF_ATTRIBUTES,
        attrParams
    ).subscribe(
        { res ->
          res.results.forEach {
            val attributeName = it.getString(0)
            val value = it.getString(1)

            when (attributeName) {
              "Session-Timeout" -> {
                result.sessionTimeout = value.toLong()
              }
              "Acct-Interim-Interval" -> {
                result.acctInterval = value.toInt()
              }
            }
          }
          closeRx(conn, logger) {
            tariffHandler.handle(Future.succeededFuture(result))
          }
        },
        { error ->
          logger.error("Error while querying tariff attributes:$attrParams ", error)
          // The connection is closed before the failure is reported.
          closeRx(conn, logger) {
            tariffHandler.handle(Future.failedFuture(error))
          }
        }
    )
  }

  /**
   * Completes with -1 when no row exists or the row has no columns, otherwise with the value
   * parsed as an Int, e.g. "2" gives 2.
   */
  override fun getUserState(user: String, domain: String, promise: io.vertx.core.Promise<Int>) {
    mysql.rxGetConnection().subscribe({ conn ->

      conn.rxQueryWithParams(
          GET_USER_STATE,
          JsonArray()
            .add(user)
            .add(domain)
      )
      .subscribe({ res ->
          closeRx(conn, logger) {
            // -1 means the user has no state record
            if (res.results.size == 0) {
              promise.complete(-1)
            } else {

              val parsed = res.results.map {
                if (it.size() > 0)
                  it.getString(0).toInt()
                else
                  -1
              }
              promise.complete(parsed.single())
            }
          }
      }, { error ->
        closeRx(conn, logger) {
          promise.fail(error)
        }
      })

    }, { error ->
      logger.error("Can't get users state, user=$user domain=$domain", error)
      // Failure here happens before any connection exists, so there is nothing to close.
      promise.fail(error)
    })
  }
}
