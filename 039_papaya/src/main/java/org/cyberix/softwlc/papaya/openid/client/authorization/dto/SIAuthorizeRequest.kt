/*
 * Describes an authorization request as a kotlinx.serialization class, with required values in the
 * constructor and optional ones set afterwards.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SIAuthorizeRequest(
	@SerialName("response_type")
	val responseType: String,

	@SerialName("client_id")
	val clientId: String,

	val scope: String, //Request scopes

	val version: String, //Version of request

	val nonce: String, //Session's nonce

	@SerialName("acr_values")
	val acrValues: String,

	val iss: String,

	val aud: String,

	@SerialName("client_notification_token")
	val clientNotificationToken: String,

	@SerialName("notification_uri")
	val notificationUri: String,
) {
	/**
	 * The optional fields are mutable and default to null, so callers assign them after
	 * construction. Under default Json settings, a field still at its null default is left out of
	 * the encoded output.
	 */
	@SerialName("max_age")
	var maxAge: Int? = null

	@SerialName("login_hint")
	var loginHint: String? = null

	@SerialName("login_hint_token")
	var loginHintToken: String? = null

	@SerialName("binding_message")
	var bindingMessage: String? = null

	@SerialName("client_name")
	var clientName: String? = null

	@SerialName("context")
	var context: String? = null

	@SerialName("correlation_id")
	var correlationId: String? = null

	@SerialName("ui_locales")
	var uiLocales: String? = null
}
