/*
 * Holds one resource link, its URL and relation type, serialized as JSON through
 * kotlinx.serialization and between Hazelcast members through DataSerializable, where writeData
 * and readData must handle fields in the same order.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ссылка на ресурс
 *
 * @property href - Url на ресурс
 * @property rel - Тип зависимости
 */
@Serializable
data class DiscoveryLink(
    @SerialName("href")
    var href: String,
    @SerialName("rel")
    var rel: String
) : DataSerializable {
    /**
     * Hazelcast builds a DataSerializable object with a no-argument constructor and then fills it
     * with readData, so the empty values here are overwritten on read.
     */
    constructor() : this("", "")

    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(href)
        out.writeObject(rel)
    }

    override fun readData(dataInput: ObjectDataInput) {
        // Fields are read in the order writeData wrote them (href, then rel); a null read keeps
        // the current value.
        href = dataInput.readObject<String>() ?: href
        rel = dataInput.readObject<String>() ?: rel
    }
}
