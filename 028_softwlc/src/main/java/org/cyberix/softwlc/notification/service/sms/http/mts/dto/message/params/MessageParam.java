/*
 * Groups one outgoing message: a single sender, a list of recipients and one content block. It
 * declares no custom key names, so its JSON keys "from", "to" and "content" come from the getter
 * and setter names.
 */
package org.cyberix.softwlc.notification.service.sms.http.mts.dto.message.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageParam {
    private FromParam from;
    private List<ToParam> to;
    private ContentParam content;

    public FromParam getFrom() {
        return from;
    }

    public List<ToParam> getTo() {
        return to;
    }

    public ContentParam getContent() {
        return content;
    }

    public void setFrom(FromParam from) {
        this.from = from;
    }

    public void setTo(List<ToParam> to) {
        this.to = to;
    }

    public void setContent(ContentParam content) {
        this.content = content;
    }
}
