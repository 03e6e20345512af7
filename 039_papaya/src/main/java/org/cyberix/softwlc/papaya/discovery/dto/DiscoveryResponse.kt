/*
 * Holds an optional ttl and response body that can be encoded two ways: by kotlinx.serialization
 * under the keys ttl and response, and through the Hazelcast DataSerializable stream methods
 * below.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryResponse(
    @SerialName("ttl") var ttl: Long? = null,
    @SerialName("response") var response: DiscoveryResponseBody? = null,
) : DataSerializable {

    /**
     * The writes must stay in the order ttl then response to match readData. If the order changes,
     * each value is read back into the wrong field.
     */
    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(ttl)
        out.writeObject(response)
    }

    // A null value read from the stream keeps the current field value
    override fun readData(dataInput: ObjectDataInput) {
        ttl = dataInput.readObject() ?: ttl
        response = dataInput.readObject() ?: response
    }
}
