/*
 * Read access, shared by SearchRequest and its builder, to the name and device type, as text or as
 * raw bytes.
 */
package org.cyberix.softwlc.ott.jerry.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SearchRequestOrBuilder extends
    MessageOrBuilder {

  String getName();

  ByteString
      getNameBytes();

  String getDeviceType();

  ByteString
      getDeviceTypeBytes();
}
