/*
 * Holds the SI authorization endpoint. It can be read from JSON through kotlinx serialization and
 * stored in Hazelcast through DataSerializable.
 */
package org.cyberix.softwlc.papaya.openid.client.configuration.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationResponse(
    @SerialName("si_authorization_endpoint")
    var siAuthorizationEndpoint: String
): DataSerializable {
    /**
     * Hazelcast needs this no-argument constructor to create an instance before readData fills it.
     * If readData reads null, the empty default stays.
     */
    constructor() : this("")

    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(siAuthorizationEndpoint)
    }

    override fun readData(dataInput: ObjectDataInput) {
        (dataInput.readObject() as String?)?.let { this.siAuthorizationEndpoint = it }
    }
}
