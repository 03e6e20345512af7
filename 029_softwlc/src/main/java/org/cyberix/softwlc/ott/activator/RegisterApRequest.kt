package org.cyberix.softwlc.ott.activator

/**
 * Подключение (регистрация) устройства.
 *
 * @param [mac] mac устройства
 * @param [deviceType] тип устройства
 * @param [swVersion] версия ПО
 * @param [hwVersion] версия HW
 * @param [serial] серийный номер
 * @param [timeout] таймаут
 * @param [error] код ошибки
 */
class RegisterApRequest(
    override val mac: MacAddress,
    val deviceType: String,
    val swVersion: String,
    val hwVersion: String,
    val serial: String,
    override val timeout: Int?,
    val error: Int?
) : OttRequest(), PeerIdentified, TimeLimited {
    /**
     * Nullable timeout and error print as null when absent; string fields are quoted so empty
     * values stay visible.
     */
    override fun toString(): String {
        return "RegisterApRequest(mac=$mac, deviceType='$deviceType', swVersion='$swVersion', hwVersion='$hwVersion', " +
                "serial='$serial', timeout=$timeout, error=$error)"
    }
}
