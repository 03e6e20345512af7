/*
 * Serializes an operator id with kotlinx.serialization under the JSON key operatorid, and writes
 * it to Hazelcast through DataSerializable.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryApis(
    @SerialName("operatorid")
    var operatorId: DiscoveryOperatorId
) : DataSerializable {
    /**
     * Hazelcast needs this no-argument constructor so it can create the object before readData
     * fills it in.
     */
    constructor() : this(DiscoveryOperatorId())

    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(operatorId)
    }

    override fun readData(dataInput: ObjectDataInput) {
        // If the stored object reads back as null, the default operator id stays in place.
        dataInput.readObject<DiscoveryOperatorId?>()?.let { operatorId = it }
    }
}
