package org.cyberix.softwlc.mcd.utils

import java.time.OffsetDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for OffsetDateTime class data models
 */
object OffsetDateTimeSerializer : KSerializer<OffsetDateTime> {

    /**
     * serializing descriptor
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("OffsetDateTime", PrimitiveKind.STRING)

    /**
     * Serializing method implementation
     * @param encoder encoder to encode string
     * @param value OffsetDateTime object
     */
    override fun serialize(encoder: Encoder, value: OffsetDateTime) {
        // ISO-8601 text that keeps the offset, so it can be read back by deserialize.
        encoder.encodeString(value.toString())
    }

    /**
     * Deserializing method implementation
     * @param decoder decoder to decode string
     * @return OffsetDateTime object
     */
    override fun deserialize(decoder: Decoder): OffsetDateTime {
        // Text without an offset, or not in ISO-8601 form, makes parse throw
        // DateTimeParseException.
        return OffsetDateTime.parse(decoder.decodeString())
    }
}
