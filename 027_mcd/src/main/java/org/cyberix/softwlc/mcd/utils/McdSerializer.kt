package org.cyberix.softwlc.mcd.utils

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.apache.kafka.common.serialization.Serializer
import org.apache.logging.log4j.kotlin.Logging
import org.cyberix.softwlc.mcd.common.McdMessage

/**
 * Kafka serializer implementation to convert our McdMessage object to kafka ByteArray
 */
class McdSerializer : Serializer<McdMessage>, Logging {

    private var encoding = Charsets.UTF_8

    /**
     * Pre-process before serializing.
     * @param configs configs in key/value pairs
     * @param isKey whether is for key or value
     */
    override fun configure(configs: MutableMap<String, *>, isKey: Boolean) {
        // Same lookup as in the deserializer: the specific key or value property first, then the
        // shared "serializer.encoding".
        val propertyName = if (isKey) "key.serializer.encoding" else "value.serializer.encoding"
        val encodingValue = configs.get(propertyName) ?: configs.get("serializer.encoding")
        if (encodingValue is String) {
            encoding = Charset.forName(encodingValue)
        }
    }

    /**
     * Convert Mcd message to kafka message
     * @param topic kafkaTopic associated with data
     * @param data typed data
     * @return serialized bytes
     */
    override fun serialize(topic: String?, data: McdMessage?): ByteArray? {
        try {
            // A null message gives null bytes. The JSON text is encoded with the configured
            // charset, UTF-8 by default.
            return data?.toJson()?.toByteArray(encoding)
        } catch (e: UnsupportedEncodingException) {
            logger.error(e.localizedMessage)
            return null
        }
    }
}
