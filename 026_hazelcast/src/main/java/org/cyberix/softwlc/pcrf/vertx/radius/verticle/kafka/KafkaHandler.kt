/*
 * Marks Vert.x handlers of event bus messages with JSON bodies.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message

interface KafkaHandler : Handler<Message<JsonObject>>
