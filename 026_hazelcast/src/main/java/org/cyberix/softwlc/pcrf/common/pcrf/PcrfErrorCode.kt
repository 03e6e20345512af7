/*
 * Each constant pairs a numeric code, a built-in English pattern and an optional NAS error tag.
 * getMsg looks the constant's name up in one of two property sets read from the classpath once,
 * when the companion initializes. Missing entries fall back to the built-in text, which is then
 * formatted with MessageFormat. The two parse methods map back to a constant from a numeric code
 * or from an "error=" AV pair.
 */
package org.cyberix.softwlc.pcrf.common.pcrf

import java.text.MessageFormat
import java.util.Locale
import java.util.Properties

/**
 * Status codes of the PCRF replies. The code is the number sent in the "code" field (0 is
 * success), the key is the constant name; the message texts live in system.xml (default) and
 * system_en.xml, with {0}-style arguments. A code with an AV pair is reported to the NAS in a
 * Cisco-AVPair "error=<avpair>" and read back from it by parse(String).
 */
enum class PcrfErrorCode(val code: Int, val original: String, val errorAvPair: String?) {
    /**
     * Codes run from 0 to 75 in declaration order with no gaps, so each number belongs to exactly
     * one constant.
     */
    success(0, "Success", null),
    accountLoggonSuccess(1, "Account logon succeeded for {0}", null),
    acctProcessError(2, "Accounting processing error: {0}", null),
    alreadyAuthorized(3, "Session {0} is already authorized", null),
    appsContentNotFound(4, "Apps content not found: {0}", null),
    appsFileNotFound(5, "Apps file not found: {0}", null),
    authorizeInvalidPassword(6, "Invalid password for {0}", null),
    cantGetUserTariffDomain(7, "Can not get tariff domain of user {0}@{1}", null),
    coaRequestFailed(8, "CoA request failed: {0}", null),
    /**
     * The tags are all distinct and hyphenated, unlike the camelCase names, so parse(String)
     * resolves each tag or name to one constant.
     */
    dataTunnelBackupStatus(9, "Data tunnel is in backup status: {0}", "data-tunnel-backup"),
    dataTunnelCanNotApplyQoS(10, "Data tunnel can not apply QoS: {0}", "data-tunnel-qos-failed"),
    dataTunnelCanNotCreateSub(11, "Data tunnel can not create subscriber: {0}", "data-tunnel-sub-failed"),
    dataTunnelCanNotCreateTunnel(12, "Data tunnel can not be created: {0}", "data-tunnel-failed"),
    dataTunnelCreated(13, "Data tunnel created: {0}", "data-tunnel-created"),
    dataTunnelNotUpdateLocation(14, "Data tunnel location not updated: {0}", "data-tunnel-location-failed"),
    dataTunnelRadiusNotConfigured(15, "Data tunnel RADIUS is not configured: {0}", "data-tunnel-radius-not-configured"),
    dataTunnelUpdatedLocation(16, "Data tunnel location updated: {0}", "data-tunnel-location-updated"),
    disabledKafka(17, "Kafka topic {0} is disabled", null),
    disconnected(18, "Disconnected {0}", null),
    domainCanNotApplyQoS(19, "Domain can not apply QoS: {0}", "domain-qos-failed"),
    domainCanNotCreateSub(20, "Domain can not create subscriber: {0}", "domain-sub-failed"),
    domainCanNotCreateTunnel(21, "Domain can not create tunnel: {0}", "domain-tunnel-failed"),
    domainRadiusNotConfigured(22, "Domain RADIUS is not configured: {0}", "domain-radius-not-configured"),
    domainUpdated(23, "Domain updated: {0}", "domain-updated"),
    errorWhileBuildAppsFile(24, "Error while building apps file {0}", null),
    errorWhileGetSessionStat(25, "Error while getting session statistics: {0}", null),
    /**
     * Three placeholders: with ("user1", "home", "timeout") the built-in text gives "Error while
     * loading profile of user user1@home: timeout".
     */
    errorWhileLoadUserProfile(26, "Error while loading profile of user {0}@{1}: {2}", null),
    errorWhileProcessAcct(27, "Error while processing accounting: {0}", null),
    errorWhileProcessAuth(28, "Error while processing authorization: {0}", null),
    errorWhileProcessOttXauth(29, "Error while processing OTT xauth: {0}", null),
    errorWhileRequestService(30, "Error while requesting service: {0}", null),
    /**
     * The pattern has no placeholder, so MessageFormat ignores any arguments passed.
     */
    errorWhileUpdatingTariffQuotas(31, "Error while updating tariff quotas", null),
    errorWhileWhileProcessingRadiusNBI(32, "Error while processing RADIUS NBI request: {0}", null),
    getScriptTrackFailed(33, "Failed to get script tracking: {0}", null),
    incomingParamIsNull(34, "Incoming parameter is null: {0}", null),
    incompletePacket(35, "Incomplete packet, missing {0}", null),
    internalServerError(36, "Internal server error: {0}", null),
    invalidValue(37, "Invalid value of {0}: {1}", null),
    invalidVlanValue(38, "Invalid VLAN value: {0}", null),
    limitOfConnectionsForUser(39, "Limit of connections reached for user {0}@{1}", "limit-of-connections"),
    mandatoryParamNotFound(40, "Mandatory parameter not found: {0}", null),
    mysqlStorageError(41, "MySQL storage error at {0}: {1}", null),
    nasSecretNotFound(42, "NAS secret not found for {0}", null),
    noCoaResponse(43, "No CoA response from {0}", null),
    noServicesAssignedToUser(44, "No services assigned to user {0}", null),
    notDisconnected(45, "Not disconnected {0}", null),
    receivedNonJsonBody(46, "Received a body that is not JSON", null),
    scriptContentDeleteFailed(47, "Failed to delete script content {0}", null),
    scriptDoesntExists(48, "Script {0}@{1} does not exist", null),
    sendRadiusError(49, "Error sending RADIUS packet: {0}", null),
    serviceActivated(50, "Service activated: {0}", "service-activated"),
    serviceDeactivated(51, "Service deactivated: {0}", "service-deactivated"),
    serviceNotActivated(52, "Service not activated: {0}", "service-not-activated"),
    serviceNotDeactivated(53, "Service not deactivated: {0}", "service-not-deactivated"),
    serviceNotFound(54, "Service {0}@{1} not found", null),
    sessionToCoaNotFound(55, "Session for CoA not found: {0}", null),
    sessionWrongStatus(56, "Session {0} at {1} (vrf {2}) has a wrong status", null),
    ssidIsLocked(57, "SSID {0}@{1} is locked", "ssid-locked"),
    ssidRequireOpt82(58, "SSID {0}@{1} requires option 82", "ssid-require-opt82"),
    subnetCheckError(59, "Subnet check error: {0}", null),
    subnetNotFound(60, "Subnet not found: {0}", null),
    subscriberAppsNotReauth(61, "Subscriber apps not reauthorized: {0}", "apps-not-reauth"),
    subscriberAppsReauth(62, "Subscriber apps reauthorized: {0}", "apps-reauth"),
    subscriberFiltersNotReauth(63, "Subscriber filters not reauthorized: {0}", "filters-not-reauth"),
    subscriberFiltersReauth(64, "Subscriber filters reauthorized: {0}", "filters-reauth"),
    subscriberServicesNotReauth(65, "Subscriber services not reauthorized: {0}", "services-not-reauth"),
    subscriberServicesReauth(66, "Subscriber services reauthorized: {0}", "services-reauth"),
    subscriberSessionNotFound(67, "Subscriber session not found: {0}", "session-not-found"),
    subscriberSessionUnauth(68, "Subscriber session is not authorized: {0}", "session-unauth"),
    unexpectedCommand(69, "Unexpected command {0}", null),
    unknownCoaResponseStatus(70, "Unknown CoA response status: {0}", null),
    unknownCommand(71, "Unknown command {0}", null),
    unknownInternalServerError(72, "Unknown internal server error", null),
    urlFilterNotFound(73, "URL filter not found: {0}", null),
    userSessionNotFound(74, "User session {0} (vrf {1}) at {2} not found", null),
    wrongType(75, "Wrong type of {0}: {1}", null);

