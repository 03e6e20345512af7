package org.cyberix.softwlc.notification.service.bean;

import java.util.List;

/**
 * The result of one send through a gateway: the gateway's code, a text detail, the number of
 * parts and the gateway's message ids. It is also the JSON reply of POST /sms.
 */
public class CodeDetail {
    private Integer code;
    private String detail;
    private int parts;
    private List<String> messageIds;

    public Integer getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getParts() {
        return parts;
    }

    public void setParts(int parts) {
        this.parts = parts;
    }

    public List<String> getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(List<String> messageIds) {
        this.messageIds = messageIds;
    }
}
