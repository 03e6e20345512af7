/*
 * Answers event-bus commands on the apps address by reading or writing one Mongo collection
 * through a shared client, with the record's name as the key of every command. start creates the
 * client and registers the consumer. process reads the command and name, builds a name filter, and
 * dispatches to a paged find, a find-one, a replace with upsert or a remove. Each success reply
 * starts from the success code, and each Mongo error goes through fail as internalServerError.
 */
package org.cyberix.softwlc.pcrf.vertx.apps

import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.mongo.FindOptions
import io.vertx.ext.mongo.UpdateOptions
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.mongo.MongoClient
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.mongo.PcrfCollection
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * apps.verticle: the apps lists of the Mongo collection "apps" of mongo.pcrf ({name, domain, apps},
 * kept by the NBI): getAppsList (optional name, limit, offset), getAppsContent (name → its apps),
 * saveApps (name, domain, apps; inserted or replaced), deleteApps (name).
 */
class AppsVerticle : AbstractVerticle() {
    private val logger = LogManager.getLogger(AppsVerticle::class.java)
    private lateinit var mongo: MongoClient
    private val collection = PcrfCollection.apps.name

    override fun start(startPromise: Promise<Void>) {
        // createShared with the name "mongo.pcrf" reuses one client pool among users of that name;
        // the config section falls back to DbConst.MONGO_PCRF_DEFAULT.
        mongo = MongoClient.createShared(vertx, config().getJsonObject("mongo.pcrf", DbConst.MONGO_PCRF_DEFAULT), "mongo.pcrf")
        vertx.eventBus().consumer<JsonObject>(PcrfConst.APPS_VERTICLE, ::process).rxCompletionHandler().subscribe({
            logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            startPromise.complete()
        }, { startPromise.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        val body = message.body()
        val name = body.getString(JsonMsgLabel.name.name)
        // byName is the filter of getAppsContent, saveApps and deleteApps; when the message has no
        // name it holds a null name rather than being empty.
        val byName = JsonObject().put(JsonMsgLabel.name.name, name)
        when (val command = body.getString(JsonMsgLabel.command.name)) {
            PcrfCommand.getAppsList.name -> {
                val options = FindOptions().setLimit(body.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT))
                    .setSkip(body.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)).setSort(JsonObject().put(JsonMsgLabel.name.name, 1))
                // With no name every document is listed; sorting by name ascending gives skip and
                // limit a defined order to page through.
                mongo.rxFindWithOptions(collection, if (name == null) JsonObject() else byName, options).subscribe({ list ->
                    val data = JsonArray(list.onEach { it.remove("_id") })
                    // amount is the size of this page, not the number of all matching documents;
                    // _id is stripped from each document before the reply.
                    message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, data.size()).put(JsonMsgLabel.data.name, data))
                }, { fail(message, it) })
            }
            // rxFindOne yields a Maybe: the first lambda gets a found document, the second an
            // error, and the third runs when nothing matches.
            PcrfCommand.getAppsContent.name -> mongo.rxFindOne(collection, byName, null).subscribe({ apps ->
                message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.apps.name, apps.getJsonArray(JsonMsgLabel.apps.name)))
            }, { fail(message, it) }, {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.appsContentNotFound, message, null, logger, name)
            })
            PcrfCommand.saveApps.name -> {
                // copy keeps byName unchanged for use as the filter; a missing apps array is
                // stored as an empty one.
                val doc = byName.copy().put(JsonMsgLabel.domain.name, body.getString(JsonMsgLabel.domain.name))
                    .put(JsonMsgLabel.apps.name, body.getJsonArray(JsonMsgLabel.apps.name, JsonArray()))
                // Upsert inserts the document when no record has that name, otherwise the matching
                // record is replaced whole.
                mongo.rxReplaceDocumentsWithOptions(collection, byName, doc, UpdateOptions().setUpsert(true))
                    .subscribe({ PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success) }, { fail(message, it) })
            }
            // Any successful remove replies success, even when no record had that name.
            PcrfCommand.deleteApps.name -> mongo.rxRemoveDocument(collection, byName)
                .subscribe({ PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success) }, { fail(message, it) })
            else -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command, PcrfConst.APPS_VERTICLE)
        }
    }

    private fun fail(message: Message<JsonObject>, t: Throwable) =
        PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, t, logger, t.message)
}
