package org.cyberix.softwlc.ugw.client.entity.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * RTK-UGW answer to a charge: code 0 success, 1 hotel not found, 2 guest not found, 9 generic error.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChargeResponse {

    @JsonProperty(index = 1)
    private int code;

    public ChargeResponse(@JsonProperty(value = "code", required = true) int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
