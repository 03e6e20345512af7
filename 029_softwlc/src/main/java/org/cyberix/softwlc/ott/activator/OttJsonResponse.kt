package org.cyberix.softwlc.ott.activator

/**
 * Ответ с кодом и сообщением.
 *
 * @param [code] код ошибки
 * @param [msg] сообщение
 */
abstract class OttJsonResponse(
    val code: Int = 0,
    val msg: String? = null
) : OttResponse() {
    /**
     * Only code and msg are printed; subclass fields appear only if the subclass overrides this.
     */
    override fun toString(): String {
        return "OttJsonResponse(code=$code, msg=$msg)"
    }
}
