package org.cyberix.softwlc.pcrf.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The status reply of the PCRF REST API: the PCRF's status code, its message key, the message, the
 * message arguments and the data (a disconnect's data: the status of each session). Other fields of
 * a reply are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Reply {

    @JsonProperty("code")
    private Integer code;
    @JsonProperty("key")
    private String key;
    @JsonProperty("message")
    private String message;
    @JsonProperty("args")
    private List<Object> args;
    @JsonProperty("data")
    private Object data;

    public Integer getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getArgs() {
        return args;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Reply{code=" + code + ", key=" + key + ", message=" + message + ", args=" + args + ", data=" + data + "}";
    }
}
