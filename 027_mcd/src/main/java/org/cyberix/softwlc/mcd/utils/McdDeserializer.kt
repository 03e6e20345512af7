package org.cyberix.softwlc.mcd.utils

import java.nio.charset.Charset
import kotlin.text.Charsets
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import org.apache.kafka.common.serialization.Deserializer
import org.apache.logging.log4j.kotlin.Logging
import org.cyberix.softwlc.mcd.common.McdMessage

/**
 * Kafka deserializer implementation to convert kafka ByteArray message to McdMessage
 */
class McdDeserializer : Deserializer<McdMessage>, Logging {

    /**
     * Stays UTF-8 unless configure finds an encoding name given as a String.
     */
    private var encoding = Charsets.UTF_8

    /**
     * Pre-process before deserializing.
     * @param configs configs in key/value pairs
     * @param isKey whether is for key or value
     */
    override fun configure(configs: MutableMap<String, *>, isKey: Boolean) {
        val propertyName = if (isKey) "key.deserializer.encoding" else "value.deserializer.encoding"
        // The key- or value-specific property wins over the shared "deserializer.encoding"; a
        // missing or non-String value keeps the current charset.
        val encodingValue = configs.get(propertyName) ?: configs.get("deserializer.encoding")
        if (encodingValue is String) {
            encoding = Charset.forName(encodingValue)
        }
    }

    /**
     * Deserialize a record value from a byte array into a value or object.
     * @param data serialized bytes; may be null; implementations are recommended to handle null by returning a value or null rather than throwing an exception.
     * @param topic kafkaTopic associated with the data
     * @return deserialized typed data; may be null
     */
    override fun deserialize(topic: String?, data: ByteArray?): McdMessage? {
        try {
            data?.let{
                // Unknown JSON keys are ignored, so extra fields in a record do not fail decoding.
                return Json { ignoreUnknownKeys = true }.decodeFromString<McdMessage>(String(it, encoding))
            }
            return null
        } catch (e: SerializationException) {
            logger.error(e.localizedMessage)
            return null
        }
    }
}
