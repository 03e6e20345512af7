/*
 * Message that can render itself to text and report its command type.
 */
package org.cyberix.softwlc.apb.message;

import java.io.Serializable;

public interface EncodableMessage extends Serializable {
    String encode();

    String getType();
}
