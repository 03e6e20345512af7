/*
 * Holds a discovery response's client credentials, serving operator, subscriber, country, currency
 * and API data. Its JSON form uses snake_case keys through kotlinx serialization, and Hazelcast's
 * DataSerializable lets it be shared. writeData and readData move seven objects: six strings, then
 * apis.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryResponseBody(
    @SerialName("client_id")
    var clientId: String,
    @SerialName("client_secret")
    var clientSecret: String,
    @SerialName("serving_operator")
    var servingOperator: String,
    @SerialName("subscriber_id")
    var subscriberId: String,
    @SerialName("country")
    var country: String,
    @SerialName("currency")
    var currency: String,
    @SerialName("apis")
    var apis: DiscoveryApis
) : DataSerializable{
    /**
     * The no-argument constructor gives Hazelcast an instance for readData to fill; every string
     * starts empty and the operator list starts empty.
     */
    constructor(): this("", "", "", "", "", "",
        DiscoveryApis(DiscoveryOperatorId(arrayListOf())))

    fun getBasicDiscoveryInformation() : String {
        // Joins the values with spaces, so subscriber "s1", operator "op" and country "DE" give
        // "s1 op DE " followed by the operator link.
        return "$subscriberId $servingOperator $country ${apis.operatorId.link}"
    }

    /**
     * readData reads the fields back by position, so this order must match it exactly.
     */
    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(clientId)
        out.writeObject(clientSecret)
        out.writeObject(servingOperator)
        out.writeObject(subscriberId)
        out.writeObject(country)
        out.writeObject(currency)
        out.writeObject(apis)
    }

    // Null values read from the stream leave the current field values untouched.
    override fun readData(dataInput: ObjectDataInput) {
        (dataInput.readObject() as String?)?.run { clientId = this }
        (dataInput.readObject() as String?)?.run { clientSecret = this }
        (dataInput.readObject() as String?)?.run { servingOperator = this }
        (dataInput.readObject() as String?)?.run { subscriberId = this }
        (dataInput.readObject() as String?)?.run { country = this }
        (dataInput.readObject() as String?)?.run { currency = this }
        (dataInput.readObject() as DiscoveryApis?)?.run { apis = this }
    }
}
