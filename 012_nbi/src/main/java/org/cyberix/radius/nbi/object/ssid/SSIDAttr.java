/*
 * Defines each SSID attribute an API request may set, and how its value is checked and translated.
 * Each constant pairs its own name with a second name kept in dbName, a description, a compiled
 * pattern for allowed values, an optional enum class used to map values by reflection, and a flag
 * read through isNotifyPcrf. Callers find a constant with getByName or getByDbName. They then pass
 * raw text through validateValue, which checks it against the pattern and, if the constant has an
 * enum class, turns it into that enum's text form. getValueForXml maps stored values the other way
 * through the same enum class. isExtended puts five constants in a separate group from all the
 * rest.
 */
package org.cyberix.radius.nbi.object.ssid;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Both static lookups walk values() in declaration order and return the first match, so moving
 * constants changes which one wins when two share a dbName.
 */
public enum SSIDAttr {

    /**
     * The list part takes 0 to 19 IDs that each end in a comma, then one last ID, so it holds at
     * most 20 IDs. Each ID alternative covers one band: 1-9, 10-99, 100-999, 1000-1009, 1010-1099,
     * 1100-1999, 2000-3999, 4000-4089 and 4090-4094. For example, "4095" fails because 409[0-4]
     * stops at 4 and 40[0-8][0-9] rejects a third digit of 9. Because validateValue uses
     * matches(), a lone "!" is accepted as the other whole-input alternative.
     */
    Vlan_ID("vlanid", "When a wireless client connects to the AP (NAS) by using this VAP (SSID), the AP (NAS) tags all traffic from the wireless client with the VLAN ID you enter unless you enter the untagged VLAN ID or use a RADIUS server to assign a wireless client to a VLAN. The range for the VLAN ID is 1-4094. If you use RADIUS-based authentication for clients, you can optionally add the following attributes to the appropriate file in the RADIUS or AAA server to configure a VLAN for the client: The RADIUS-assigned VLAN ID overrides the VLAN ID you configure for the VAP (SSID).",
            "^((([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|100[0-9]|10[1-9][0-9]|1[1-9][0-9][0-9]|[2-3][0-9][0-9][0-9]|409[0-4]|40[0-8][0-9])[,]){0,19}"
                    + "([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|100[0-9]|10[1-9][0-9]|1[1-9][0-9][0-9]|[2-3][0-9][0-9][0-9]|409[0-4]|40[0-8][0-9]))|[!]$",
            null, true),
    /**
     * Only one digit from 0 to 7 passes, so "8" and "07" are both rejected. This constant uses the
     * five-argument constructor with the flag set to true.
     */
    Vlan_Priority("vlanPrio", "VLAN priority. Available values: 0-7. Only for Priority = 802.1p", "^[0-7]$", null, true),
    /**
     * This pattern has no ^ or $ anchors, but matches() needs the whole input to match. So
     * "Operational" passes and "operational!" fails.
     */
    Ssid_Status("", "Set 'locked' if you want deactivate SSID. Otherwise set 'operational'. By default is 'operational'.", "([oO][pP][eE][rR][aA][tT][iI][oO][nN][aA][lL]|[lL][oO][cC][kK][eE][dD])", null),
    VAP_Status("status", "Set 'up' to enable network at appointment to AP, or set 'down' to disable.", "^(up|down)$", null, true),
    Radio("radio", "Select one of the following Radio interface for VAP: ALL, ALL24, ALL5.", "^(ALL|ALL24|ALL5)$", null),
    /**
     * The value must be 0, 1 or 2, and it is then passed to SecurityType.getByValue. The text
     * returned to the caller is whatever that lookup produces, not the raw digit.
     */
    Security_Type("", "Select one of the following Security modes for this VAP: None - 0, WPA Personal - 1, WPA Enterprise - 2.", "^(0|1|2)$", SecurityType.class),
    /**
     * The boolean pattern accepts any mix of letter case, such as "TRUE" or "fAlSe". No enum class
     * is set, so validateValue returns the text exactly as it was given.
     */
    Validate_SSID_Radius_Accounting("validateSsidRadiusAcc", "Validate SSID, set 'true' to enable and 'false' to disable", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Ssid_Type("", "Select one of the following SSID types: Hotspot - 0, Enterprise - 1, Equipment - 2.", "^(0|1|2)$", SsidType.class),
    WPA_Support("wpaen", "If you have a mix of clients, some of which support WPA2-AES and others which support only the original WPA-TKIP, set 'true'. "
            + "This lets both WPA and WPA2 client stations associate and authenticate, but uses the more robust WPA2 for clients who support it. "
            + "This WPA configuration allows more interoperability, at the expense of some security. Only for 'WAP Personal' and 'WAP Enterprise' security mode. 'true' or 'false'",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    WPA2_Support("wpa2AesEn", "If all client stations on the network support WPA2, we suggest using WPA2 which provides the best security per the IEEE 802.11i standard. Only for 'WAP Personal' and 'WAP Enterprise' security mode. 'true' or 'false'",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    WPA3_Support("wpa3", "If all client stations on the network support WPA3, we suggest using WPA3 which provides the best security per the IEEE 802.11i standard. Only for 'WAP Personal' and 'WAP Enterprise' security mode. 'true' or 'false'",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Band_Steer("bandSteering", "You can enable or disable a band steer mode (true|false).", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Support_80211k("support80211k", "Support 802.11k (true|false)", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    PMKSA_Caching("pmksaCaching", "Enable or disable PMKSA caching (true|false). By default enable.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Broadcast_SSID("broadcastSsid", "Broadcast SSID, set 'true' to enable and 'false' to disable", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Wireless_Multicast_Forwarding("wmfEnabled", "Enable or disable (true|false) wireless multicast forwarding",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * The key must be 8 to 63 characters, each from space (0x20) to tilde (0x7E). A 7-character
     * key and any key with a tab or a non-ASCII letter are rejected.
     */
    WPA_Key("wpakey", "The Pre-shared Key is the shared secret key for WPA Personal only. Enter a string of at least 8 characters to a maximum of 63 characters. "
            + "Acceptable ASCII printable characters with codes in range [0x20-0x7E].", "^[\\x20-\\x7e]{8,63}$", null),
    /**
     * After the 0-2 check, MacAuthType.getByValue decides the text that validateValue returns.
     */
    MAC_Auth_Type("macCAuthType", "You can configure a global list of MAC addresses that are allowed or denied access to the network. "
            + "Select the type of MAC Authentication to use: disable - 0, local - 1, radius - 2.", "^(0|1|2)$", MacAuthType.class),
    /**
     * The pattern accepts 1, 2 or 3, and each accepted value is then resolved through
     * PolicyType.getByValue.
     */
    Policy_Type("policy", "Global MAC list management policy. Select the value: Block - All MACs that are selected will be blocked (black), if Allow - All MACs will be skipped(white)",
            "^(1|2|3)$", PolicyType.class),
    MFP("mfp", "Provides security for the otherwise unprotected and unencrypted 802.11 management frames. Only for 'WAP Personal' and 'WAP Enterprise' security mode. "
            + "Select one of the following type: 'Not Required' - 0, 'Capable'- 1, 'Required' -2. By default 'Capable' (1) is selected.", "^(0|1|2)$", MfpType.class),
    /**
     * The alternatives cover 0-86400 as follows: 86400 exactly, 86000-86399, 80000-85999,
     * 10000-79999, and any one to four digits. For example, "86401" fails every branch, and "300"
     * passes through [0-9]{1,4}.
     */
    Broadcast_Key_Refresh_Rate("brcstRfrshRate", "Enter a value to set the interval at which the broadcast (group) key is refreshed for clients associated to this VAP (SSID) "
            + "(the default is 300). The valid range is 0-86400 seconds. A value of 0 indicates that the broadcast key is not refreshed. Broadcast key is not refreshed when Fast Transition Mode is enabled "
            + "on the VAP (SSID). Only for 'WAP Personal' and 'WAP Enterprise' security mode.", "^(86400|86[0-3][0-9]{2}|8[0-5][0-9]{3}|[1-7][0-9]{4}|[0-9]{1,4})$", null),
    Vlan_Trunk("vlanTrunk", "Enable (true) VLAN trunk mode. In trunk mode all tagged traffic from uplink forwards to clients without untagging. "
            + "For configuring VLAN ID you need use RADIUS vendor specific option - Cyberix-Additional-Vlans.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    General_Mode("generalMode", "If you enable General Mode, tagged and untagged traffic will be transmitted through customizable VAP.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * The three branches overlap, but together they cover 1-999, 10-3999 and 4000-4094, so the
     * range is 1-4094. "0" and "4095" are rejected.
     */
    General_Vlan_Id("generalVlanId", "If you disable General Vlan Id, untagged traffic is transmitted through a custom VAP pass-through way."
            + "If you enable General Vlan Id, tagged traffic is transmitted through a custom VAP with removal/hanging of the specified VLAN-ID. The valid range is 1-4094. Default value is 1.",
            "^([1-9][0-9]{0,2}|[1-3][0-9]{1,3}|40[0-8][0-9]|409[0-4])$", null),
    /**
     * This reuses the 0-86400 pattern from Broadcast_Key_Refresh_Rate, so a change to one range
     * does not carry over to the other.
     */
    Session_Key_Refresh_Rate("sessionRfrshRate", "Enter a value to set the interval at which the AP (NAS) will refresh session (unicast) keys for each client associated to the VAP (SSID). "
            + "The valid range is 0-86400 seconds. A value of 0 indicates that the broadcast key is not refreshed. Only for 'WPA Enterprise' security mode.", "^(86400|86[0-3][0-9]{2}|8[0-5][0-9]{3}|[1-7][0-9]{4}|[0-9]{1,4})$", null),
    Pre_Authentication("preauth", "Only for 'WAP Personal' and 'WAP Enterprise' security mode, you can enable pre-authentication for WPA2 clients."
            + "Set 'true' (otherwise 'false') if you want WPA2 wireless clients to send pre-authentication packet. "
            + "The pre-authentication information will be relayed from the AP the client is currently using to the target AP. " + "Enabling this feature can help speed up authentication for roaming clients who connect to multiple APs."
            + "This option does not apply if you selected WPA for WPA Versions because the original WPA does not support this feature.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * The digits 0 to 3 pass the pattern and are then mapped through ActiveServer.getByValue.
     */
    Active_Server("activeServer", "The RADIUS IP address and key for up to four RADIUS servers can be configured on the AP (NAS). "
            + "Select which of the four RADIUS servers the VAP (SSID) should contact to authenticate wireless clients. " + "0 - primary, 1 - backupone, 2 - backuptwo, 3 - backupthree.", "^(0|1|2|3)$",
            ActiveServer.class),
    Use_Global_Radius("useglobalradius", "By default each VAP (SSID) uses the global RADIUS settings that you define for the AP (NAS) at the top of the VAP (SSID) page. "
            + "However, you can configure each VAP (SSID) to use a different set of RADIUS servers. To use the global RADIUS server settings, set to 'true'. To use a separate RADIUS server for the VAP (SSID), set to 'false'. ",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Radius_IP_Address("radiusip", "Enter the IPv4 address for the primary RADIUS server for this VAP (SSID).", "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$",
            null),
    Radius_IP_Address_1("radiusip1", "Enter up to three IPv4 address to use as the backup RADIUS servers for this VAP (SSID). " + "If authentication fails with the primary server, each configured backup server is tried in sequence.",
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$", null),
    Radius_IP_Address_2("radiusip2", "Enter up to three IPv4 address to use as the backup RADIUS servers for this VAP (SSID). " + "If authentication fails with the primary server, each configured backup server is tried in sequence.",
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$", null),
    Radius_IP_Address_3("radiusip3", "Enter up to three IPv4 address to use as the backup RADIUS servers for this VAP (SSID). " + "If authentication fails with the primary server, each configured backup server is tried in sequence.",
            "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$", null),
    /**
     * The key must be 1 to 60 characters from the class shown. A space, a quote or a 61st
     * character causes a rejection. Keys -1 to -3 repeat the same literal.
     */
    Radius_Key("radiuskey", "The RADIUS Key is the shared secret key for the global RADIUS server. You can use up to 63 standard alphanumeric and special characters. "
            + "The key is case sensitive, and you must configure the same key on the AP (NAS) and on your RADIUS server.", "^[a-zA-Z0-9#+._&*)(?@!$%,^~`\\-\\/]{1,60}$", null),
    Radius_Key_1("radiuskey1", "Enter the RADIUS key associated with the configured backup RADIUS servers. The server at RADIUS IP Address-1 uses RADIUS Key-1.",
            "^[a-zA-Z0-9#+._&*)(?@!$%,^~`\\-\\/]{1,60}$", null),
    Radius_Key_2("radiuskey2", "Enter the RADIUS key associated with the configured backup RADIUS servers. The server at RADIUS IP Address-2 uses RADIUS Key-2.",
            "^[a-zA-Z0-9#+._&*)(?@!$%,^~`\\-\\/]{1,60}$", null),
    Radius_Key_3("radiuskey3", "Enter the RADIUS key associated with the configured backup RADIUS servers. The server at RADIUS IP Address-3 uses RADIUS Key-3.",
            "^[a-zA-Z0-9#+._&*)(?@!$%,^~`\\-\\/]{1,60}$", null),
    /**
     * The pattern takes true or false in any letter case, and UpDownEnum.getByValue then maps it.
     * So the returned text comes from that enum and not from the caller's input.
     */
    Radius_Accounting("radiusaccount", "Select this option to track and measure the resources a particular user has consumed such as system time, amount of data transmitted and received, and so on. "
            + "If you enable RADIUS accounting, it is enabled for the primary RADIUS server and all backup servers. 'true' to enabled, 'false' to disabled.",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", UpDownEnum.class),
    /**
     * The branches give 30-99, 100-9999, 10000-79999, 80000-85999, 86000-86399 and 86400. For
     * example, "29" is rejected because [3-9][0-9] needs a first digit of 3 or more.
     */
    Radius_Accounting_Period("radiusAcctPeriod", "Period of sending accounting messages on RADIUS server, in seconds. Minimum value is 30, maximum - 86400",
            "^(86400|86[0-3][0-9]{2}|8[0-5][0-9]{3}|[1-7][0-9]{4}|[1-9][0-9]{2,3}|[3-9][0-9])$", null),
    /**
     * The range is 1-65534, built from 1-9999, 10000-59999, 60000-64999, 65000-65499, 65500-65529
     * and 65530-65534. For example, "0" and "65535" both fail.
     */
    Radius_Port("apBssRadiusPort", "Port of RADIUS-server. The valid range is 1-65534. Default value is 1812.",
            "^(6553[0-4]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{0,3})$", null),
    Station_Isolation("stationIsolation", "When Station Isolation is disabled (false), wireless clients can communicate with one another normally by sending traffic through the AP (NAS). "
            + "When Station Isolation is enabled (true), the AP (NAS) blocks communication between wireless clients on the same VAP (SSID). "
            + "The AP (NAS) still allows data traffic between its wireless clients and wired devices on the network, across a WDS link, and with other wireless clients associated with a different VAP (SSID), but not among wireless clients.",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * Only 0 or 1 pass, and SSIDPriority.getByValue then maps the value.
     */
    Priority("priority", "DSCP - 0 or 802.1p - 1", "^(0|1)$", SSIDPriority.class),
    Client_Qos_Mode("qosMode", "Enable (true) or disable (false) QoS operation on the VAP (SSID) selected in the VAP (SSID) menu. "
            + "QoS must be enabled globally (from the Client QoS Global Admin Mode field) and on the VAP (QoS Mode field) for the Client QoS settings to be applied to wireless clients.",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", OnOffEnum.class),
    /**
     * ".*" accepts any text, including an empty string. However, '.' does not match line
     * terminators by default, so a value that contains a newline still fails matches().
     */
    DiffServ_Policy_Up("policyUp", "Select the name of the DiffServ policy applied to traffic sent to the AP (NAS) in the inbound (up) direction. Use 'RetrievePolicyMapList' to get list of policy map.", ".*",
            null),
    DiffServ_Policy_Down("policyDown", "Select the name of the DiffServ policy applied to traffic from the AP (NAS) in the outbound (down) direction. Use 'RetrievePolicyMapList' to get list of policy map.",
            ".*", null),
    /**
     * The range is 0-1331200, built from 0-999999, 1000000-1299999, 1300000-1329999,
     * 1330000-1330999, 1331000-1331199 and 1331200 exactly. "1331201" is rejected. The three limit
     * constants after this one reuse the same literal.
     */
    Bandwidth_Limit_Down("bwMaxDown", "Enter the maximum allowed transmission rate from the AP (NAS) to the wireless client in kilobits per second. The valid range is 0-1331200 Kbps. "
            + "A non-zero configured value is rounded down to the nearest 64 Kbps value for use in the AP (NAS), but to no less than 64 Kbps. A value of 0 means that the bandwidth maximum limit is not enforced in this direction.",
            "^(1331200|1331[0-1][0-9]{2}|1330[0-9]{3}|13[0-2][0-9]{4}|1[0-2][0-9]{5}|[0-9]{1,6})$", null),
    Bandwidth_Limit_Up("bwMaxUp", "Enter the maximum allowed client transmission rate to the AP (NAS) in kilobits per second. The valid range is 0-1331200 Kbps. "
            + "A non-zero configured value is rounded down to the nearest 64 Kbps value for use in the AP (NAS), but to no less than 64 Kbps. A value of 0 means that the bandwidth maximum limit is not enforced in this direction.",
            "^(1331200|1331[0-1][0-9]{2}|1330[0-9]{3}|13[0-2][0-9]{4}|1[0-2][0-9]{5}|[0-9]{1,6})$", null),
    VAP_Limit_Down("vapLimitDown", "Enter the summary allowed transmission rate from the AP (NAS) to all wireless clients of SSID in kilobits per second. The valid range is 0-1331200 Kbps. "
            + "A value of 0 means that the bandwidth maximum limit is not enforced in this direction.",
            "^(1331200|1331[0-1][0-9]{2}|1330[0-9]{3}|13[0-2][0-9]{4}|1[0-2][0-9]{5}|[0-9]{1,6})$", null),
    VAP_Limit_Up("vapLimitUp", "Enter the summary allowed transmission rate from all wireless clients of SSID to the AP (NAS) in kilobits per second. The valid range is 0-1331200 Kbps. "
            + "A value of 0 means that the bandwidth maximum limit is not enforced in this direction.",
            "^(1331200|1331[0-1][0-9]{2}|1330[0-9]{3}|13[0-2][0-9]{4}|1[0-2][0-9]{5}|[0-9]{1,6})$", null),
    Check_Minimal_Signal("checkMinimalSignal", "Enable (true) or disable (false) minimum signal checking.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * A value is accepted only if it is "-100" or a minus sign followed by 1-99 with no leading
     * zero. "-0", "-101" and "50" are all rejected.
     */
    Minimal_Signal_Level("minimalSignalLevel", "Minimum signal level, dBm. Range: [-100...-1], default: -100", "^(-100|-[1-9][0-9]{0,1})$", null),
    /**
     * The range is 1-300, built from 1-99, 100-299 and 300. "0" and "301" fail.
     */
    Minimal_Signal_Timeout("minimalSignalTimeout", "Minimum signal timeout, sec. Range: [1...300]", "^(300|[1-2][0-9]{2}|[1-9][0-9]?)$", null),
    /**
     * This is a boolean pattern. Because OnOffEnum is attached, validateValue returns
     * OnOffEnum.getByValue's result instead of "true" or "false".
     */
    Fast_Transition_Mode("apFbtEnabled", "Fast BSS Transition mode for the VAP (SSID). Flag to indicate whether FT authentication is permitted. "
            + "The FT authentication is valid for WPA2 Personal or WPA2 Enterprise security. " + "By default FBT mode is disabled (false). Set 'true' to enable.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$",
            OnOffEnum.class),
    FT_over_DS("apFbtOverDSEnabled", "You can enable or disable FT Over DS Mode. Enabling indicates support for FBT using Over-The-DS mechanism. "
            + "By default FT over DS is disabled (false). Set 'true' to enable. Only for 'WAP Personal' and 'WAP Enterprise' security mode.", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$",
            OnOffEnum.class),
    R0_key_Holder("apFbtR0KeyHolderID", "The NAS identifier to be sent in radius Access Request Message. The NAS Identifier is used as R0 Key holder ID. Only for 'WAP Personal' and 'WAP Enterprise' security mode.",
            ".*", null),
    R1_key_Holder("apFbtR1KeyHolderID", "The R1 key Holder ID that names the holder of PMK-R1 in the authenticator. Only for 'WAP Personal' and 'WAP Enterprise' security mode.", ".*",
            null),
    /**
     * The range is 0-65535, built from 0-9999, 10000-59999, 60000-64999, 65000-65499, 65500-65529
     * and 65530-65535.
     */
    MDID("apFbtMobilityDomainID", "This defines the Mobility Domain identifier (MDID) of the FBT VAP (SSID). The MDID is used to indicate a group of APs within an ESS, between which a STA can use fast BSS transition services. "
            + "Fast BSS transitions are allowed only between APs that have the same MDID and are within the same ESS. They are not allowed between APs with different MDIDs or in different ESSs. "
            + "Default value is 0. Only for 'WAP Personal' and 'WAP Enterprise' security mode.", "^(6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[0-9]{1,4})$", null),
    /**
     * The shortest branch needs at least four digits, so the lowest value is 1000. The nested
     * branches starting with 4 allow values up to 4294967295. For example, "999" and "4294967296"
     * are rejected.
     */
    Reassociation_Deadline("apFbtReassociationDeadline", "The time during which the target AP (NAS) retains the PTKSA and any resources for a station while waiting for the Re-association request from the station. "
            + "Default value is 1000 time units. Only for 'WAP Personal' and 'WAP Enterprise' security mode.",
            "^([1-9][0-9]{3,8}|[1-3][0-9]{9}|4([01][0-9]{8}|2([0-8][0-9]{7}|9([0-3][0-9]{6}|4([0-8][0-9]{5}|9([0-5][0-9]{4}|6([0-6][0-9]{3}|7([01][0-9]{2}|2([0-8][0-9]|9[0-5])))))))))$",
            null),
    CP_Admin_Mode("apCaptivePortalAdminMode", "The flag to use Captive Portal. If this flag is true than attributes apCaptivePortalVirtualPortalName, apCaptivePortalProtocolMode, "
            + "apCaptivePortalVerifyMode, apCaptivePortalURLRedirectMode, apCaptivePortalRedirectURL will be available", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * The name must be 1 to 32 characters, each a space, a word character or a hyphen. This
     * constant sets the flag read by isNotifyPcrf to true.
     */
    CP_Web_Portal("apCaptivePortalVirtualPortalName", "Web portal name", "^[ \\w-]{1,32}$", null, true),
    CP_Protocol("apCaptivePortalTinyproxyTransportMode", "The protocol used. For example HTTP, HTTPS or Auto in any register", "^([hH][tT][tT][pP])|([hH][tT][tT][pP][sS])|([aA][uU][tT][oO])$",
            null),
    CP_Verification("apCaptivePortalVerifyMode", "Type of inspection. 'CaptivePortal' only", "^([Cc][Aa][Pp][Tt][Ii][Vv][Ee][Pp][Oo][Rr][Tt][Aa][Ll])$", null),
    CP_External("apCaptivePortalExternalMode", "Enable the use of an external portal. If this flag is true than attributes apCaptivePortalExternalUrl, apCaptivePortalAwayTime, apCaptivePortalSessionTimeout will be available",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    CP_External_URL("apCaptivePortalExternalUrl", "URL of external portal address.", "^https?://[-_&?=0-9.a-zA-Zа-яА-Я:/]{0,160}", null),
    /**
     * The range is 0-1440, built from 0-999, 1000-1399, 1400-1439 and 1440. The session timeout
     * below uses the same range.
     */
    CP_Away_Time("apCaptivePortalAwayTime", "Time, in minutes, during which the information is stored on the client's TD, if the client disconnected", "^([0-9]{1,3}|1[0-3][0-9]{2}|14[0-3][0-9]|1440)$",
            null),
    CP_Session_Timeout("apCaptivePortalSessionTimeout", "The duration of the client's session, in minutes", "^([0-9]{1,3}|1[0-3][0-9]{2}|14[0-3][0-9]|1440)$", null),
    CP_Permitted_IP("apCaptivePortalPermittedIp", "Permitted IP for after authorization state", "^(?:(?:25[0-5]|2[0-4][0-9]"
            + "|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$", null),
    TLS_Enable("tlsEnabled", "Enable ('true') or disable ('false') TLS support", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    TLS_Required("tlsRequired", "Enable ('true') or disable ('false') required TLS authentication (TLS must be enabled to use this option)",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    Roaming_Signal_Level("roamingSignalLevel", "Roaming disconnect signal level, dBm. Range: [-100...-1], default: -100", "^(-100|-[1-9][0-9]{0,1})$", null),
    /**
     * The first alternative accepts an empty string. Otherwise the lookahead limits the whole
     * value to 1-235 characters, split by dots into labels of 1-63 characters. No label may start
     * with '-' or '_', and no "--" or "__" may appear from a label's start onward. For example,
     * "a.b-c" passes and "-a.b" fails.
     */
    User_Mobility_Domain("apCaptivePortalUserMobilityDomain", "User mobility domain for roaming service", "^$|(?=^.{1,235}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*" +
            "((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)", null),
    Schedule_Work_Time("scheduler", "Enable or disable (true|false) schedule of working time for current SSID", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * An example is "1 08:00-22:30". Hours may be 0-23, with or without a leading zero, and
     * minutes must be 30, 0 or 00. So "1 08:15-22:30" is rejected. Each of the other weekday
     * constants repeats the same pattern literal.
     */
    Schedule_For_Monday("monday", "Schedule of working time for monday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                          + "and 0 means no work on that day. For example '1 08:00-22:30' or '0 00:00-00:00'",
                        "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    Schedule_For_Tuesday("tuesday", "Schedule of working time for tuesday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                            + "and 0 means no work on that day. Time period must be rounded up to half an hour. For example '1 08:00-22:30' or '0 00:00-00:00'",
                        "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    Schedule_For_Wednesday("wednesday", "Schedule of working time for wednesday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                              + "and 0 means no work on that day. Time period must be rounded up to half an hour. For example '1 08:00-22:30' or '0 00:00-00:00'",
                         "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    Schedule_For_Thursday("thursday", "Schedule of working time for thursday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                            + "and 0 means no work on that day. Time period must be rounded up to half an hour. For example '1 08:00-22:30' or '0 00:00-00:00'",
                        "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    Schedule_For_Friday("friday", "Schedule of working time for friday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                          + "and 0 means no work on that day. Time period must be rounded up to half an hour. For example '1 08:00-22:30' or '0 00:00-00:00'",
                     "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    Schedule_For_Saturday("saturday", "Schedule of working time for saturday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                              + "and 0 means no work on that day. Time period must be rounded up to half an hour. For example '1 08:00-22:30' or '0 00:00-00:00'",
                        "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    Schedule_For_Sunday("sunday", "Schedule of working time for sunday in format '[1|0] HH:mm-HH:mm', where 1 means to work in a specified period "
                                        + "and 0 means no work on that day. Time period must be rounded up to half an hour. For example '1 08:00-22:30' or '0 00:00-00:00'",
                      "^[0|1]\\s(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})-(\\d|[0-1]\\d|2[0-3]):(30|0{1,2})$", null),
    /**
     * This uses the same label rules as User_Mobility_Domain, but it has no empty alternative and
     * the total length is 1-200. The flag for isNotifyPcrf is true.
     */
    Bridge_Location("bridgeLocation", "Bridge, location name at ESR", "(?=^.{1,200}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)",
            null, true),
    /**
     * With matches(), the value is either a name of 1 to 31 characters that starts with a letter,
     * or the exact text "1".
     */
    VRF("vrf", "Virtual Routing and Forwarding instance", "^[A-Za-z][A-Za-z0-9_-]{0,30}|1$", null, true),
    Switch_Community("switchCommunity", "Switch Community at ESR", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null, true),
    Opt82_Require("opt82Require", "Option 82 required", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * Only 0 or 1 pass, and TrafficMode.getByValue maps them. The flag for isNotifyPcrf is also
     * set to true.
     */
    Traffic_Mode("trafficModeVAP", "Traffic mode (1 tunnel, 0 local)", "^(0|1)$", TrafficMode.class, true),
    Accounting_Wait_Ip("accountingWaitIp", "Enable/disable Accounting wait IP", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * The value must be a single digit, 0-9. The auth retry count below has the same rule.
     */
    Ap_Bss_Radius_Acct_Retry_Count("apBssRadiusAcctRetryCount", "RADIUS accounting retry count", "^[0-9]$", null),
    /**
     * The branches together cover 1-86400. For example, "0" fails every branch, "10050" matches
     * 100[1-9][0-9], and "86401" is rejected.
     */
    Ap_Bss_Radius_Acct_Retry_Timeout("apBssRadiusAcctRetryTimeout", "RADIUS accounting retry count", "^([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|1000[0-9]|100[1-9][0-9]|"
                                             + "10[1-9][0-9][0-9]|1[1-9][0-9][0-9][0-9]|[2-7][0-9][0-9][0-9][0-9]|86400|86[0-3][0-9][0-9]|8[0-5][0-9][0-9][0-9])$", null),
    Ap_Bss_Radius_Auth_Retry_Count("apBssRadiusAuthRetryCount", "RADIUS authenticate retry count", "^[0-9]$", null),
    Ap_Bss_Radius_Auth_Retry_Timeout("apBssRadiusAuthRetryTimeout", "RADIUS authenticate retry count", "^([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]" +
                                             "|1000[0-9]|100[1-9][0-9]|10[1-9][0-9][0-9]|1[1-9][0-9][0-9][0-9]|[2-7][0-9][0-9][0-9][0-9]|86400|"
                                             + "86[0-3][0-9][0-9]|8[0-5][0-9][0-9][0-9])$", null),
    /**
     * The range is 1-60, built from 1-9, 10-59 and 60.
     */
    Ap_Bss_Supp_Timeout("apBssSuppTimeout", "Supplicant Timeout", "^([1-9]|[1-5][0-9]|60)$", null),
    /**
     * Only 1 through 10 are accepted.
     */
    Ap_Bss_Max_R_Eeq("apBssMaxREeq", "Quantity Resend", "^([1-9]|10)$", null),
    /**
     * These are the same label rules as User_Mobility_Domain, with the total length limited to
     * 1-235. An empty value is not accepted here.
     */
    Radius_Domain("radiusDomain", "Domain, используемый при авторизации пользователей", "(?=^.{1,235}$)(^((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63}\\.)*" +
        "((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})$)", null),
    /**
     * The value must be exactly 16 ASCII letters or digits, with no other characters.
     */
    ApFbtRrbKey("apFbtRrbKey", "RRB key", "^[a-zA-Z0-9]{16}$", null),
    /**
     * The value must be 1 to 40 characters from the class shown, and the lookahead rejects any
     * value that contains "__".
     */
    hotspot20("hotspot20", "Hotspot 2.0", "(?!^.*(__).*$)(^[A-Za-z0-9-_\\.]{1,40}$)", null),
    /**
     * The value may be empty or up to 255 characters long, as long as it contains none of the
     * listed characters.
     */
    MacList("macList", "macList","^[^=@+#$%^&*|']{0,255}$",null),
    DPI_Step_Logic("dpiStepLogic", "Enable ('true') or disable ('false') DPI Step Logic", "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    ReadOnly_Mode("readOnlyMode", "Enable ('false') or disable ('true') editing SSID params via EMS or Wi-Fi Cab",
            "^([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])$", null),
    /**
     * The range is 0-200, built from 0-9, 10-99, 100-199 and 200.
     */
    Max_Stations("maxStations", "Maximum number of SSID clients", "^([0-9]|[1-9][0-9]|1[0-9][0-9]|200)$", null);

    /**
     * This holds the second lookup key, which getName returns and getByDbName compares without
     * regard to case. Several constants share the same value, and in that case the earliest
     * declared constant wins.
     */
    private String dbName;
    private String descr;
    /**
     * Each pattern is compiled once, when its constant is created. If a regex is not valid, class
     * initialization fails and the enum cannot be used at all.
     */
    private Pattern valuePattern;
    /**
     * When this is null, values pass through unchanged. When it is set, the class must declare
     * public static getByValue(String) and getByName(String), plus a public getXmlValue(), because
     * both methods below call them by reflection.
     */
    private Class enumClass;
    /**
     * This defaults to false. Only the five-argument constructor can change it, and every constant
     * that uses that constructor passes true.
     */
    private boolean notifyPcrf = false;

    /**
     * This constructor leaves notifyPcrf at its default of false.
     */
    SSIDAttr(String dbName, String descr, String regex, Class<? extends Enum> clazz) {
        this.dbName = dbName;
        this.descr = descr;
        this.valuePattern = Pattern.compile(regex);
        this.enumClass = clazz;
    }

    SSIDAttr(String dbName, String descr, String regex, Class<? extends Enum> clazz, boolean notifyPcrf) {
        this.dbName = dbName;
        this.descr = descr;
        this.valuePattern = Pattern.compile(regex);
        this.enumClass = clazz;
        this.notifyPcrf = notifyPcrf;
    }

    /**
     * Compares each constant's own Java name with equalsIgnoreCase, so "vlan_id" returns Vlan_ID.
     * A null or unknown name returns null.
     */
    public static SSIDAttr getByName(String name) {
        for (SSIDAttr attr: values()) {
            if (attr.name().equalsIgnoreCase(name)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Matches against dbName, not the constant name. For example, "VLANID" returns Vlan_ID, and
     * "Vlan_ID" returns null.
     */
    public static SSIDAttr getByDbName(String dbName) {
        if (dbName == null) {
            return null;
        }
        for (SSIDAttr attr: values()) {
            if (dbName.equalsIgnoreCase(attr.getName())) {
                return attr;
            }
        }
        return null;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * This returns dbName, not name(). Error messages in this enum use name(), so the two can
     * differ for the same constant.
     */
    public String getName() {
        return dbName;
    }

    /**
     * This returns null for constants that have no enum class, so callers must allow for a null
     * result.
     */
    public Class getClazz() {
        return enumClass;
    }

    /**
     * The value is checked first against the pattern and then, if one is set, against the enum
     * class. A null value or a pattern mismatch goes straight to the
     * INCORRECT_SSID_ATTRIBUTE_VALUE error, which names both the value and the constant.
     */
    public String validateValue(String value) throws CyberixException {
        if (value != null && valuePattern.matcher(value).matches()) {
            // A value can pass the pattern and still fail here, because the enum lookup runs after
            // the pattern check.
            if (enumClass != null) {
                try {
                    // getMethod finds only public methods. The method is invoked with a null
                    // target, so it must be static, or the call throws and becomes a
                    // SystemErrorException.
                    Method method = enumClass.getMethod("getByValue", String.class);
                    Object o = method.invoke(null, value);
                    // String.valueOf turns the object from the lookup into text, so the enum's
                    // toString decides what the caller receives.
                    return String.valueOf(o);
                } catch (Exception e) {
                    // Any reflection failure is wrapped here, whether it is a missing method, an
                    // access error or an exception from inside getByValue. Its message is passed
                    // on as the argument.
                    throw new SystemErrorException(e, new Object[]{e.getMessage()});
                }
            }
            return value;
        }
        ErrorCode errorCode = ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE;
        // A null value also reaches this line when the one-argument form is called directly. In
        // that case it is reported as an incorrect value, not as a missing one.
        throw CyberixException.localized(errorCode, value, this.name());
    }

    /**
     * This adds the missing-value check on top of validateValue(String). A present value gets the
     * full pattern and enum check.
     */
    public String validateValue(String value, boolean isRequired) throws CyberixException {
        if (value != null) {
            return validateValue(value);
        }
        // A null value that is required raises NO_MANDATORY_SSID_ATTRIBUTE. A null value that is
        // not required returns null, so optional attributes that were left out are not checked at
        // all.
        if (isRequired) {
            ErrorCode errorCode = ErrorCode.NO_MANDATORY_SSID_ATTRIBUTE;
            throw CyberixException.localized(errorCode, this.name());
        }
        return null;
    }

    /**
     * This maps a value toward its XML form. It calls the enum class's static getByName and then
     * getXmlValue on the object that comes back. If there is no enum class, or getByName returns
     * null, the input value is returned unchanged.
     */
    public String getValueForXml(String value) throws CyberixException {
        if (enumClass != null) {
            try {
                Method method = enumClass.getMethod("getByName", String.class);
                Object o = method.invoke(null, value);
                if (o != null) {
                    method = enumClass.getMethod("getXmlValue");
                    // The result of getXmlValue is cast to String. If it returns any other type,
                    // the cast throws, and the catch below wraps that error.
                    value = (String) method.invoke(o);
                    return value;
                }
            } catch (Exception e) {
                // Reflection and cast failures are reported as a SystemErrorException whose
                // arguments are the text "Wrong value of " and the constant's name().
                throw new SystemErrorException(e, new Object[]{"Wrong value of ", this.name()});
            }
        }
        return value;
    }

    /**
     * This returns true only for the eight constants built with the five-argument constructor:
     * Vlan_ID, Vlan_Priority, VAP_Status, CP_Web_Portal, Bridge_Location, VRF, Switch_Community
     * and Traffic_Mode.
     */
    public boolean isNotifyPcrf() {
        return notifyPcrf;
    }

    /**
     * A null argument returns false. Otherwise the method returns false for exactly five constants
     * and true for every other one, including any constant added later.
     */
    public static boolean isExtended(SSIDAttr attr) {
        if (attr == null) {
            return false;
        }
        // The five constants in the false group are Ssid_Status, Security_Type, Ssid_Type,
        // TLS_Enable and TLS_Required. A new constant that should also return false must be added
        // to this case list.
        switch (attr) {
            case Ssid_Status:
            case Security_Type:
            case Ssid_Type:
            case TLS_Enable:
            case TLS_Required:
                return false;

            default:
                return true;
        }
    }
}
