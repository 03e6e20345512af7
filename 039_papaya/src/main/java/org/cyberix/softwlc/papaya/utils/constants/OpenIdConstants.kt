package org.cyberix.softwlc.papaya.utils.constants

object OpenIdConstants {

    // Param names of openid
    const val RESPONSE_TYPE_PARAM_NAME: String = "response_type"
    const val CLIENT_ID_PARAM_NAME: String = "client_id"
    const val SCOPE_PARAM_NAME: String = "scope"
    /**
     * Carries a signed request object in place of separate query parameters.
     */
    const val REQUEST_PARAM_NAME: String = "request"

    // Additional parameters for OTP flow
    const val OTP_CODE_PARAM_NAME: String = "otpCode"
    /**
     * Ties the OTP code to the transaction that started it.
     */
    const val TRANSACTION_ID_PARAM_NAME: String = "transactionId"

    // Relative paths of openid providers
    const val OPENID_CONFIGURATION_LINK_NAME = "openid-configuration"
}
