package org.cyberix.softwlc.pcrf.common.pcrf;

/**
 * Labels shared by the PCRF and its clients. Each constant's name() is a JSON key, a query
 * parameter, a config key or a column name, so renaming one changes the wire format.
 * urls, regexps, ipmasks and tcpipmasks are the filter content types (file suffixes).
 */
public enum JsonMsgLabel {

    _id, acct_status, acctauthentic, acctdelay, acctinterval, acctsessiontime, acctssid,
    acctterminatecause, acctuniqueid, actualization_period_ms, adslCircuitId, adslRemoteId,
    advertising, amount, ap_bytes, ap_domain, ap_id, ap_ip, apb_enabled, apb_host, apb_port,
    apps, apps_id, args, auth_date, auth_status, average_down, average_up, avpair,
    batch_interval_ms, bras, calledstationid, callingstationid, cell, coa_type, code, command,
    complete_date, connectinfo, connectinfoStart, connectinfoStop, content, data, db, domain,
    esr_ip, expires, filepath, filter_id, framedipaddress, framedprotocol, id_list,
    idle_timeout, input_octets_64, inputbytesdrop, inputpacketsdrop, interval, ip, ip_address,
    ipmasks, ipsec_login, ipsec_pass, key, l2_bytes, l2interface, last_activity, limit,
    list_type, locale, location, mac, max_queue_load, message, name, nasMac, nasMacs, nas_ip,
    nasportid, nasporttype, node_id, object_id, object_name, object_subtype, object_type,
    offset, open_timeout, option82, output_octets_64, outputbytesdrop, outputpacketlost,
    outputpacketsdrop, parent_session_id, peak_down, peak_up, pid, pname, portal_id, pvalue,
    queued_date, quota_cron, quota_time, quota_volume, realm, regexps, remove_mac,
    service_domain, service_list, service_name, session, session_time, session_timeout, single,
    ssid_domain, ssid_name, ssid_security, ssid_shaper_list, ssid_type, start_date, step,
    stop_date, subCommand, subnet, subnet_name, subnet_type, subnets, subscriberCommand,
    subscriber_version, tariff, tariff_domain, tcpipmasks, title, total, tree_obj_domain, type,
    unit, url, urls, use_clickhouse, use_mysql, user_domain, user_name, user_password, vrf;

}