    /**
     * The key is the constant name, which is also the property key looked up in system.xml and
     * system_en.xml.
     */
    val key: String get() = name

    /**
     * The message of the locale's bundle (the default one for null or a non-English locale),
     * formatted with the arguments; without arguments the pattern is returned as it stands.
     */
    fun getMsg(locale: Locale? = null, vararg errorMsgParams: Any?): String {
        // Only the language is compared, so en_US and en_GB both pick the English set.
        val props = if (locale != null && locale.language == Locale.ENGLISH.language) EN_MSG else DEFAULT_MSG
        // An entry missing from the chosen set falls back to the built-in pattern.
        val pattern = props.getProperty(name, original)
        // Locale.ROOT keeps formatting independent of the JVM default, e.g. 1234 renders as
        // "1,234". An apostrophe in a pattern is MessageFormat's quote character and must be
        // doubled.
        return if (errorMsgParams.isEmpty()) pattern else MessageFormat(pattern, Locale.ROOT).format(errorMsgParams)
    }

    companion object {
        /**
         * Prefix of the NAS error pair; getErrorAvPair writes it and parse(String) searches for
         * it.
         */
        const val AVPAIR_PREFIX = "error="

        /**
         * A resource that is not on the classpath yields an empty set, so every message then uses
         * its built-in text.
         */
        private val DEFAULT_MSG = load("/system.xml")
        private val EN_MSG = load("/system_en.xml")

        /**
         * A linear search over all constants; an unknown number gives null.
         */
        @JvmStatic
        fun parse(code: Int): PcrfErrorCode? = values().firstOrNull { it.code == code }

        /** Reads an AV pair such as "error=ssid-locked"; null when it names no code. */
        @JvmStatic
        fun parse(avpair: String?): PcrfErrorCode? {
            // A null pair gives -1 and so null; the prefix may appear anywhere, e.g. in
            // "subscriber:error=ssid-locked".
            val i = avpair?.indexOf(AVPAIR_PREFIX) ?: -1
            if (i < 0) return null
            // The text after the prefix is trimmed, so "error= ssid-locked " still resolves to
            // ssidIsLocked.
            val value = avpair!!.substring(i + AVPAIR_PREFIX.length).trim()
            // A constant name also matches, so "error=subnetNotFound" gives subnetNotFound
            // although it has no tag; a null tag never equals the non-null value.
            return values().firstOrNull { value == it.errorAvPair || value == it.name }
        }

        private fun load(resource: String): Properties = Properties().apply {
            // Expects the Java XML properties format; use closes the stream after loading.
            PcrfErrorCode::class.java.getResourceAsStream(resource)?.use { loadFromXML(it) }
        }
    }
}
