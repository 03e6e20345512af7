/*
 * Maps the numeric error codes an access point reports to fixed descriptions. Each constant pairs
 * a code with its text, and parse turns a raw code into a constant.
 */
package org.cyberix.softwlc.ott.activator.report

// Описание кодов ошибок из ПО
enum class ApErrorCode(val code: Int, val msg: String) {
    SA_ERR_UNKNOWN(0, "Unknown error"),
    SA_ERR_NOT_OTT(1, "AP is not \u041e\u0422\u0422"),

    SA_ERR_INCORECT_CODE(2, "Incorrect code at response"),
    SA_ERR_INCORECT_PARAM(3, "Incorrect parameters at response"),
    SA_ERR_OPT43(4, "AP already get DHCP option 43"),

    SA_ERR_IPSEC_DOWN(5, "IPsec disabled"),
    SA_ERR_NOT_IP(6, "Incorrect primary IP"),
    SA_ERR_INCORECT_SERVER(7, "Incorrect IPsec remote gateway"),
    SA_ERR_SETKEY(8, "Call 'setkey' failed"),
    SA_ERR_RACOON(9, "Call 'racoon' failed"),
    SA_ERR_RACOONCTL(10, "Call 'racoonctl' failed"),

    SA_ERR_NOT_MODCFG(11, "Parameters not received via modcfg"),
    SA_ERR_INCORECT_MODCFD(12, "Invalid parameters received via modcfg"),
    SA_ERR_NOT_GRE(13, "No GRE tunnels parameters found"),
    SA_ERR_INCORECT_SUBNET(14, "Incorrect IPsec remote subnet"),

    SA_ERR_NOT_GRE_PING(15, "No ping to GRE mngm"),
    SA_ERR_NOT_GRE_KEEPALIVE_43(16, "No GRE keepalive dst-address found at DHCP option 43"),

    SA_ERR_NOT_CLI_PARAMS(17, "Empty CLI config received"),
    SA_ERR_COMMIT(18, "Applying configuration error"),
    SA_ERR_FORMAT(19, "Configuration command error");

    companion object {
        /**
         * Scans the constants in declaration order for a matching code, so parse(13) gives
         * SA_ERR_NOT_GRE. Null or an unlisted code such as 42 falls back to SA_ERR_UNKNOWN, which
         * code 0 also yields.
         */
        fun parse(code: Int?): ApErrorCode {
            return values().firstOrNull { it.code == code } ?: SA_ERR_UNKNOWN
        }
    }
}
