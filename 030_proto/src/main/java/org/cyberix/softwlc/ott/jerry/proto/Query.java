/*
 * Holds a query made of an offset, a limit, a list of sort strings and a list of Filter messages,
 * and converts it to and from the protocol buffer wire format. Parsing goes through the shared
 * PARSER into a private constructor that reads tags until the input ends. The nested Builder
 * collects values, and buildPartial hands them to a new immutable Query. Builder and message can
 * share list objects, so each side uses bit flags to track whether it owns a private mutable copy
 * and copies before its first write. Serialized size and hash code are computed once and cached in
 * the instance, which depends on the message never changing after construction.
 */
package org.cyberix.softwlc.ott.jerry.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code Query}
 */
public final class Query extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:Query)
    QueryOrBuilder {
private static final long serialVersionUID = 0L;
  // Use Query.newBuilder() to construct.
  private Query(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes the builder's unknown fields; buildPartial sets the four declared
    // fields on the new instance after this returns.
    super(builder);
  }
  private Query() {
    // Both lists start as shared empty immutable lists, so a message with no sort or filter
    // entries allocates nothing; offset and limit stay at zero.
    sort_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    filter_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Gives the base runtime a fresh empty instance; the parameter only selects this overload.
    return new Query();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Unknown fields hold tags the parser did not recognise, kept so they are written back out
    // with the message.
    return this.unknownFields;
  }
  private Query(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first so fields absent from the input keep their empty
    // defaults.
    this();
    // A null registry is rejected before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 marks that sort_ has been replaced by a private growable list, and bit 0x2 does the
    // same for filter_; until a bit is set the field still points at the shared empty list, which
    // must not be written to.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag packs the field number and wire type as number times eight plus type: 8 is
        // field 1 as a varint, 16 is field 2 as a varint, 26 is field 3 length-delimited (3*8+2)
        // and 34 is field 4 length-delimited (4*8+2). A tag of 0 means the input has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {

            // A repeated occurrence of the same scalar tag overwrites the earlier one, so the last
            // value on the wire wins.
            offset_ = input.readInt32();
            break;
          }
          case 16: {

            limit_ = input.readInt32();
            break;
          }
          case 26: {
            // Bytes that are not valid UTF-8 make this read throw InvalidProtocolBufferException
            // instead of producing a damaged string.
            String s = input.readStringRequireUtf8();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              sort_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            // Entries are appended in wire order, so duplicate sort strings are all kept.
            sort_.add(s);
            break;
          }
          case 34: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              filter_ = new java.util.ArrayList<Filter>();
              mutable_bitField0_ |= 0x00000002;
            }
            filter_.add(
                input.readMessage(Filter.parser(), extensionRegistry));
            break;
          }
          default: {
            // Unrecognised tags are copied into unknownFields; a false result, as for an end-group
            // tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches this partly filled object so callers can still inspect what was read before the
      // error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped so this constructor only throws the protocol buffer
      // exception type.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs even on failure, so the partial message attached above also has frozen lists and
      // built unknown fields.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        sort_ = sort_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        filter_ = java.util.Collections.unmodifiableList(filter_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // Returns the descriptor held by JerryOuterClass, which also seeds hashCode below.
    return JerryOuterClass.internal_static_Query_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective accessors to this class and its Builder on first use; later calls
    // return the already bound table.
    return JerryOuterClass.internal_static_Query_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Query.class, Builder.class);
  }

  public static final int OFFSET_FIELD_NUMBER = 1;
  /**
   * Stays 0 when the field is absent on the wire, so an explicit 0 and no value cannot be told
   * apart.
   */
  private int offset_;
  /**
   * <code>int32 offset = 1;</code>
   * @return The offset.
   */
  @Override
  public int getOffset() {
    return offset_;
  }

  public static final int LIMIT_FIELD_NUMBER = 2;
  private int limit_;
  /**
   * <code>int32 limit = 2;</code>
   * @return The limit.
   */
  @Override
  public int getLimit() {
    return limit_;
  }

  public static final int SORT_FIELD_NUMBER = 3;
  /**
   * Can hold entries as either String or ByteString, for example those added through addSortBytes;
   * getSort and getSortBytes each return an entry in the form they ask for.
   */
  private com.google.protobuf.LazyStringList sort_;
  /**
   * <code>repeated string sort = 3;</code>
   * @return A list containing the sort.
   */
  public ProtocolStringList
      getSortList() {
    // Returns the stored list directly, without copying.
    return sort_;
  }
  /**
   * <code>repeated string sort = 3;</code>
   * @return The count of sort.
   */
  public int getSortCount() {
    return sort_.size();
  }
  /**
   * <code>repeated string sort = 3;</code>
   * @param index The index of the element to return.
   * @return The sort at the given index.
   */
  public String getSort(int index) {
    // An index outside 0 to getSortCount() minus one throws IndexOutOfBoundsException.
    return sort_.get(index);
  }
  /**
   * <code>repeated string sort = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the sort at the given index.
   */
  public ByteString
      getSortBytes(int index) {
    // Returns the UTF-8 bytes of the entry, converting a String entry when needed.
    return sort_.getByteString(index);
  }

  public static final int FILTER_FIELD_NUMBER = 4;
  /**
   * The same list backs both getFilterList and getFilterOrBuilderList, since every Filter also
   * serves as a FilterOrBuilder.
   */
  private List<Filter> filter_;
  /**
   * <code>repeated .Filter filter = 4;</code>
   */
  @Override
  public List<Filter> getFilterList() {
    return filter_;
  }
  /**
   * <code>repeated .Filter filter = 4;</code>
   */
  @Override
  public List<? extends FilterOrBuilder>
      getFilterOrBuilderList() {
    return filter_;
  }
  /**
   * <code>repeated .Filter filter = 4;</code>
   */
  @Override
  public int getFilterCount() {
    return filter_.size();
  }
  /**
   * <code>repeated .Filter filter = 4;</code>
   */
  @Override
  public Filter getFilter(int index) {
    return filter_.get(index);
  }
  /**
   * <code>repeated .Filter filter = 4;</code>
   */
  @Override
  public FilterOrBuilder getFilterOrBuilder(
      int index) {
    return filter_.get(index);
  }

  /**
   * Caches the initialization check: -1 means not yet checked, 1 means initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Query has no required fields, so the check passes and the answer is stored for later calls.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Zero scalars are skipped, matching the size counted in getSerializedSize; the two methods
    // must stay in step, or length prefixes written for this message would not match its bytes.
    if (offset_ != 0) {
      output.writeInt32(1, offset_);
    }
    if (limit_ != 0) {
      output.writeInt32(2, limit_);
    }
    // getRaw passes each entry in its stored form, String or ByteString, so bytes are not decoded
    // only to be encoded again.
    for (int i = 0; i < sort_.size(); i++) {
      GeneratedMessageV3.writeString(output, 3, sort_.getRaw(i));
    }
    for (int i = 0; i < filter_.size(); i++) {
      // Each Filter is written as tag 34, its length, then its bytes.
      output.writeMessage(4, filter_.get(i));
    }
    // Unrecognised fields kept from parsing go last, after all known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; after that, the stored total is returned without
    // recomputation, which is correct only because the message never changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (offset_ != 0) {
      // For example, an offset of 5 costs one tag byte plus one value byte, 2 in all; a negative
      // int32 is sign-extended to ten value bytes, 11 in all.
      size += CodedOutputStream
        .computeInt32Size(1, offset_);
    }
    if (limit_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, limit_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < sort_.size(); i++) {
        dataSize += computeStringSizeNoTag(sort_.getRaw(i));
      }
      size += dataSize;
      // Adds one tag byte per entry, since tag 26 fits in one byte. For sort entries "a" and "bc",
      // dataSize is (1+1)+(1+2)=5, and the field costs 5+2=7 bytes.
      size += 1 * getSortList().size();
    }
    for (int i = 0; i < filter_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(4, filter_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Query)) {
      // An object that is not a Query falls back to the base class equality.
      return super.equals(obj);
    }
    Query other = (Query) obj;

    if (getOffset()
        != other.getOffset()) return false;
    if (getLimit()
        != other.getLimit()) return false;
    // List comparison depends on order, so the same sort strings in a different order make the
    // messages unequal.
    if (!getSortList()
        .equals(other.getSortList())) return false;
    if (!getFilterList()
        .equals(other.getFilterList())) return false;
    // Unknown fields count too, so two messages with equal known fields but different extra tags
    // from parsing are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 serves as the not-yet-computed marker; a hash that came out as 0 would be recomputed on
    // every call but still give the same value.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then each field number with its value, using fixed multipliers so
    // the same value in a different field changes the result.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + OFFSET_FIELD_NUMBER;
    hash = (53 * hash) + getOffset();
    hash = (37 * hash) + LIMIT_FIELD_NUMBER;
    hash = (53 * hash) + getLimit();
    // Empty lists add nothing, so a list that was never set and an empty one hash alike, as they
    // also compare equal.
    if (getSortCount() > 0) {
      hash = (37 * hash) + SORT_FIELD_NUMBER;
      hash = (53 * hash) + getSortList().hashCode();
    }
    if (getFilterCount() > 0) {
      hash = (37 * hash) + FILTER_FIELD_NUMBER;
      hash = (53 * hash) + getFilterList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static Query parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload hands its input to PARSER, which builds the message through the
    // parsing constructor and rejects uninitialized results; for Query every result passes that
    // check.
    return PARSER.parseFrom(data);
  }
  public static Query parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Query parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Query parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Query parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Query parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Query parseFrom(InputStream input)
      throws IOException {
    // The stream overloads report read failures as a plain IOException rather than wrapped in
    // InvalidProtocolBufferException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Query parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static Query parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length first and then parses exactly that many bytes, so several messages can
    // follow each other on one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static Query parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Query parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Query parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, so a new builder has zero scalars and empty lists.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Query prototype) {
    // Copies the prototype through mergeFrom, where zero scalars in the prototype leave the
    // builder's defaults in place.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Skips the merge for the default instance, since merging it would add nothing.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told through onChanged when this nested builder changes, so an enclosing
    // builder knows its content is out of date.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code Query}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:Query)
      QueryOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return JerryOuterClass.internal_static_Query_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return JerryOuterClass.internal_static_Query_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Query.class, Builder.class);
    }

    // Construct using Query.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime flag is set, the filter list is switched to its field builder at once
      // instead of on first demand.
      if (Query
              .alwaysUseFieldBuilders) {
        getFilterFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      offset_ = 0;

      limit_ = 0;

      // Going back to the shared empty list with bit 0x1 cleared makes the next write copy into a
      // fresh list rather than write into the shared one.
      sort_ = com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000001);
      if (filterBuilder_ == null) {
        filter_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        // With a field builder in use, it is cleared in place and stays in use.
        filterBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return JerryOuterClass.internal_static_Query_descriptor;
    }

    @Override
    public Query getDefaultInstanceForType() {
      return Query.getDefaultInstance();
    }

    @Override
    public Query build() {
      Query result = buildPartial();
      // For Query this check always passes, because isInitialized never reports false.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Query buildPartial() {
      // The builder keeps its own fields after building, and later builder changes must not reach
      // result, which the steps below ensure.
      Query result = new Query(this);
      int from_bitField0_ = bitField0_;
      result.offset_ = offset_;
      result.limit_ = limit_;
      // A list the builder owns is frozen and handed to the result, and the ownership bit is
      // cleared so the next builder write copies first. For example, after addSort("a"),
      // buildPartial and addSort("b"), the built message still holds only "a".
      if (((bitField0_ & 0x00000001) != 0)) {
        sort_ = sort_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.sort_ = sort_;
      if (filterBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          filter_ = java.util.Collections.unmodifiableList(filter_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.filter_ = filter_;
      } else {
        // The field builder produces its own list of built Filter messages for the result.
        result.filter_= filterBuilder_.build();
      }
      // onBuilt marks the builder as clean, so a parent is told again about the next change.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // Routes a Query to the typed merge below; any other message type goes through the
      // reflective merge in the base class.
      if (other instanceof Query) {
        return mergeFrom((Query)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Query other) {
      // Merging the default instance is skipped by an identity check, since it has no values to
      // add.
      if (other == Query.getDefaultInstance()) return this;
      // Only nonzero scalars overwrite. For example, a builder offset of 10 merged with an offset
      // of 0 stays 10, while merged with 3 it becomes 3.
      if (other.getOffset() != 0) {
        setOffset(other.getOffset());
      }
      if (other.getLimit() != 0) {
        setLimit(other.getLimit());
      }
      if (!other.sort_.isEmpty()) {
        // An empty list here borrows the other message's list without copying and clears bit 0x1,
        // so a later write makes a private copy first; otherwise the other entries are appended
        // after the existing ones.
        if (sort_.isEmpty()) {
          sort_ = other.sort_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          ensureSortIsMutable();
          sort_.addAll(other.sort_);
        }
        onChanged();
      }
      if (filterBuilder_ == null) {
        if (!other.filter_.isEmpty()) {
          if (filter_.isEmpty()) {
            filter_ = other.filter_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureFilterIsMutable();
            filter_.addAll(other.filter_);
          }
          onChanged();
        }
      } else {
        if (!other.filter_.isEmpty()) {
          // An empty field builder is discarded and the other list is borrowed as in the plain
          // case; a new field builder is created only when the runtime flag calls for one.
          if (filterBuilder_.isEmpty()) {
            filterBuilder_.dispose();
            filterBuilder_ = null;
            filter_ = other.filter_;
            bitField0_ = (bitField0_ & ~0x00000002);
            filterBuilder_ =
              GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getFilterFieldBuilder() : null;
          } else {
            filterBuilder_.addAllMessages(other.filter_);
          }
        }
      }
      // Unknown fields from both sides are combined.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // With no required fields, the builder is always ready to build.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      Query parsedMessage = null;
      try {
        // Parses a whole Query first and merges it afterwards, so values from the stream follow
        // the same rules as mergeFrom(Query).
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the part read so far is taken from the exception and still merged by
        // the finally block before the underlying IOException is rethrown, so the builder can hold
        // partial data after a failure.
        parsedMessage = (Query) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * A set bit 0x1 means sort_ is a private mutable list owned by this builder; bit 0x2 means the
     * same for filter_. A clear bit means the field may point at a shared or borrowed list that
     * must be copied before any write.
     */
    private int bitField0_;

    private int offset_ ;
    /**
     * <code>int32 offset = 1;</code>
     * @return The offset.
     */
    @Override
    public int getOffset() {
      return offset_;
    }
    /**
     * <code>int32 offset = 1;</code>
     * @param value The offset to set.
     * @return This builder for chaining.
     */
    public Builder setOffset(int value) {
      
      offset_ = value;
      // onChanged notifies an enclosing builder, if any, that this one was modified.
      onChanged();
      return this;
    }
    /**
     * <code>int32 offset = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearOffset() {
      
      offset_ = 0;
      onChanged();
      return this;
    }

    private int limit_ ;
    /**
     * <code>int32 limit = 2;</code>
     * @return The limit.
     */
    @Override
    public int getLimit() {
      return limit_;
    }
    /**
     * <code>int32 limit = 2;</code>
     * @param value The limit to set.
     * @return This builder for chaining.
     */
    public Builder setLimit(int value) {
      
      limit_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 limit = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearLimit() {
      
      limit_ = 0;
      onChanged();
      return this;
    }

    private com.google.protobuf.LazyStringList sort_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    private void ensureSortIsMutable() {
      if (!((bitField0_ & 0x00000001) != 0)) {
        // Copies the current entries, whether from the shared empty list or a list borrowed in
        // mergeFrom, so the original is never written.
        sort_ = new com.google.protobuf.LazyStringArrayList(sort_);
        bitField0_ |= 0x00000001;
       }
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @return A list containing the sort.
     */
    public ProtocolStringList
        getSortList() {
      // Returns a read-only view so callers cannot change the builder's list behind its ownership
      // bit.
      return sort_.getUnmodifiableView();
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @return The count of sort.
     */
    public int getSortCount() {
      return sort_.size();
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @param index The index of the element to return.
     * @return The sort at the given index.
     */
    public String getSort(int index) {
      return sort_.get(index);
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @param index The index of the value to return.
     * @return The bytes of the sort at the given index.
     */
    public ByteString
        getSortBytes(int index) {
      return sort_.getByteString(index);
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @param index The index to set the value at.
     * @param value The sort to set.
     * @return This builder for chaining.
     */
    public Builder setSort(
        int index, String value) {
      // Null is rejected before the list is touched, so a failed call leaves the builder
      // unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  ensureSortIsMutable();
      // The index must already exist; setting past the end throws IndexOutOfBoundsException.
      sort_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @param value The sort to add.
     * @return This builder for chaining.
     */
    public Builder addSort(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  ensureSortIsMutable();
      sort_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @param values The sort to add.
     * @return This builder for chaining.
     */
    public Builder addAllSort(
        Iterable<String> values) {
      ensureSortIsMutable();
      // Adds the values in iteration order through the library helper, which rejects null
      // elements.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, sort_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSort() {
      sort_ =
        com.google.protobuf.LazyStringArrayList.EMPTY;
      // Resets to the shared empty list and clears bit 0x1, so a later add copies instead of
      // writing into the shared list.
      bitField0_ = (bitField0_ & ~0x00000001);;
      onChanged();
      return this;
    }
    /**
     * <code>repeated string sort = 3;</code>
     * @param value The bytes of the sort to add.
     * @return This builder for chaining.
     */
    public Builder addSortBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Bytes that are not valid UTF-8 are rejected with IllegalArgumentException, the same rule
  // parsing applies to this field.
  checkByteStringIsUtf8(value);
      ensureSortIsMutable();
      sort_.add(value);
      onChanged();
      return this;
    }

    /**
     * Holds the filter entries only until filterBuilder_ is created; getFilterFieldBuilder then
     * hands the list over and sets this field to null, which is why every filter method checks
     * filterBuilder_ first.
     */
    private List<Filter> filter_ =
      java.util.Collections.emptyList();
    private void ensureFilterIsMutable() {
      if (!((bitField0_ & 0x00000002) != 0)) {
        filter_ = new java.util.ArrayList<Filter>(filter_);
        bitField0_ |= 0x00000002;
       }
    }

    /**
     * Created lazily, when nested Filter builders are requested or when the runtime flag forces
     * it.
     */
    private RepeatedFieldBuilderV3<
        Filter, Filter.Builder, FilterOrBuilder> filterBuilder_;

    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    @Override
    public List<Filter> getFilterList() {
      if (filterBuilder_ == null) {
        // Wraps filter_ read-only, so callers change entries only through the builder methods.
        return java.util.Collections.unmodifiableList(filter_);
      } else {
        return filterBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    @Override
    public int getFilterCount() {
      if (filterBuilder_ == null) {
        return filter_.size();
      } else {
        return filterBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    @Override
    public Filter getFilter(int index) {
      if (filterBuilder_ == null) {
        return filter_.get(index);
      } else {
        return filterBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder setFilter(
        int index, Filter value) {
      if (filterBuilder_ == null) {
        // Null is checked here only on the plain-list path; the field builder path leaves the
        // check to the field builder.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFilterIsMutable();
        filter_.set(index, value);
        onChanged();
      } else {
        filterBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder setFilter(
        int index, Filter.Builder builderForValue) {
      if (filterBuilder_ == null) {
        ensureFilterIsMutable();
        // The given Filter.Builder is built at call time, so later changes to it do not reach this
        // list.
        filter_.set(index, builderForValue.build());
        onChanged();
      } else {
        filterBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder addFilter(Filter value) {
      if (filterBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFilterIsMutable();
        filter_.add(value);
        onChanged();
      } else {
        filterBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder addFilter(
        int index, Filter value) {
      if (filterBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureFilterIsMutable();
        // Inserts at index and shifts later entries up; an index above getFilterCount() throws.
        filter_.add(index, value);
        onChanged();
      } else {
        filterBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder addFilter(
        Filter.Builder builderForValue) {
      if (filterBuilder_ == null) {
        ensureFilterIsMutable();
        filter_.add(builderForValue.build());
        onChanged();
      } else {
        filterBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder addFilter(
        int index, Filter.Builder builderForValue) {
      if (filterBuilder_ == null) {
        ensureFilterIsMutable();
        filter_.add(index, builderForValue.build());
        onChanged();
      } else {
        filterBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder addAllFilter(
        Iterable<? extends Filter> values) {
      if (filterBuilder_ == null) {
        ensureFilterIsMutable();
        // Adds the values in iteration order through the library helper, which rejects null
        // elements.
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, filter_);
        onChanged();
      } else {
        filterBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder clearFilter() {
      if (filterBuilder_ == null) {
        // Drops the list rather than clearing it in place, because filter_ may be a list borrowed
        // from another message.
        filter_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        filterBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Builder removeFilter(int index) {
      if (filterBuilder_ == null) {
        ensureFilterIsMutable();
        filter_.remove(index);
        onChanged();
      } else {
        filterBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Filter.Builder getFilterBuilder(
        int index) {
      // Switches to the field builder if needed, then returns a live nested builder whose later
      // changes appear in the next build.
      return getFilterFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    @Override
    public FilterOrBuilder getFilterOrBuilder(
        int index) {
      if (filterBuilder_ == null) {
        return filter_.get(index);  } else {
        return filterBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    @Override
    public List<? extends FilterOrBuilder>
         getFilterOrBuilderList() {
      if (filterBuilder_ != null) {
        return filterBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(filter_);
      }
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Filter.Builder addFilterBuilder() {
      // Appends a nested builder that starts from the default Filter and returns it for the caller
      // to fill in.
      return getFilterFieldBuilder().addBuilder(
          Filter.getDefaultInstance());
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public Filter.Builder addFilterBuilder(
        int index) {
      return getFilterFieldBuilder().addBuilder(
          index, Filter.getDefaultInstance());
    }
    /**
     * <code>repeated .Filter filter = 4;</code>
     */
    public List<Filter.Builder>
         getFilterBuilderList() {
      return getFilterFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        Filter, Filter.Builder, FilterOrBuilder>
        getFilterFieldBuilder() {
      if (filterBuilder_ == null) {
        // Hands filter_ to the new field builder along with whether this builder owns it, so the
        // field builder knows whether it must copy before writing; filter_ is then set to null
        // because the field builder now holds the entries.
        filterBuilder_ = new RepeatedFieldBuilderV3<
            Filter, Filter.Builder, FilterOrBuilder>(
                filter_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        filter_ = null;
      }
      return filterBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:Query)
  }

  // @@protoc_insertion_point(class_scope:Query)
  private static final Query DEFAULT_INSTANCE;
  static {
    // The default instance has zero scalars and empty lists; mergeFrom and toBuilder compare
    // against it by identity.
    DEFAULT_INSTANCE = new Query();
  }

  public static Query getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Query>
      PARSER = new AbstractParser<Query>() {
    @Override
    public Query parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse path ends here, in the parsing constructor.
      return new Query(input, extensionRegistry);
    }
  };

  /**
   * Exposes the same parser instance that every parseFrom overload uses.
   */
  public static Parser<Query> parser() {
    return PARSER;
  }

  @Override
  public Parser<Query> getParserForType() {
    return PARSER;
  }

  @Override
  public Query getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
