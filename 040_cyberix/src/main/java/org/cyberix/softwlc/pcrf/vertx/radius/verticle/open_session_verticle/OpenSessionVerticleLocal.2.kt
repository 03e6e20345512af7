package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * Field names, taken from JsonMsgLabel enum names, to read for session statistics; a rename of any
 * of these constants changes the key looked up.
 */
internal val PARS_GET_SESSION_STAT: Array<String> = arrayOf(
        JsonMsgLabel.ap_domain.name,
        JsonMsgLabel.ap_id.name,
        JsonMsgLabel.ssid_name.name,
        JsonMsgLabel.user_name.name,
        JsonMsgLabel.user_domain.name,
        JsonMsgLabel.nas_ip.name,
        JsonMsgLabel.mac.name,
        JsonMsgLabel.tariff.name,
        JsonMsgLabel.tariff_domain.name)
