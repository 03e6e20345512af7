/*
 * Converts LocalDateTime to and from the ISO-8601 text that toString produces, so
 * kotlinx.serialization treats it as a primitive string.
 */
package org.cyberix.softwlc.pcrf.common.serializers

import java.time.LocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OffsetDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): LocalDateTime {
        // Parsing expects the local form that serialize writes, with no offset or zone. Any other
        // text makes LocalDateTime.parse throw DateTimeParseException.
        return LocalDateTime.parse(decoder.decodeString())
    }
}
