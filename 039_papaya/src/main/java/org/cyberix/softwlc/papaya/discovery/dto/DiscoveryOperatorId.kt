/*
 * Groups the DiscoveryLink entries that identify an operator, serialized as JSON or for Hazelcast
 * as one list object; equality, hashing and text form depend only on that list.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.ArrayList

/**
 * Идентификатор операторства
 *
 * @property link - Список зависимостей
 */
@Serializable
data class DiscoveryOperatorId(
    @SerialName("link")
    var link: MutableList<DiscoveryLink>
) : DataSerializable {
    /**
     * Starts with an empty mutable list so Hazelcast can create the object before readData
     * replaces the list.
     */
    constructor() : this(ArrayList())

    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(link)
    }

    override fun readData(dataInput: ObjectDataInput) {
        // A null list read from the stream leaves the existing list in place instead of storing
        // null.
        link = dataInput.readObject<ArrayList<DiscoveryLink>>() ?: link
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DiscoveryOperatorId

        // List equality is element by element, so the same links in a different order compare
        // unequal.
        if (link != other.link) return false

        return true
    }

    override fun hashCode(): Int {
        return link.hashCode()
    }

    override fun toString(): String {
        // Two links give "DiscoveryOperatorId: links =[DiscoveryLink(href=a, rel=b),
        // DiscoveryLink(href=c, rel=d)]", joined with ", ".
        return "DiscoveryOperatorId: links =[${link.joinToString()}]"
    }
}
