package org.cyberix.softwlc.ott.jerry.proto;

/**
 * Read-only view shared by File and its builder. Scalar and string getters never signal absence:
 * an unset field reads as its proto3 default. Only upload_date and meta have has-methods, since
 * message fields alone track presence here; a Meta or Timestamp getter on an unset field returns
 * the default instance.
 */
public interface FileOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>optional string id = 1;</code>
   */
  java.lang.String getId();
  /**
   * <code>optional string id = 1;</code>
   */
  com.google.protobuf.ByteString
      getIdBytes();

  /**
   * <code>optional string file_name = 2;</code>
   */
  java.lang.String getFileName();
  /**
   * <code>optional string file_name = 2;</code>
   */
  com.google.protobuf.ByteString
      getFileNameBytes();

  /**
   * <code>optional int64 length = 3;</code>
   */
  long getLength();

  /**
   * <code>optional int32 chunk_size = 4;</code>
   */
  int getChunkSize();

  /**
   * <code>optional .google.protobuf.Timestamp upload_date = 5;</code>
   */
  boolean hasUploadDate();
  /**
   * <code>optional .google.protobuf.Timestamp upload_date = 5;</code>
   */
  com.google.protobuf.Timestamp getUploadDate();
  /**
   * <code>optional .google.protobuf.Timestamp upload_date = 5;</code>
   */
  com.google.protobuf.TimestampOrBuilder getUploadDateOrBuilder();

  /**
   * <code>optional string md5 = 6;</code>
   */
  java.lang.String getMd5();
  /**
   * <code>optional string md5 = 6;</code>
   */
  com.google.protobuf.ByteString
      getMd5Bytes();

  /**
   * <code>optional .Meta meta = 7;</code>
   */
  boolean hasMeta();
  /**
   * <code>optional .Meta meta = 7;</code>
   */
  Meta getMeta();
  /**
   * <code>optional .Meta meta = 7;</code>
   */
  MetaOrBuilder getMetaOrBuilder();
}
