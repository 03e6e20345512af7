package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import com.hazelcast.nio.ObjectDataInput
import com.hazelcast.nio.ObjectDataOutput
import com.hazelcast.nio.serialization.DataSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Параметры otp сессии
 * @property transactionId String для идентификации сессии
 * @property authReqId String для получения статуса ответа от сервиса идентификации
 * @property timeout Int время действия otp сессии
 * @property verificationUrl String url для перенаправления пользователя на сервис идентификации
 */
@Serializable
data class OtpSession(
    @SerialName("transaction_id")
    var transactionId: String,
    @SerialName("auth_req_id")
    var authReqId: String,
    @SerialName("timeout")
    var timeout: Int,
    @SerialName("verification_url")
    var verificationUrl: String,
) : DataSerializable {
    // Пустой конструктор для десериализации Hazelcast
    constructor() : this("", "", 0, "")

    /**
     * Fields are read in the same order writeData writes them. A null read leaves the constructor
     * default in place, so the default empty strings and a zero timeout survive.
     */
    override fun readData(dataInput: ObjectDataInput) {
        dataInput.readObject<String?>()?.let { transactionId = it }
        dataInput.readObject<String?>()?.let { authReqId = it }
        dataInput.readObject<Int?>()?.let { timeout = it }
        dataInput.readObject<String?>()?.let { verificationUrl = it }
    }

    /**
     * Order matters: readData reads these four values positionally, so reordering or adding a
     * field here must be mirrored there.
     */
    override fun writeData(out: ObjectDataOutput) {
        out.writeObject(transactionId)
        out.writeObject(authReqId)
        // The Int is boxed and written as an object, so readData reads it back with readObject,
        // not readInt.
        out.writeObject(timeout)
        out.writeObject(verificationUrl)
    }
}
