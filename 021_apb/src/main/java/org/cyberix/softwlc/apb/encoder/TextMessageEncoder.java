/*
 * Lets the WebSocket container send EncodableMessage objects as text frames; each message produces
 * its own text through encode.
 */
package org.cyberix.softwlc.apb.encoder;

import javax.websocket.Encoder;

import org.eclipse.jetty.websocket.jsr356.encoders.AbstractEncoder;
import org.cyberix.softwlc.apb.message.EncodableMessage;

public class TextMessageEncoder extends AbstractEncoder implements Encoder.Text<EncodableMessage> {

    @Override
    public String encode(EncodableMessage message) {
        return message.encode();
    }
}
