/*
 * Read access to an update's target id and whether it succeeded, shared by the message and its
 * builder.
 */
package org.cyberix.softwlc.ott.jerry.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface UpdateOrBuilder extends
    MessageOrBuilder {

  String getId();

  ByteString
      getIdBytes();

  boolean getSuccess();
}
