/*
 * Holds an immutable protobuf message with five text fields (name, domain, code, description,
 * type), a deactivated flag, an optional created Timestamp and five repeated lists of Attribute
 * messages, together with the Builder that assembles it. Bytes come in through PARSER, whose
 * parsePartialFrom runs the private stream constructor. That constructor fills fields tag by tag,
 * keeps unrecognised tags in unknownFields and makes the lists read-only before it returns. Output
 * goes through writeTo and getSerializedSize, which skip fields still at their default and must
 * agree on what they emit. A Builder comes from newBuilder or toBuilder, is edited through setters
 * that call onChanged, and becomes a message again through build or buildPartial.
 */
package grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code grpc.HotspotTariffResponse}
 */
public final class HotspotTariffResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:grpc.HotspotTariffResponse)
        HotspotTariffResponseOrBuilder {
    /**
     * Pinned at 0 so that the Java serialization identifier stays fixed whatever changes are made
     * to the class body.
     */
    private static final long serialVersionUID = 0L;
    // Use HotspotTariffResponse.newBuilder() to construct.
    private HotspotTariffResponse(GeneratedMessageV3.Builder<?> builder) {
        // Used by Builder.buildPartial. The superclass takes the builder's unknown fields, and
        // buildPartial then copies every declared field into the new object itself.
        super(builder);
    }

    /**
     * Builds the all-default state: empty strings, a false flag, a null created and shared
     * immutable empty lists. DEFAULT_INSTANCE is created from it, and the parsing constructor
     * starts from it before reading any bytes.
     */
    private HotspotTariffResponse() {
        name_ = "";
        domain_ = "";
        code_ = "";
        description_ = "";
        type_ = "";
        // Collections.emptyList() is immutable and shared, so no list is allocated up front. The
        // parser swaps in an ArrayList only when the first element of that list arrives.
        checkAttrs_ = Collections.emptyList();
        replyAttrs_ = Collections.emptyList();
        groupCheckAttrs_ = Collections.emptyList();
        groupReplyAttrs_ = Collections.emptyList();
        portalAttrs_ = Collections.emptyList();
    }

    @SuppressWarnings({ "unused" })
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new HotspotTariffResponse();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Holds every field the parsing constructor met but had no case for, so that writeTo can
        // emit it again unchanged.
        return this.unknownFields;
    }

    /**
     * Reads one message from input until the end tag or the end of data. A field that occurs more
     * than once follows the wire-format rules: strings and the flag keep the last value, created
     * is merged into the earlier Timestamp, and list fields are appended to.
     */
    private HotspotTariffResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is refused before any byte is consumed, because every sub-message read
        // below passes it on.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Records which lists have been replaced by a private ArrayList during this parse: 0x01
        // checkAttrs, 0x02 replyAttrs, 0x04 groupCheckAttrs, 0x08 groupReplyAttrs, 0x10
        // portalAttrs. The finally block uses the same bits to decide which lists to wrap.
        int mutable_bitField0_ = 0;
        // Tags that match no case below are collected here instead of being discarded, so the
        // message can carry them through a later write.
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Each tag packs the field number and wire type as (number << 3) | type. For
                // example, 10 = (1 << 3) | 2 is field 1, length-delimited, and 40 = (5 << 3) | 0
                // is field 5 as a varint.
                int tag = input.readTag();
                switch (tag) {
                    // readTag yields 0 once the input is exhausted, and that ends the loop
                    // normally.
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        // readStringRequireUtf8 throws on malformed UTF-8, so every string stored
                        // by this constructor is already a decoded String and never a ByteString.
                        String s = input.readStringRequireUtf8();

                        name_ = s;
                        break;
                    }
                    case 18: {
                        // Field 2 is tag 18 = (2 << 3) | 2. A repeated occurrence overwrites the
                        // earlier domain value.
                        String s = input.readStringRequireUtf8();

                        domain_ = s;
                        break;
                    }
                    case 26: {
                        // Field 3 is tag 26 = (3 << 3) | 2. The last occurrence wins, as with
                        // name.
                        String s = input.readStringRequireUtf8();

                        code_ = s;
                        break;
                    }
                    case 34: {
                        // Field 4 is tag 34 = (4 << 3) | 2. The last occurrence wins.
                        String s = input.readStringRequireUtf8();

                        description_ = s;
                        break;
                    }
                    case 40: {

                        // Any nonzero varint decodes as true, and a later occurrence of field 5
                        // overwrites an earlier one.
                        deactivated_ = input.readBool();
                        break;
                    }
                    case 50: {
                        // If created was already read earlier in this stream, the old value is
                        // kept in subBuilder and the new occurrence is merged into it rather than
                        // replacing it. For example, a first record with seconds=10 followed by a
                        // second record with nanos=5 yields seconds=10, nanos=5.
                        Timestamp.Builder subBuilder = null;
                        if (created_ != null) {
                            subBuilder = created_.toBuilder();
                        }
                        created_ = (Timestamp) input.readMessage(Timestamp.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(created_);
                            // buildPartial is enough here because a Timestamp has no required
                            // fields that could fail a check.
                            created_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 58: {
                        // Field 7 is tag 58 = (7 << 3) | 2. The last occurrence wins.
                        String s = input.readStringRequireUtf8();

                        type_ = s;
                        break;
                    }
                    case 66: {
                        // Field 8 is tag 66. The first element replaces the shared empty list with
                        // a fresh ArrayList and sets bit 0x01, and later elements reuse that list.
                        // Each occurrence of the tag carries exactly one Attribute, so three
                        // records give a list of three in wire order.
                        if ((mutable_bitField0_ & 0x00000001) == 0) {
                            checkAttrs_ = new ArrayList<Attribute>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        checkAttrs_.add(
                                input.readMessage(Attribute.parser(), extensionRegistry));
                        break;
                    }
                    case 74: {
                        // Field 9 (tag 74) follows the same first-element allocation under bit
                        // 0x02.
                        if ((mutable_bitField0_ & 0x00000002) == 0) {
                            replyAttrs_ = new ArrayList<Attribute>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        replyAttrs_.add(
                                input.readMessage(Attribute.parser(), extensionRegistry));
                        break;
                    }
                    case 82: {
                        // Field 10 (tag 82) follows the same pattern under bit 0x04.
                        if ((mutable_bitField0_ & 0x00000004) == 0) {
                            groupCheckAttrs_ = new ArrayList<Attribute>();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        groupCheckAttrs_.add(
                                input.readMessage(Attribute.parser(), extensionRegistry));
                        break;
                    }
                    case 90: {
                        // Field 11 (tag 90) follows the same pattern under bit 0x08.
                        if ((mutable_bitField0_ & 0x00000008) == 0) {
                            groupReplyAttrs_ = new ArrayList<Attribute>();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        groupReplyAttrs_.add(
                                input.readMessage(Attribute.parser(), extensionRegistry));
                        break;
                    }
                    case 98: {
                        // Field 12 (tag 98) follows the same pattern under bit 0x10. Elements keep
                        // their wire order.
                        if ((mutable_bitField0_ & 0x00000010) == 0) {
                            portalAttrs_ = new ArrayList<Attribute>();
                            mutable_bitField0_ |= 0x00000010;
                        }
                        portalAttrs_.add(
                                input.readMessage(Attribute.parser(), extensionRegistry));
                        break;
                    }
                    default: {
                        // parseUnknownField stores the field in unknownFields and returns false
                        // when the tag marks the end of a group, which also stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception, so a caller such as
            // Builder.mergeFrom can still merge what was decoded before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped into the same exception type and carry the partial
            // message in the same way.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // The finally block runs after success and after failure alike, so a partial message
            // handed out through an exception also has read-only lists. Only lists whose bit is
            // set are wrapped; a list never seen keeps the shared empty list.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                checkAttrs_ = Collections.unmodifiableList(checkAttrs_);
            }
            if (((mutable_bitField0_ & 0x00000002) != 0)) {
                replyAttrs_ = Collections.unmodifiableList(replyAttrs_);
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                groupCheckAttrs_ = Collections.unmodifiableList(groupCheckAttrs_);
            }
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                groupReplyAttrs_ = Collections.unmodifiableList(groupReplyAttrs_);
            }
            if (((mutable_bitField0_ & 0x00000010) != 0)) {
                portalAttrs_ = Collections.unmodifiableList(portalAttrs_);
            }
            // Unknown fields and extensions are frozen last, which completes the message before it
            // can be returned or attached to an exception.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // Returns the schema descriptor that Tariff holds for this message. Reflection, hashCode
        // and the Builder all use it.
        return Tariff.internal_static_grpc_HotspotTariffResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its
        // Builder the first time it is needed. Reflective getField and setField calls then go
        // through this table.
        return Tariff.internal_static_grpc_HotspotTariffResponse_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        HotspotTariffResponse.class, Builder.class);
    }

    /**
     * Matches the 1 written by writeTo and the tag 10 read by the parser. Changing one without the
     * others would break compatibility with data that is already encoded.
     */
    public static final int NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString. The two getters convert on demand and cache the
     * other form. The field is volatile so a converted value stored by one thread is seen by
     * others, and since both forms encode the same text a race only repeats a conversion.
     */
    private volatile Object name_;

    /**
     * <code>string name = 1;</code>
     *
     * @return The name.
     */
    @Override
    public String getName() {
        // A String is returned as is. If only bytes are held, they are decoded once and the String
        // replaces them. For example, bytes 'abc' are decoded on the first call and later calls
        // take the instanceof branch.
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            name_ = s;
            return s;
        }
    }

    /**
     * <code>string name = 1;</code>
     *
     * @return The bytes for name.
     */
    @Override
    public ByteString
    getNameBytes() {
        // The inverse of getName: a String is encoded once and the ByteString is cached. writeTo
        // and getSerializedSize call this for their emptiness checks, so after a first write the
        // field stays in byte form.
        Object ref = name_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            name_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 2, read as tag 18, written only when non-empty.
     */
    public static final int DOMAIN_FIELD_NUMBER = 2;
    /**
     * Uses the same String-or-ByteString representation as name_.
     */
    private volatile Object domain_;

    /**
     * <code>string domain = 2;</code>
     *
     * @return The domain.
     */
    @Override
    public String getDomain() {
        // Decodes and caches on the first call when bytes are held, exactly as getName does.
        Object ref = domain_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            domain_ = s;
            return s;
        }
    }

    /**
     * <code>string domain = 2;</code>
     *
     * @return The bytes for domain.
     */
    @Override
    public ByteString
    getDomainBytes() {
        // Encodes and caches on the first call when a String is held, so repeated writes do not
        // re-encode.
        Object ref = domain_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            domain_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 3, read as tag 26, omitted from the output when empty.
     */
    public static final int CODE_FIELD_NUMBER = 3;
    /**
     * Holds a String or ByteString, and the accessors switch and cache the form.
     */
    private volatile Object code_;

    /**
     * <code>string code = 3;</code>
     *
     * @return The code.
     */
    @Override
    public String getCode() {
        // Lazy decode with caching, as for name.
        Object ref = code_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            code_ = s;
            return s;
        }
    }

    /**
     * <code>string code = 3;</code>
     *
     * @return The bytes for code.
     */
    @Override
    public ByteString
    getCodeBytes() {
        // Lazy encode with caching, as for name.
        Object ref = code_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            code_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 4, read as tag 34, omitted from the output when empty.
     */
    public static final int DESCRIPTION_FIELD_NUMBER = 4;
    /**
     * Holds a String or ByteString, converted on demand.
     */
    private volatile Object description_;

    /**
     * <code>string description = 4;</code>
     *
     * @return The description.
     */
    @Override
    public String getDescription() {
        // Lazy decode with caching, as for name.
        Object ref = description_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            description_ = s;
            return s;
        }
    }

    /**
     * <code>string description = 4;</code>
     *
     * @return The bytes for description.
     */
    @Override
    public ByteString
    getDescriptionBytes() {
        // Lazy encode with caching, as for name.
        Object ref = description_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            description_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 5, read as tag 40. False is the default and is never written, so a message with
     * only deactivated=false serializes to zero bytes.
     */
    public static final int DEACTIVATED_FIELD_NUMBER = 5;
    /**
     * Plain boolean with no presence tracking: an explicit false cannot be told apart from an
     * unset value.
     */
    private boolean deactivated_;

    /**
     * <code>bool deactivated = 5;</code>
     *
     * @return The deactivated.
     */
    @Override
    public boolean getDeactivated() {
        return deactivated_;
    }

    /**
     * Field number 6, read as tag 50, written only when created_ is non-null.
     */
    public static final int CREATED_FIELD_NUMBER = 6;
    /**
     * Null means absent, which differs from holding a Timestamp whose seconds and nanos are both
     * zero. hasCreated, equals, hashCode and writeTo all depend on that difference.
     */
    private Timestamp created_;

    /**
     * <code>.google.protobuf.Timestamp created = 6;</code>
     *
     * @return Whether the created field is set.
     */
    @Override
    public boolean hasCreated() {
        // The only way to tell an absent created from a zero Timestamp, because getCreated never
        // returns null.
        return created_ != null;
    }

    /**
     * <code>.google.protobuf.Timestamp created = 6;</code>
     *
     * @return The created.
     */
    @Override
    public Timestamp getCreated() {
        // Never returns null: an absent value reads as the default Timestamp, so callers that need
        // presence must ask hasCreated first.
        return created_ == null ? Timestamp.getDefaultInstance() : created_;
    }

    /**
     * <code>.google.protobuf.Timestamp created = 6;</code>
     */
    @Override
    public TimestampOrBuilder getCreatedOrBuilder() {
        // An immutable Timestamp already satisfies the OrBuilder view, so this returns the same
        // object as getCreated.
        return getCreated();
    }

    /**
     * Field number 7, read as tag 58, omitted from the output when empty.
     */
    public static final int TYPE_FIELD_NUMBER = 7;
    /**
     * Holds a String or ByteString, like the other text fields.
     */
    private volatile Object type_;

    /**
     * <code>string type = 7;</code>
     *
     * @return The type.
     */
    @Override
    public String getType() {
        // Lazy decode with caching, as for name.
        Object ref = type_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            type_ = s;
            return s;
        }
    }

    /**
     * <code>string type = 7;</code>
     *
     * @return The bytes for type.
     */
    @Override
    public ByteString
    getTypeBytes() {
        // Lazy encode with caching, as for name.
        Object ref = type_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            type_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Field number 8, read as tag 66. Each element is written as its own record.
     */
    public static final int CHECKATTRS_FIELD_NUMBER = 8;
    /**
     * After construction this is either the shared empty list or an unmodifiable wrapper, so the
     * getters can hand it out without copying.
     */
    private List<Attribute> checkAttrs_;

    /**
     * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
     */
    @Override
    public List<Attribute> getCheckAttrsList() {
        // Returns the internal list itself. It cannot be modified through this reference.
        return checkAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
     */
    @Override
    public List<? extends AttributeOrBuilder>
    getCheckAttrsOrBuilderList() {
        // The same list object typed as the OrBuilder view. Every element is a built Attribute.
        return checkAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
     */
    @Override
    public int getCheckAttrsCount() {
        // Counts the elements currently held; 0 for a message that had no field-8 records.
        return checkAttrs_.size();
    }

    /**
     * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
     */
    @Override
    public Attribute getCheckAttrs(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
        return checkAttrs_.get(index);
    }

    /**
     * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
     */
    @Override
    public
    AttributeOrBuilder getCheckAttrsOrBuilder(
            int index) {
        // Returns the same element as getCheckAttrs(index), typed as AttributeOrBuilder.
        return checkAttrs_.get(index);
    }

    /**
     * Field number 9, read as tag 74.
     */
    public static final int REPLYATTRS_FIELD_NUMBER = 9;
    /**
     * Held read-only after construction, like checkAttrs_.
     */
    private List<Attribute> replyAttrs_;

    /**
     * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
     */
    @Override
    public List<Attribute> getReplyAttrsList() {
        // Returns the internal read-only list without copying.
        return replyAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
     */
    @Override
    public List<? extends AttributeOrBuilder>
    getReplyAttrsOrBuilderList() {
        return replyAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
     */
    @Override
    public int getReplyAttrsCount() {
        // Number of field-9 records read, or added through the builder.
        return replyAttrs_.size();
    }

    /**
     * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
     */
    @Override
    public Attribute getReplyAttrs(int index) {
        // Index must lie in 0 to count minus 1, otherwise the list throws.
        return replyAttrs_.get(index);
    }

    /**
     * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
     */
    @Override
    public
    AttributeOrBuilder getReplyAttrsOrBuilder(
            int index) {
        return replyAttrs_.get(index);
    }

    /**
     * Field number 10, read as tag 82.
     */
    public static final int GROUPCHECKATTRS_FIELD_NUMBER = 10;
    /**
     * Read-only after construction; empty unless field-10 records were present.
     */
    private List<Attribute> groupCheckAttrs_;

    /**
     * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
     */
    @Override
    public List<Attribute> getGroupCheckAttrsList() {
        // Returns the internal list directly.
        return groupCheckAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
     */
    @Override
    public List<? extends AttributeOrBuilder>
    getGroupCheckAttrsOrBuilderList() {
        return groupCheckAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
     */
    @Override
    public int getGroupCheckAttrsCount() {
        // Element count of groupCheckAttrs.
        return groupCheckAttrs_.size();
    }

    /**
     * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
     */
    @Override
    public Attribute getGroupCheckAttrs(int index) {
        // Bounds are checked by the underlying list.
        return groupCheckAttrs_.get(index);
    }

    /**
     * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
     */
    @Override
    public
    AttributeOrBuilder getGroupCheckAttrsOrBuilder(
            int index) {
        return groupCheckAttrs_.get(index);
    }

    /**
     * Field number 11, read as tag 90.
     */
    public static final int GROUPREPLYATTRS_FIELD_NUMBER = 11;
    /**
     * Read-only after construction, like the other Attribute lists.
     */
    private List<Attribute> groupReplyAttrs_;

    /**
     * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
     */
    @Override
    public List<Attribute> getGroupReplyAttrsList() {
        // Returns the internal list directly.
        return groupReplyAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
     */
    @Override
    public List<? extends AttributeOrBuilder>
    getGroupReplyAttrsOrBuilderList() {
        return groupReplyAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
     */
    @Override
    public int getGroupReplyAttrsCount() {
        // Element count of groupReplyAttrs.
        return groupReplyAttrs_.size();
    }

    /**
     * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
     */
    @Override
    public Attribute getGroupReplyAttrs(int index) {
        // Bounds are checked by the underlying list.
        return groupReplyAttrs_.get(index);
    }

    /**
     * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
     */
    @Override
    public
    AttributeOrBuilder getGroupReplyAttrsOrBuilder(
            int index) {
        return groupReplyAttrs_.get(index);
    }

    /**
     * Field number 12, read as tag 98.
     */
    public static final int PORTALATTRS_FIELD_NUMBER = 12;
    /**
     * Read-only after construction; elements keep the order in which they were read or added.
     */
    private List<Attribute> portalAttrs_;

    /**
     * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
     */
    @Override
    public List<Attribute> getPortalAttrsList() {
        // Returns the internal list directly.
        return portalAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
     */
    @Override
    public List<? extends AttributeOrBuilder>
    getPortalAttrsOrBuilderList() {
        return portalAttrs_;
    }

    /**
     * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
     */
    @Override
    public int getPortalAttrsCount() {
        // Element count of portalAttrs.
        return portalAttrs_.size();
    }

    /**
     * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
     */
    @Override
    public Attribute getPortalAttrs(int index) {
        // Bounds are checked by the underlying list.
        return portalAttrs_.get(index);
    }

    /**
     * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
     */
    @Override
    public
    AttributeOrBuilder getPortalAttrsOrBuilder(
            int index) {
        return portalAttrs_.get(index);
    }

    /**
     * Cache for isInitialized: -1 not yet computed, 1 true, 0 false.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        // Nothing in this class stores 0 in the cache, so the first call records 1 and returns
        // true, and every later call takes the first fast path.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Emits fields in ascending field number, skipping empty strings, a false flag and a null
     * created, then writes each list element as its own record, and ends with the unknown fields.
     * Leaving out defaults keeps an all-default message at zero bytes.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Calling getNameBytes here also leaves name_ in byte form, so writeString below writes
        // the cached bytes without encoding again.
        if (!getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, name_);
        }
        if (!getDomainBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, domain_);
        }
        if (!getCodeBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, code_);
        }
        if (!getDescriptionBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 4, description_);
        }
        // Written only when true, matching the default-skipping rule used for the strings.
        if (deactivated_ != false) {
            output.writeBool(5, deactivated_);
        }
        // Presence, not value, decides: a present Timestamp of zero is still written as an empty
        // sub-message record.
        if (created_ != null) {
            output.writeMessage(6, getCreated());
        }
        if (!getTypeBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 7, type_);
        }
        // Lists of messages are not packed. Three Attributes in checkAttrs produce three separate
        // field-8 records, each with its own length prefix.
        for (int i = 0; i < checkAttrs_.size(); i++) {
            output.writeMessage(8, checkAttrs_.get(i));
        }
        for (int i = 0; i < replyAttrs_.size(); i++) {
            output.writeMessage(9, replyAttrs_.get(i));
        }
        for (int i = 0; i < groupCheckAttrs_.size(); i++) {
            output.writeMessage(10, groupCheckAttrs_.get(i));
        }
        for (int i = 0; i < groupReplyAttrs_.size(); i++) {
            output.writeMessage(11, groupReplyAttrs_.get(i));
        }
        for (int i = 0; i < portalAttrs_.size(); i++) {
            output.writeMessage(12, portalAttrs_.get(i));
        }
        // Unknown fields go last, so data for fields this class does not declare passes through a
        // parse and write round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed. The message is immutable, so the first result stays valid.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (!getNameBytes().isEmpty()) {
            // computeStringSize adds tag, length prefix and UTF-8 bytes. For example, name 'abc'
            // costs 1 tag byte plus 1 length byte plus 3 data bytes, which is 5.
            size += GeneratedMessageV3.computeStringSize(1, name_);
        }
        if (!getDomainBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, domain_);
        }
        if (!getCodeBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, code_);
        }
        if (!getDescriptionBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(4, description_);
        }
        if (deactivated_ != false) {
            // A true flag costs 2 bytes: one tag byte and one varint byte holding 1.
            size += CodedOutputStream
                    .computeBoolSize(5, deactivated_);
        }
        if (created_ != null) {
            // computeMessageSize adds the tag, a varint length prefix and the serialized size of
            // the Timestamp itself.
            size += CodedOutputStream.computeMessageSize(6, getCreated());
        }
        if (!getTypeBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(7, type_);
        }
        for (int i = 0; i < checkAttrs_.size(); i++) {
            // Each element adds its own tag, length prefix and body, just as writeTo emits them.
            size += CodedOutputStream
                    .computeMessageSize(8, checkAttrs_.get(i));
        }
        for (int i = 0; i < replyAttrs_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(9, replyAttrs_.get(i));
        }
        for (int i = 0; i < groupCheckAttrs_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(10, groupCheckAttrs_.get(i));
        }
        for (int i = 0; i < groupReplyAttrs_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(11, groupReplyAttrs_.get(i));
        }
        for (int i = 0; i < portalAttrs_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(12, portalAttrs_.get(i));
        }
        // Unknown fields are counted too, because writeTo writes them.
        size += unknownFields.getSerializedSize();
        // Stored so that later calls, and writeTo callers that need the length first, skip the
        // recomputation.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HotspotTariffResponse)) {
            // Objects of another type fall back to the base class comparison.
            return super.equals(obj);
        }
        HotspotTariffResponse other = (HotspotTariffResponse) obj;

        if (!getName()
                .equals(other.getName())) return false;
        if (!getDomain()
                .equals(other.getDomain())) return false;
        if (!getCode()
                .equals(other.getCode())) return false;
        if (!getDescription()
                .equals(other.getDescription())) return false;
        if (getDeactivated()
                != other.getDeactivated()) return false;
        // Presence is compared before value, so an absent created and a present zero Timestamp
        // make the messages unequal.
        if (hasCreated() != other.hasCreated()) return false;
        if (hasCreated()) {
            if (!getCreated()
                    .equals(other.getCreated())) return false;
        }
        if (!getType()
                .equals(other.getType())) return false;
        // List equals compares sizes, then elements in order, so [a, b] and [b, a] differ.
        if (!getCheckAttrsList()
                .equals(other.getCheckAttrsList())) return false;
        if (!getReplyAttrsList()
                .equals(other.getReplyAttrsList())) return false;
        if (!getGroupCheckAttrsList()
                .equals(other.getGroupCheckAttrsList())) return false;
        if (!getGroupReplyAttrsList()
                .equals(other.getGroupReplyAttrsList())) return false;
        if (!getPortalAttrsList()
                .equals(other.getPortalAttrsList())) return false;
        // Unrecognised fields must match too; two messages that differ only in unknown data are
        // not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 doubles as not yet computed, so a message whose hash happens to be 0 is recomputed on
        // each call but still gives the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts from the descriptor, then for each field multiplies by 37 and adds the field
        // number, and multiplies by 53 and adds the value hash. The scalar fields are always mixed
        // in, while created counts only when present and each list only when non-empty, which
        // keeps equal messages hashing equal.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        hash = (37 * hash) + DOMAIN_FIELD_NUMBER;
        hash = (53 * hash) + getDomain().hashCode();
        hash = (37 * hash) + CODE_FIELD_NUMBER;
        hash = (53 * hash) + getCode().hashCode();
        hash = (37 * hash) + DESCRIPTION_FIELD_NUMBER;
        hash = (53 * hash) + getDescription().hashCode();
        hash = (37 * hash) + DEACTIVATED_FIELD_NUMBER;
        // Internal.hashBoolean maps true and false to two fixed int values.
        hash = (53 * hash) + Internal.hashBoolean(
                getDeactivated());
        if (hasCreated()) {
            hash = (37 * hash) + CREATED_FIELD_NUMBER;
            hash = (53 * hash) + getCreated().hashCode();
        }
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        hash = (53 * hash) + getType().hashCode();
        // An empty list adds nothing, so an empty checkAttrs and an empty replyAttrs give the same
        // contribution, namely none.
        if (getCheckAttrsCount() > 0) {
            hash = (37 * hash) + CHECKATTRS_FIELD_NUMBER;
            hash = (53 * hash) + getCheckAttrsList().hashCode();
        }
        if (getReplyAttrsCount() > 0) {
            hash = (37 * hash) + REPLYATTRS_FIELD_NUMBER;
            hash = (53 * hash) + getReplyAttrsList().hashCode();
        }
        if (getGroupCheckAttrsCount() > 0) {
            hash = (37 * hash) + GROUPCHECKATTRS_FIELD_NUMBER;
            hash = (53 * hash) + getGroupCheckAttrsList().hashCode();
        }
        if (getGroupReplyAttrsCount() > 0) {
            hash = (37 * hash) + GROUPREPLYATTRS_FIELD_NUMBER;
            hash = (53 * hash) + getGroupReplyAttrsList().hashCode();
        }
        if (getPortalAttrsCount() > 0) {
            hash = (37 * hash) + PORTALATTRS_FIELD_NUMBER;
            hash = (53 * hash) + getPortalAttrsList().hashCode();
        }
        // Unknown fields are mixed in last, with multiplier 29.
        hash = (29 * hash) + unknownFields.hashCode();
        // Safe to cache because no field changes after construction.
        memoizedHashCode = hash;
        return hash;
    }

    public static HotspotTariffResponse parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static HotspotTariffResponse parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // The registry is passed down to every nested message read; it must not be null, because
        // the stream constructor throws on null.
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static HotspotTariffResponse parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        // Parses the entire ByteString as exactly one message.
        return PARSER.parseFrom(data);
    }

    public static HotspotTariffResponse parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static HotspotTariffResponse parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        // Parses the whole array; trailing bytes are read as further fields of the same message,
        // not as a second message.
        return PARSER.parseFrom(data);
    }

    public static HotspotTariffResponse parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static HotspotTariffResponse parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static HotspotTariffResponse parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static HotspotTariffResponse parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static HotspotTariffResponse parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static HotspotTariffResponse parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static HotspotTariffResponse parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // toBuilder on DEFAULT_INSTANCE takes the shortcut branch, so this returns a fresh empty
        // Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(HotspotTariffResponse prototype) {
        // Starts empty and merges the prototype, so merge rules apply: empty strings and a false
        // flag in the prototype simply leave the defaults in place.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Only the default instance skips the merge, since it holds nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code grpc.HotspotTariffResponse}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:grpc.HotspotTariffResponse)
            HotspotTariffResponseOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Returns the same descriptor as the message class, so reflection treats the Builder
            // and the message as one type.
            return Tariff.internal_static_grpc_HotspotTariffResponse_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds reflective accessors to this Builder class on first use, as the message does.
            return Tariff.internal_static_grpc_HotspotTariffResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            HotspotTariffResponse.class, Builder.class);
        }

        // Construct using grpc.HotspotTariffResponse.newBuilder()
        private Builder() {
            // Entry point used by newBuilder and toBuilder; field builders are only created ahead
            // of time when the runtime flag asks for it.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // The parent receives change notifications from this builder.
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // When the runtime flag alwaysUseFieldBuilders is set, all five lists move into field
            // builders at once; otherwise each moves only on its first nested-builder request.
            // created is not forced here.
            if (HotspotTariffResponse.alwaysUseFieldBuilders) {
                getCheckAttrsFieldBuilder();
                getReplyAttrsFieldBuilder();
                getGroupCheckAttrsFieldBuilder();
                getGroupReplyAttrsFieldBuilder();
                getPortalAttrsFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // The base clear resets the unknown fields.
            super.clear();
            name_ = "";

            domain_ = "";

            code_ = "";

            description_ = "";

            deactivated_ = false;

            // Both branches set created_ to null, and the second also drops the field builder, so
            // hasCreated is false afterwards.
            if (createdBuilder_ == null) {
                created_ = null;
            } else {
                created_ = null;
                createdBuilder_ = null;
            }
            type_ = "";

            if (checkAttrsBuilder_ == null) {
                // Going back to the shared empty list and clearing bit 0x01 marks the list as not
                // owned, so the next edit copies before it writes.
                checkAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                checkAttrsBuilder_.clear();
            }
            if (replyAttrsBuilder_ == null) {
                replyAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                replyAttrsBuilder_.clear();
            }
            if (groupCheckAttrsBuilder_ == null) {
                groupCheckAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                groupCheckAttrsBuilder_.clear();
            }
            if (groupReplyAttrsBuilder_ == null) {
                groupReplyAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
            } else {
                groupReplyAttrsBuilder_.clear();
            }
            if (portalAttrsBuilder_ == null) {
                portalAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000010);
            } else {
                portalAttrsBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return Tariff.internal_static_grpc_HotspotTariffResponse_descriptor;
        }

        @Override
        public HotspotTariffResponse getDefaultInstanceForType() {
            return HotspotTariffResponse.getDefaultInstance();
        }

        @Override
        public HotspotTariffResponse build() {
            HotspotTariffResponse result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public HotspotTariffResponse buildPartial() {
            HotspotTariffResponse result = new HotspotTariffResponse(this);
            int from_bitField0_ = bitField0_;
            // Text fields are copied by reference in whatever form they hold, String or
            // ByteString.
            result.name_ = name_;
            result.domain_ = domain_;
            result.code_ = code_;
            result.description_ = description_;
            result.deactivated_ = deactivated_;
            // With a Timestamp field builder active, its current state is built into a fresh
            // Timestamp for the message.
            if (createdBuilder_ == null) {
                result.created_ = created_;
            } else {
                result.created_ = createdBuilder_.build();
            }
            result.type_ = type_;
            if (checkAttrsBuilder_ == null) {
                // Wrapping only when the bit is set avoids wrapping the shared empty list, or a
                // list already adopted from another message, a second time.
                if (((bitField0_ & 0x00000001) != 0)) {
                    checkAttrs_ = Collections.unmodifiableList(checkAttrs_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.checkAttrs_ = checkAttrs_;
            } else {
                // With a field builder active, build returns an immutable list of built
                // Attributes, so later builder edits cannot reach the message.
                result.checkAttrs_ = checkAttrsBuilder_.build();
            }
            if (replyAttrsBuilder_ == null) {
                // Same hand-over for replyAttrs, guarded by bit 0x02.
                if (((bitField0_ & 0x00000002) != 0)) {
                    replyAttrs_ = Collections.unmodifiableList(replyAttrs_);
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.replyAttrs_ = replyAttrs_;
            } else {
                result.replyAttrs_ = replyAttrsBuilder_.build();
            }
            if (groupCheckAttrsBuilder_ == null) {
                // Same hand-over for groupCheckAttrs, guarded by bit 0x04.
                if (((bitField0_ & 0x00000004) != 0)) {
                    groupCheckAttrs_ = Collections.unmodifiableList(groupCheckAttrs_);
                    bitField0_ = (bitField0_ & ~0x00000004);
                }
                result.groupCheckAttrs_ = groupCheckAttrs_;
            } else {
                result.groupCheckAttrs_ = groupCheckAttrsBuilder_.build();
            }
            if (groupReplyAttrsBuilder_ == null) {
                // Same hand-over for groupReplyAttrs, guarded by bit 0x08.
                if (((bitField0_ & 0x00000008) != 0)) {
                    groupReplyAttrs_ = Collections.unmodifiableList(groupReplyAttrs_);
                    bitField0_ = (bitField0_ & ~0x00000008);
                }
                result.groupReplyAttrs_ = groupReplyAttrs_;
            } else {
                result.groupReplyAttrs_ = groupReplyAttrsBuilder_.build();
            }
            if (portalAttrsBuilder_ == null) {
                // Same hand-over for portalAttrs, guarded by bit 0x10.
                if (((bitField0_ & 0x00000010) != 0)) {
                    portalAttrs_ = Collections.unmodifiableList(portalAttrs_);
                    bitField0_ = (bitField0_ & ~0x00000010);
                }
                result.portalAttrs_ = portalAttrs_;
            } else {
                result.portalAttrs_ = portalAttrsBuilder_.build();
            }
            // Marks the builder as clean, so that its next change notifies the parent again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Returns an independent Builder with the same field values, typed as this Builder so
            // calls can be chained.
            return super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // Reflective setters and the overrides that follow defer to the base class and only
            // narrow the return type to this Builder for chaining.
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
            // A message of this type takes the typed merge below. Any other Message goes through
            // the reflective merge in the base class, which rejects a message with a different
            // descriptor.
            if (other instanceof HotspotTariffResponse) {
                return mergeFrom((HotspotTariffResponse) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merge rules: a non-empty string or a true flag in other overwrites the value here,
         * created is merged field by field, each list is appended after the existing entries, and
         * unknown fields are merged. Empty strings and a false flag in other change nothing, so a
         * merge cannot reset a field to its default.
         */
        public Builder mergeFrom(HotspotTariffResponse other) {
            // Merging the default instance changes nothing and skips the final onChanged.
            if (other == HotspotTariffResponse.getDefaultInstance()) return this;
            if (!other.getName().isEmpty()) {
                // Copies the raw reference, String or ByteString, without conversion. The
                // emptiness test above has already decoded it to a String on other.
                name_ = other.name_;
                onChanged();
            }
            if (!other.getDomain().isEmpty()) {
                domain_ = other.domain_;
                onChanged();
            }
            if (!other.getCode().isEmpty()) {
                code_ = other.code_;
                onChanged();
            }
            if (!other.getDescription().isEmpty()) {
                description_ = other.description_;
                onChanged();
            }
            if (other.getDeactivated() != false) {
                // Reached only when other holds true, so a merge can set the flag but never clear
                // it.
                setDeactivated(other.getDeactivated());
            }
            if (other.hasCreated()) {
                // Delegates to mergeCreated, so an existing value here is combined with other's
                // rather than replaced.
                mergeCreated(other.getCreated());
            }
            if (!other.getType().isEmpty()) {
                type_ = other.type_;
                onChanged();
            }
            // Without a field builder: if this list is still empty, other's immutable list is
            // adopted directly and bit 0x01 is cleared, so nothing is copied unless this builder
            // edits the list later. Otherwise the list is made mutable and other's elements are
            // appended; for example [a] merged with [b, c] gives [a, b, c].
            if (checkAttrsBuilder_ == null) {
                if (!other.checkAttrs_.isEmpty()) {
                    if (checkAttrs_.isEmpty()) {
                        checkAttrs_ = other.checkAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        ensureCheckAttrsIsMutable();
                        checkAttrs_.addAll(other.checkAttrs_);
                    }
                    onChanged();
                }
            } else {
                if (!other.checkAttrs_.isEmpty()) {
                    // An empty field builder is disposed of and replaced by other's list, shared
                    // without a copy. It is recreated at once only when alwaysUseFieldBuilders is
                    // set. A non-empty field builder appends the messages instead.
                    if (checkAttrsBuilder_.isEmpty()) {
                        checkAttrsBuilder_.dispose();
                        checkAttrsBuilder_ = null;
                        checkAttrs_ = other.checkAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                        checkAttrsBuilder_ =
                                HotspotTariffResponse.alwaysUseFieldBuilders ?
                                        getCheckAttrsFieldBuilder() : null;
                    } else {
                        checkAttrsBuilder_.addAllMessages(other.checkAttrs_);
                    }
                }
            }
            // replyAttrs merges the same way: adopt when empty, otherwise copy-on-write and append
            // under bit 0x02.
            if (replyAttrsBuilder_ == null) {
                if (!other.replyAttrs_.isEmpty()) {
                    if (replyAttrs_.isEmpty()) {
                        replyAttrs_ = other.replyAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureReplyAttrsIsMutable();
                        replyAttrs_.addAll(other.replyAttrs_);
                    }
                    onChanged();
                }
            } else {
                if (!other.replyAttrs_.isEmpty()) {
                    // Field-builder path for replyAttrs, identical in effect to the checkAttrs
                    // case.
                    if (replyAttrsBuilder_.isEmpty()) {
                        replyAttrsBuilder_.dispose();
                        replyAttrsBuilder_ = null;
                        replyAttrs_ = other.replyAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                        replyAttrsBuilder_ =
                                HotspotTariffResponse.alwaysUseFieldBuilders ?
                                        getReplyAttrsFieldBuilder() : null;
                    } else {
                        replyAttrsBuilder_.addAllMessages(other.replyAttrs_);
                    }
                }
            }
            // groupCheckAttrs merges under bit 0x04. Other's list is shared, not copied, when this
            // one is empty.
            if (groupCheckAttrsBuilder_ == null) {
                if (!other.groupCheckAttrs_.isEmpty()) {
                    if (groupCheckAttrs_.isEmpty()) {
                        groupCheckAttrs_ = other.groupCheckAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                    } else {
                        ensureGroupCheckAttrsIsMutable();
                        groupCheckAttrs_.addAll(other.groupCheckAttrs_);
                    }
                    onChanged();
                }
            } else {
                if (!other.groupCheckAttrs_.isEmpty()) {
                    // Field-builder path for groupCheckAttrs; existing entries stay ahead of
                    // other's.
                    if (groupCheckAttrsBuilder_.isEmpty()) {
                        groupCheckAttrsBuilder_.dispose();
                        groupCheckAttrsBuilder_ = null;
                        groupCheckAttrs_ = other.groupCheckAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000004);
                        groupCheckAttrsBuilder_ =
                                HotspotTariffResponse.alwaysUseFieldBuilders ?
                                        getGroupCheckAttrsFieldBuilder() : null;
                    } else {
                        groupCheckAttrsBuilder_.addAllMessages(other.groupCheckAttrs_);
                    }
                }
            }
            // groupReplyAttrs merges under bit 0x08. For example, an empty list here adopts
            // other's two elements as they are.
            if (groupReplyAttrsBuilder_ == null) {
                if (!other.groupReplyAttrs_.isEmpty()) {
                    if (groupReplyAttrs_.isEmpty()) {
                        groupReplyAttrs_ = other.groupReplyAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                    } else {
                        ensureGroupReplyAttrsIsMutable();
                        groupReplyAttrs_.addAll(other.groupReplyAttrs_);
                    }
                    onChanged();
                }
            } else {
                if (!other.groupReplyAttrs_.isEmpty()) {
                    // Field-builder path for groupReplyAttrs.
                    if (groupReplyAttrsBuilder_.isEmpty()) {
                        groupReplyAttrsBuilder_.dispose();
                        groupReplyAttrsBuilder_ = null;
                        groupReplyAttrs_ = other.groupReplyAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000008);
                        groupReplyAttrsBuilder_ =
                                HotspotTariffResponse.alwaysUseFieldBuilders ?
                                        getGroupReplyAttrsFieldBuilder() : null;
                    } else {
                        groupReplyAttrsBuilder_.addAllMessages(other.groupReplyAttrs_);
                    }
                }
            }
            // portalAttrs merges under bit 0x10; appended elements follow the existing ones.
            if (portalAttrsBuilder_ == null) {
                if (!other.portalAttrs_.isEmpty()) {
                    if (portalAttrs_.isEmpty()) {
                        portalAttrs_ = other.portalAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000010);
                    } else {
                        ensurePortalAttrsIsMutable();
                        portalAttrs_.addAll(other.portalAttrs_);
                    }
                    onChanged();
                }
            } else {
                if (!other.portalAttrs_.isEmpty()) {
                    // Field-builder path for portalAttrs.
                    if (portalAttrsBuilder_.isEmpty()) {
                        portalAttrsBuilder_.dispose();
                        portalAttrsBuilder_ = null;
                        portalAttrs_ = other.portalAttrs_;
                        bitField0_ = (bitField0_ & ~0x00000010);
                        portalAttrsBuilder_ =
                                HotspotTariffResponse.alwaysUseFieldBuilders ?
                                        getPortalAttrsFieldBuilder() : null;
                    } else {
                        portalAttrsBuilder_.addAllMessages(other.portalAttrs_);
                    }
                }
            }
            // Unknown fields from other are merged rather than replaced, so both sides'
            // unrecognised data is kept.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field can be missing in this type, so a builder is buildable in any state.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            HotspotTariffResponse parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The stream constructor attached its partial result to the exception, so that
                // result is recovered here for the merge.
                parsedMessage = (HotspotTariffResponse) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when the failure began as one; otherwise the
                // protocol exception itself is thrown.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Bits 0x01 to 0x10 mark which of the five lists is a private ArrayList this builder may
         * change in place (set) and which may be shared with a built or merged message (clear).
         */
        private int bitField0_;

        /**
         * Holds a String or ByteString. Unlike the message field it is not volatile, since a
         * builder is not meant for use from several threads.
         */
        private Object name_ = "";

        /**
         * <code>string name = 1;</code>
         *
         * @return The name.
         */
        public String getName() {
            // Decodes bytes once and caches the String, with the branches in the opposite order to
            // the message's getter.
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string name = 1;</code>
         *
         * @return The bytes for name.
         */
        public ByteString
        getNameBytes() {
            // Encodes once and caches the bytes.
            Object ref = name_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string name = 1;</code>
         *
         * @param value The name to set.
         * @return This builder for chaining.
         */
        public Builder setName(
                String value) {
            // Null is rejected. The empty string is accepted and equals the default, so writeTo
            // will leave the field out.
            if (value == null) {
                throw new NullPointerException();
            }

            // Stored as a String; conversion to bytes waits until a byte accessor is called.
            name_ = value;
            // Notifies a parent builder, if any, that this builder changed.
            onChanged();
            return this;
        }

        /**
         * <code>string name = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearName() {

            // The default instance's name is the empty string, so this is equivalent to
            // setName("").
            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }

        /**
         * <code>string name = 1;</code>
         *
         * @param value The bytes for name to set.
         * @return This builder for chaining.
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected here with an exception, so a later getName can always
            // decode the stored bytes.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * Holds a String or ByteString, starting as the empty string.
         */
        private Object domain_ = "";

        /**
         * <code>string domain = 2;</code>
         *
         * @return The domain.
         */
        public String getDomain() {
            // Lazy decode with caching, as for name.
            Object ref = domain_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                domain_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string domain = 2;</code>
         *
         * @return The bytes for domain.
         */
        public ByteString
        getDomainBytes() {
            // Lazy encode with caching.
            Object ref = domain_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                domain_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string domain = 2;</code>
         *
         * @param value The domain to set.
         * @return This builder for chaining.
         */
        public Builder setDomain(
                String value) {
            // Null is rejected; the empty string clears the field in effect.
            if (value == null) {
                throw new NullPointerException();
            }

            domain_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string domain = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDomain() {

            // Resets to the empty string of the default instance.
            domain_ = getDefaultInstance().getDomain();
            onChanged();
            return this;
        }

        /**
         * <code>string domain = 2;</code>
         *
         * @param value The bytes for domain to set.
         * @return This builder for chaining.
         */
        public Builder setDomainBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects malformed UTF-8 before the bytes are stored.
            checkByteStringIsUtf8(value);

            domain_ = value;
            onChanged();
            return this;
        }

        /**
         * Holds a String or ByteString, starting as the empty string.
         */
        private Object code_ = "";

        /**
         * <code>string code = 3;</code>
         *
         * @return The code.
         */
        public String getCode() {
            // Lazy decode with caching.
            Object ref = code_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                code_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string code = 3;</code>
         *
         * @return The bytes for code.
         */
        public ByteString
        getCodeBytes() {
            // Lazy encode with caching.
            Object ref = code_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                code_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string code = 3;</code>
         *
         * @param value The code to set.
         * @return This builder for chaining.
         */
        public Builder setCode(
                String value) {
            // Null is rejected; any other string, including the empty one, is stored as is.
            if (value == null) {
                throw new NullPointerException();
            }

            code_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string code = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearCode() {

            // Resets to the empty string.
            code_ = getDefaultInstance().getCode();
            onChanged();
            return this;
        }

        /**
         * <code>string code = 3;</code>
         *
         * @param value The bytes for code to set.
         * @return This builder for chaining.
         */
        public Builder setCodeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects malformed UTF-8 before the bytes are stored.
            checkByteStringIsUtf8(value);

            code_ = value;
            onChanged();
            return this;
        }

        /**
         * Holds a String or ByteString, starting as the empty string.
         */
        private Object description_ = "";

        /**
         * <code>string description = 4;</code>
         *
         * @return The description.
         */
        public String getDescription() {
            // Lazy decode with caching.
            Object ref = description_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                description_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string description = 4;</code>
         *
         * @return The bytes for description.
         */
        public ByteString
        getDescriptionBytes() {
            // Lazy encode with caching.
            Object ref = description_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                description_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string description = 4;</code>
         *
         * @param value The description to set.
         * @return This builder for chaining.
         */
        public Builder setDescription(
                String value) {
            // Null is rejected.
            if (value == null) {
                throw new NullPointerException();
            }

            description_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string description = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDescription() {

            // Resets to the empty string.
            description_ = getDefaultInstance().getDescription();
            onChanged();
            return this;
        }

        /**
         * <code>string description = 4;</code>
         *
         * @param value The bytes for description to set.
         * @return This builder for chaining.
         */
        public Builder setDescriptionBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects malformed UTF-8 before the bytes are stored.
            checkByteStringIsUtf8(value);

            description_ = value;
            onChanged();
            return this;
        }

        /**
         * Defaults to false, which is also the value that writeTo leaves out.
         */
        private boolean deactivated_;

        /**
         * <code>bool deactivated = 5;</code>
         *
         * @return The deactivated.
         */
        @Override
        public boolean getDeactivated() {
            return deactivated_;
        }

        /**
         * <code>bool deactivated = 5;</code>
         *
         * @param value The deactivated to set.
         * @return This builder for chaining.
         */
        public Builder setDeactivated(boolean value) {

            // Both true and false are stored; only true will appear in the serialized form.
            deactivated_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>bool deactivated = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearDeactivated() {

            // Same effect as setDeactivated(false).
            deactivated_ = false;
            onChanged();
            return this;
        }

        /**
         * Exactly one of created_ and createdBuilder_ holds the value at any time:
         * getCreatedFieldBuilder moves created_ into the field builder and nulls it, and clear and
         * clearCreated null both.
         */
        private Timestamp created_;
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder> createdBuilder_;

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         *
         * @return Whether the created field is set.
         */
        public boolean hasCreated() {
            // Counts as set once a field builder exists, even if nothing was written into it, so
            // calling getCreatedBuilder alone makes created present in the built message.
            return createdBuilder_ != null || created_ != null;
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         *
         * @return The created.
         */
        public Timestamp getCreated() {
            // Never returns null. With a field builder active, it returns that builder's current
            // message.
            if (createdBuilder_ == null) {
                return created_ == null ? Timestamp.getDefaultInstance() : created_;
            } else {
                return createdBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        public Builder setCreated(Timestamp value) {
            // In direct mode, null is rejected here. With a field builder active, the value goes
            // straight to setMessage.
            if (createdBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                created_ = value;
                onChanged();
            } else {
                createdBuilder_.setMessage(value);
            }
            return this;
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        public Builder setCreated(
                Timestamp.Builder builderForValue) {
            // Builds builderForValue now, so later changes to that builder do not affect this
            // field.
            if (createdBuilder_ == null) {
                created_ = builderForValue.build();
                onChanged();
            } else {
                createdBuilder_.setMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        public Builder mergeCreated(Timestamp value) {
            // If a value is present, value is merged into it field by field, and non-zero seconds
            // or nanos in value overwrite. If none is present, value is adopted as is. For
            // example, existing seconds=10, nanos=0 merged with seconds=0, nanos=5 gives
            // seconds=10, nanos=5.
            if (createdBuilder_ == null) {
                if (created_ != null) {
                    created_ =
                            Timestamp.newBuilder(created_).mergeFrom(value).buildPartial();
                } else {
                    created_ = value;
                }
                onChanged();
            } else {
                createdBuilder_.mergeFrom(value);
            }
            return this;
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        public Builder clearCreated() {
            // Drops the field builder as well, so hasCreated becomes false.
            if (createdBuilder_ == null) {
                created_ = null;
                onChanged();
            } else {
                created_ = null;
                createdBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        public Timestamp.Builder getCreatedBuilder() {

            // Switches created into field-builder mode, seeded from the current value or the
            // default. Edits to the returned Timestamp builder appear in getCreated and in the
            // next buildPartial.
            onChanged();
            return getCreatedFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        @Override
        public TimestampOrBuilder getCreatedOrBuilder() {
            // Reads through the field builder when one exists, so a caller sees edits made to the
            // nested builder without building it.
            if (createdBuilder_ != null) {
                return createdBuilder_.getMessageOrBuilder();
            } else {
                return created_ == null ?
                        Timestamp.getDefaultInstance() : created_;
            }
        }

        /**
         * <code>.google.protobuf.Timestamp created = 6;</code>
         */
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder>
        getCreatedFieldBuilder() {
            // Creates the SingleFieldBuilderV3 on first use from the current value, registers this
            // builder as the parent for change notices, then nulls created_ so the field builder
            // is the only holder.
            if (createdBuilder_ == null) {
                createdBuilder_ = new SingleFieldBuilderV3<
                        Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                        getCreated(),
                        getParentForChildren(),
                        isClean());
                created_ = null;
            }
            return createdBuilder_;
        }

        /**
         * Holds a String or ByteString, starting as the empty string.
         */
        private Object type_ = "";

        /**
         * <code>string type = 7;</code>
         *
         * @return The type.
         */
        public String getType() {
            // Lazy decode with caching.
            Object ref = type_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                type_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string type = 7;</code>
         *
         * @return The bytes for type.
         */
        public ByteString
        getTypeBytes() {
            // Lazy encode with caching.
            Object ref = type_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                type_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string type = 7;</code>
         *
         * @param value The type to set.
         * @return This builder for chaining.
         */
        public Builder setType(
                String value) {
            // Null is rejected.
            if (value == null) {
                throw new NullPointerException();
            }

            type_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string type = 7;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearType() {

            // Resets to the empty string.
            type_ = getDefaultInstance().getType();
            onChanged();
            return this;
        }

        /**
         * <code>string type = 7;</code>
         *
         * @param value The bytes for type to set.
         * @return This builder for chaining.
         */
        public Builder setTypeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects malformed UTF-8 before the bytes are stored.
            checkByteStringIsUtf8(value);

            type_ = value;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared empty list and becomes null once getCheckAttrsFieldBuilder takes
         * over, which is why every accessor tests checkAttrsBuilder_ first.
         */
        private List<Attribute> checkAttrs_ =
                Collections.emptyList();

        /**
         * Copy-on-write: while bit 0x01 is clear the list may be shared with a built message, with
         * another message adopted during a merge, or with the shared empty list. So it is copied
         * into a new ArrayList and the bit is set before any change.
         */
        private void ensureCheckAttrsIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                checkAttrs_ = new ArrayList<Attribute>(checkAttrs_);
                bitField0_ |= 0x00000001;
            }
        }

        /**
         * Null until a nested builder is requested, or until alwaysUseFieldBuilders forces
         * creation. After that it alone holds the checkAttrs elements.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder> checkAttrsBuilder_;

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public List<Attribute> getCheckAttrsList() {
            // Returns a read-only view, not a copy, in direct mode.
            if (checkAttrsBuilder_ == null) {
                return Collections.unmodifiableList(checkAttrs_);
            } else {
                return checkAttrsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public int getCheckAttrsCount() {
            // Counts from whichever holder is active.
            if (checkAttrsBuilder_ == null) {
                return checkAttrs_.size();
            } else {
                return checkAttrsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Attribute getCheckAttrs(int index) {
            // Index must lie in 0 to count minus 1, otherwise the active holder throws.
            if (checkAttrsBuilder_ == null) {
                return checkAttrs_.get(index);
            } else {
                return checkAttrsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder setCheckAttrs(
                int index, Attribute value) {
            // Replaces the element at index. An index at or beyond the count throws, because set
            // cannot grow the list.
            if (checkAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCheckAttrsIsMutable();
                checkAttrs_.set(index, value);
                onChanged();
            } else {
                checkAttrsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder setCheckAttrs(
                int index, Attribute.Builder builderForValue) {
            // builderForValue is built at this point, and later edits to it are not reflected.
            if (checkAttrsBuilder_ == null) {
                ensureCheckAttrsIsMutable();
                checkAttrs_.set(index, builderForValue.build());
                onChanged();
            } else {
                checkAttrsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder addCheckAttrs(Attribute value) {
            // Appends at the end. Null is rejected in direct mode before any copy-on-write
            // happens.
            if (checkAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCheckAttrsIsMutable();
                checkAttrs_.add(value);
                onChanged();
            } else {
                checkAttrsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder addCheckAttrs(
                int index, Attribute value) {
            // Inserts and shifts later elements up by one. An index equal to the count appends.
            if (checkAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureCheckAttrsIsMutable();
                checkAttrs_.add(index, value);
                onChanged();
            } else {
                checkAttrsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder addCheckAttrs(
                Attribute.Builder builderForValue) {
            // Builds the given builder now and appends the result.
            if (checkAttrsBuilder_ == null) {
                ensureCheckAttrsIsMutable();
                checkAttrs_.add(builderForValue.build());
                onChanged();
            } else {
                checkAttrsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder addCheckAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds now and inserts at index, shifting later elements.
            if (checkAttrsBuilder_ == null) {
                ensureCheckAttrsIsMutable();
                checkAttrs_.add(index, builderForValue.build());
                onChanged();
            } else {
                checkAttrsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder addAllCheckAttrs(
                Iterable<? extends Attribute> values) {
            // Appends every element in iteration order. AbstractMessageLite.Builder.addAll throws
            // NullPointerException for a null element.
            if (checkAttrsBuilder_ == null) {
                ensureCheckAttrsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, checkAttrs_);
                onChanged();
            } else {
                checkAttrsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder clearCheckAttrs() {
            // In direct mode it returns to the shared empty list and clears bit 0x01. A field
            // builder is emptied but kept.
            if (checkAttrsBuilder_ == null) {
                checkAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            } else {
                checkAttrsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Builder removeCheckAttrs(int index) {
            // Removes the element at index and shifts later ones down. The list is made mutable
            // first, so a built message sharing the old list is unaffected.
            if (checkAttrsBuilder_ == null) {
                ensureCheckAttrsIsMutable();
                checkAttrs_.remove(index);
                onChanged();
            } else {
                checkAttrsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Attribute.Builder getCheckAttrsBuilder(
                int index) {
            // Forces field-builder mode for the whole list. The returned nested builder edits that
            // element in place.
            return getCheckAttrsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public
        AttributeOrBuilder getCheckAttrsOrBuilder(
                int index) {
            // Returns the element itself in direct mode, or a live builder view in field-builder
            // mode.
            if (checkAttrsBuilder_ == null) {
                return checkAttrs_.get(index);
            } else {
                return checkAttrsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public List<? extends AttributeOrBuilder>
        getCheckAttrsOrBuilderList() {
            // Returns a read-only view in direct mode, or the field builder's mixed list of
            // messages and builders.
            if (checkAttrsBuilder_ != null) {
                return checkAttrsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(checkAttrs_);
            }
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Attribute.Builder addCheckAttrsBuilder() {
            // Appends a default Attribute and returns its builder, so the new element can be
            // filled in field by field.
            return getCheckAttrsFieldBuilder().addBuilder(
                    Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public Attribute.Builder addCheckAttrsBuilder(
                int index) {
            // Inserts a default Attribute at index and returns its builder; later elements shift
            // up.
            return getCheckAttrsFieldBuilder().addBuilder(
                    index, Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute checkAttrs = 8;</code>
         */
        public List<Attribute.Builder>
        getCheckAttrsBuilderList() {
            // Every element becomes editable through its own builder, which moves the whole list
            // into field-builder mode.
            return getCheckAttrsFieldBuilder().getBuilderList();
        }

        /**
         * Passes the current list and its bit 0x01 to a RepeatedFieldBuilderV3, which copies the
         * list before changing it only if the bit says it is shared. Then checkAttrs_ is nulled so
         * the field builder is the only owner.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder>
        getCheckAttrsFieldBuilder() {
            if (checkAttrsBuilder_ == null) {
                checkAttrsBuilder_ = new RepeatedFieldBuilderV3<
                        Attribute, Attribute.Builder, AttributeOrBuilder>(
                        checkAttrs_,
                        ((bitField0_ & 0x00000001) != 0),
                        getParentForChildren(),
                        isClean());
                checkAttrs_ = null;
            }
            return checkAttrsBuilder_;
        }

        /**
         * Starts shared and empty; becomes null once its field builder exists.
         */
        private List<Attribute> replyAttrs_ =
                Collections.emptyList();

        /**
         * Copy-on-write guard for replyAttrs, keyed on bit 0x02.
         */
        private void ensureReplyAttrsIsMutable() {
            if (!((bitField0_ & 0x00000002) != 0)) {
                replyAttrs_ = new ArrayList<Attribute>(replyAttrs_);
                bitField0_ |= 0x00000002;
            }
        }

        /**
         * Field builder for replyAttrs, created lazily by getReplyAttrsFieldBuilder.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder> replyAttrsBuilder_;

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public List<Attribute> getReplyAttrsList() {
            // Read-only view in direct mode, otherwise the field builder's message list.
            if (replyAttrsBuilder_ == null) {
                return Collections.unmodifiableList(replyAttrs_);
            } else {
                return replyAttrsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public int getReplyAttrsCount() {
            // Counts from whichever holder is active.
            if (replyAttrsBuilder_ == null) {
                return replyAttrs_.size();
            } else {
                return replyAttrsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Attribute getReplyAttrs(int index) {
            // Index must lie in 0 to count minus 1.
            if (replyAttrsBuilder_ == null) {
                return replyAttrs_.get(index);
            } else {
                return replyAttrsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder setReplyAttrs(
                int index, Attribute value) {
            // Replaces the element at index after rejecting null; cannot grow the list.
            if (replyAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReplyAttrsIsMutable();
                replyAttrs_.set(index, value);
                onChanged();
            } else {
                replyAttrsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder setReplyAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds the supplied builder now and stores the result at index.
            if (replyAttrsBuilder_ == null) {
                ensureReplyAttrsIsMutable();
                replyAttrs_.set(index, builderForValue.build());
                onChanged();
            } else {
                replyAttrsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder addReplyAttrs(Attribute value) {
            // Appends at the end after rejecting null.
            if (replyAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReplyAttrsIsMutable();
                replyAttrs_.add(value);
                onChanged();
            } else {
                replyAttrsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder addReplyAttrs(
                int index, Attribute value) {
            // Inserts at index, shifting later elements. For example, inserting x at 1 into [a, b]
            // gives [a, x, b].
            if (replyAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReplyAttrsIsMutable();
                replyAttrs_.add(index, value);
                onChanged();
            } else {
                replyAttrsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder addReplyAttrs(
                Attribute.Builder builderForValue) {
            // Builds and appends.
            if (replyAttrsBuilder_ == null) {
                ensureReplyAttrsIsMutable();
                replyAttrs_.add(builderForValue.build());
                onChanged();
            } else {
                replyAttrsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder addReplyAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds and inserts at index.
            if (replyAttrsBuilder_ == null) {
                ensureReplyAttrsIsMutable();
                replyAttrs_.add(index, builderForValue.build());
                onChanged();
            } else {
                replyAttrsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder addAllReplyAttrs(
                Iterable<? extends Attribute> values) {
            // Appends in iteration order; a null element throws.
            if (replyAttrsBuilder_ == null) {
                ensureReplyAttrsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, replyAttrs_);
                onChanged();
            } else {
                replyAttrsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder clearReplyAttrs() {
            // Returns to the shared empty list and clears bit 0x02, or empties the field builder
            // in place.
            if (replyAttrsBuilder_ == null) {
                replyAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            } else {
                replyAttrsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Builder removeReplyAttrs(int index) {
            // Copies the list first if it is shared, then removes the element at index.
            if (replyAttrsBuilder_ == null) {
                ensureReplyAttrsIsMutable();
                replyAttrs_.remove(index);
                onChanged();
            } else {
                replyAttrsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Attribute.Builder getReplyAttrsBuilder(
                int index) {
            // Switches replyAttrs into field-builder mode and returns the element's live builder.
            return getReplyAttrsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public
        AttributeOrBuilder getReplyAttrsOrBuilder(
                int index) {
            // Returns the element or a live builder view, depending on the active holder.
            if (replyAttrsBuilder_ == null) {
                return replyAttrs_.get(index);
            } else {
                return replyAttrsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public List<? extends AttributeOrBuilder>
        getReplyAttrsOrBuilderList() {
            // Read-only view or the field builder's mixed list.
            if (replyAttrsBuilder_ != null) {
                return replyAttrsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(replyAttrs_);
            }
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Attribute.Builder addReplyAttrsBuilder() {
            // Appends a default Attribute and returns its builder.
            return getReplyAttrsFieldBuilder().addBuilder(
                    Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public Attribute.Builder addReplyAttrsBuilder(
                int index) {
            // Inserts a default Attribute at index and returns its builder.
            return getReplyAttrsFieldBuilder().addBuilder(
                    index, Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute replyAttrs = 9;</code>
         */
        public List<Attribute.Builder>
        getReplyAttrsBuilderList() {
            // Moves replyAttrs into field-builder mode and returns a builder for each element.
            return getReplyAttrsFieldBuilder().getBuilderList();
        }

        /**
         * Creates the field builder from replyAttrs_ and bit 0x02, then nulls replyAttrs_ so
         * ownership moves across completely.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder>
        getReplyAttrsFieldBuilder() {
            if (replyAttrsBuilder_ == null) {
                replyAttrsBuilder_ = new RepeatedFieldBuilderV3<
                        Attribute, Attribute.Builder, AttributeOrBuilder>(
                        replyAttrs_,
                        ((bitField0_ & 0x00000002) != 0),
                        getParentForChildren(),
                        isClean());
                replyAttrs_ = null;
            }
            return replyAttrsBuilder_;
        }

        /**
         * Starts shared and empty; becomes null once its field builder exists.
         */
        private List<Attribute> groupCheckAttrs_ =
                Collections.emptyList();

        /**
         * Copy-on-write guard for groupCheckAttrs, keyed on bit 0x04.
         */
        private void ensureGroupCheckAttrsIsMutable() {
            if (!((bitField0_ & 0x00000004) != 0)) {
                groupCheckAttrs_ = new ArrayList<Attribute>(groupCheckAttrs_);
                bitField0_ |= 0x00000004;
            }
        }

        /**
         * Field builder for groupCheckAttrs, null until first needed.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder> groupCheckAttrsBuilder_;

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public List<Attribute> getGroupCheckAttrsList() {
            // Read-only view in direct mode.
            if (groupCheckAttrsBuilder_ == null) {
                return Collections.unmodifiableList(groupCheckAttrs_);
            } else {
                return groupCheckAttrsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public int getGroupCheckAttrsCount() {
            // Counts from the active holder.
            if (groupCheckAttrsBuilder_ == null) {
                return groupCheckAttrs_.size();
            } else {
                return groupCheckAttrsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Attribute getGroupCheckAttrs(int index) {
            // Index must lie in 0 to count minus 1.
            if (groupCheckAttrsBuilder_ == null) {
                return groupCheckAttrs_.get(index);
            } else {
                return groupCheckAttrsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder setGroupCheckAttrs(
                int index, Attribute value) {
            // Replaces the element at index; null is rejected in direct mode.
            if (groupCheckAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.set(index, value);
                onChanged();
            } else {
                groupCheckAttrsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder setGroupCheckAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds now and replaces the element at index.
            if (groupCheckAttrsBuilder_ == null) {
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.set(index, builderForValue.build());
                onChanged();
            } else {
                groupCheckAttrsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder addGroupCheckAttrs(Attribute value) {
            // Appends after rejecting null.
            if (groupCheckAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.add(value);
                onChanged();
            } else {
                groupCheckAttrsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder addGroupCheckAttrs(
                int index, Attribute value) {
            // Inserts at index; an index equal to the count appends.
            if (groupCheckAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.add(index, value);
                onChanged();
            } else {
                groupCheckAttrsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder addGroupCheckAttrs(
                Attribute.Builder builderForValue) {
            // Builds and appends.
            if (groupCheckAttrsBuilder_ == null) {
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.add(builderForValue.build());
                onChanged();
            } else {
                groupCheckAttrsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder addGroupCheckAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds and inserts at index.
            if (groupCheckAttrsBuilder_ == null) {
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.add(index, builderForValue.build());
                onChanged();
            } else {
                groupCheckAttrsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder addAllGroupCheckAttrs(
                Iterable<? extends Attribute> values) {
            // Appends each element in order; a null element throws.
            if (groupCheckAttrsBuilder_ == null) {
                ensureGroupCheckAttrsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, groupCheckAttrs_);
                onChanged();
            } else {
                groupCheckAttrsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder clearGroupCheckAttrs() {
            // Resets to the shared empty list and clears bit 0x04, or empties the field builder.
            if (groupCheckAttrsBuilder_ == null) {
                groupCheckAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
            } else {
                groupCheckAttrsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Builder removeGroupCheckAttrs(int index) {
            // Makes the list private first if needed, then removes the element at index.
            if (groupCheckAttrsBuilder_ == null) {
                ensureGroupCheckAttrsIsMutable();
                groupCheckAttrs_.remove(index);
                onChanged();
            } else {
                groupCheckAttrsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Attribute.Builder getGroupCheckAttrsBuilder(
                int index) {
            // Switches groupCheckAttrs into field-builder mode for in-place editing.
            return getGroupCheckAttrsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public
        AttributeOrBuilder getGroupCheckAttrsOrBuilder(
                int index) {
            // Returns the element or a live builder view.
            if (groupCheckAttrsBuilder_ == null) {
                return groupCheckAttrs_.get(index);
            } else {
                return groupCheckAttrsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public List<? extends AttributeOrBuilder>
        getGroupCheckAttrsOrBuilderList() {
            // Read-only view or the field builder's mixed list.
            if (groupCheckAttrsBuilder_ != null) {
                return groupCheckAttrsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(groupCheckAttrs_);
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Attribute.Builder addGroupCheckAttrsBuilder() {
            // Appends a default Attribute and returns its builder.
            return getGroupCheckAttrsFieldBuilder().addBuilder(
                    Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public Attribute.Builder addGroupCheckAttrsBuilder(
                int index) {
            // Inserts a default Attribute at index and returns its builder.
            return getGroupCheckAttrsFieldBuilder().addBuilder(
                    index, Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute groupCheckAttrs = 10;</code>
         */
        public List<Attribute.Builder>
        getGroupCheckAttrsBuilderList() {
            // Moves groupCheckAttrs into field-builder mode and returns every element's builder.
            return getGroupCheckAttrsFieldBuilder().getBuilderList();
        }

        /**
         * Creates the field builder from groupCheckAttrs_ and bit 0x04, then nulls the plain list.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder>
        getGroupCheckAttrsFieldBuilder() {
            if (groupCheckAttrsBuilder_ == null) {
                groupCheckAttrsBuilder_ = new RepeatedFieldBuilderV3<
                        Attribute, Attribute.Builder, AttributeOrBuilder>(
                        groupCheckAttrs_,
                        ((bitField0_ & 0x00000004) != 0),
                        getParentForChildren(),
                        isClean());
                groupCheckAttrs_ = null;
            }
            return groupCheckAttrsBuilder_;
        }

        /**
         * Starts shared and empty; becomes null once its field builder exists.
         */
        private List<Attribute> groupReplyAttrs_ =
                Collections.emptyList();

        /**
         * Copy-on-write guard for groupReplyAttrs, keyed on bit 0x08.
         */
        private void ensureGroupReplyAttrsIsMutable() {
            if (!((bitField0_ & 0x00000008) != 0)) {
                groupReplyAttrs_ = new ArrayList<Attribute>(groupReplyAttrs_);
                bitField0_ |= 0x00000008;
            }
        }

        /**
         * Field builder for groupReplyAttrs, null until first needed.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder> groupReplyAttrsBuilder_;

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public List<Attribute> getGroupReplyAttrsList() {
            // Read-only view in direct mode.
            if (groupReplyAttrsBuilder_ == null) {
                return Collections.unmodifiableList(groupReplyAttrs_);
            } else {
                return groupReplyAttrsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public int getGroupReplyAttrsCount() {
            // Counts from the active holder.
            if (groupReplyAttrsBuilder_ == null) {
                return groupReplyAttrs_.size();
            } else {
                return groupReplyAttrsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Attribute getGroupReplyAttrs(int index) {
            // Index must lie in 0 to count minus 1.
            if (groupReplyAttrsBuilder_ == null) {
                return groupReplyAttrs_.get(index);
            } else {
                return groupReplyAttrsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder setGroupReplyAttrs(
                int index, Attribute value) {
            // Replaces the element at index; null is rejected in direct mode.
            if (groupReplyAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.set(index, value);
                onChanged();
            } else {
                groupReplyAttrsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder setGroupReplyAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds now and replaces the element at index.
            if (groupReplyAttrsBuilder_ == null) {
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.set(index, builderForValue.build());
                onChanged();
            } else {
                groupReplyAttrsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder addGroupReplyAttrs(Attribute value) {
            // Appends after rejecting null.
            if (groupReplyAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.add(value);
                onChanged();
            } else {
                groupReplyAttrsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder addGroupReplyAttrs(
                int index, Attribute value) {
            // Inserts at index, shifting later elements.
            if (groupReplyAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.add(index, value);
                onChanged();
            } else {
                groupReplyAttrsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder addGroupReplyAttrs(
                Attribute.Builder builderForValue) {
            // Builds and appends.
            if (groupReplyAttrsBuilder_ == null) {
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.add(builderForValue.build());
                onChanged();
            } else {
                groupReplyAttrsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder addGroupReplyAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds and inserts at index.
            if (groupReplyAttrsBuilder_ == null) {
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.add(index, builderForValue.build());
                onChanged();
            } else {
                groupReplyAttrsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder addAllGroupReplyAttrs(
                Iterable<? extends Attribute> values) {
            // Appends each element in order; a null element throws.
            if (groupReplyAttrsBuilder_ == null) {
                ensureGroupReplyAttrsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, groupReplyAttrs_);
                onChanged();
            } else {
                groupReplyAttrsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder clearGroupReplyAttrs() {
            // Resets to the shared empty list and clears bit 0x08, or empties the field builder.
            if (groupReplyAttrsBuilder_ == null) {
                groupReplyAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
            } else {
                groupReplyAttrsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Builder removeGroupReplyAttrs(int index) {
            // Makes the list private if needed, then removes the element at index.
            if (groupReplyAttrsBuilder_ == null) {
                ensureGroupReplyAttrsIsMutable();
                groupReplyAttrs_.remove(index);
                onChanged();
            } else {
                groupReplyAttrsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Attribute.Builder getGroupReplyAttrsBuilder(
                int index) {
            // Switches groupReplyAttrs into field-builder mode for in-place editing.
            return getGroupReplyAttrsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public
        AttributeOrBuilder getGroupReplyAttrsOrBuilder(
                int index) {
            // Returns the element or a live builder view.
            if (groupReplyAttrsBuilder_ == null) {
                return groupReplyAttrs_.get(index);
            } else {
                return groupReplyAttrsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public List<? extends AttributeOrBuilder>
        getGroupReplyAttrsOrBuilderList() {
            // Read-only view or the field builder's mixed list.
            if (groupReplyAttrsBuilder_ != null) {
                return groupReplyAttrsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(groupReplyAttrs_);
            }
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Attribute.Builder addGroupReplyAttrsBuilder() {
            // Appends a default Attribute and returns its builder.
            return getGroupReplyAttrsFieldBuilder().addBuilder(
                    Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public Attribute.Builder addGroupReplyAttrsBuilder(
                int index) {
            // Inserts a default Attribute at index and returns its builder.
            return getGroupReplyAttrsFieldBuilder().addBuilder(
                    index, Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute groupReplyAttrs = 11;</code>
         */
        public List<Attribute.Builder>
        getGroupReplyAttrsBuilderList() {
            // Moves groupReplyAttrs into field-builder mode and returns every element's builder.
            return getGroupReplyAttrsFieldBuilder().getBuilderList();
        }

        /**
         * Creates the field builder from groupReplyAttrs_ and bit 0x08, then nulls the plain list.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder>
        getGroupReplyAttrsFieldBuilder() {
            if (groupReplyAttrsBuilder_ == null) {
                groupReplyAttrsBuilder_ = new RepeatedFieldBuilderV3<
                        Attribute, Attribute.Builder, AttributeOrBuilder>(
                        groupReplyAttrs_,
                        ((bitField0_ & 0x00000008) != 0),
                        getParentForChildren(),
                        isClean());
                groupReplyAttrs_ = null;
            }
            return groupReplyAttrsBuilder_;
        }

        /**
         * Starts shared and empty; becomes null once its field builder exists.
         */
        private List<Attribute> portalAttrs_ =
                Collections.emptyList();

        /**
         * Copy-on-write guard for portalAttrs, keyed on bit 0x10.
         */
        private void ensurePortalAttrsIsMutable() {
            if (!((bitField0_ & 0x00000010) != 0)) {
                portalAttrs_ = new ArrayList<Attribute>(portalAttrs_);
                bitField0_ |= 0x00000010;
            }
        }

        /**
         * Field builder for portalAttrs, null until first needed.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder> portalAttrsBuilder_;

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public List<Attribute> getPortalAttrsList() {
            // Read-only view in direct mode.
            if (portalAttrsBuilder_ == null) {
                return Collections.unmodifiableList(portalAttrs_);
            } else {
                return portalAttrsBuilder_.getMessageList();
            }
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public int getPortalAttrsCount() {
            // Counts from the active holder.
            if (portalAttrsBuilder_ == null) {
                return portalAttrs_.size();
            } else {
                return portalAttrsBuilder_.getCount();
            }
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Attribute getPortalAttrs(int index) {
            // Index must lie in 0 to count minus 1.
            if (portalAttrsBuilder_ == null) {
                return portalAttrs_.get(index);
            } else {
                return portalAttrsBuilder_.getMessage(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder setPortalAttrs(
                int index, Attribute value) {
            // Replaces the element at index; null is rejected in direct mode.
            if (portalAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortalAttrsIsMutable();
                portalAttrs_.set(index, value);
                onChanged();
            } else {
                portalAttrsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder setPortalAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds now and replaces the element at index.
            if (portalAttrsBuilder_ == null) {
                ensurePortalAttrsIsMutable();
                portalAttrs_.set(index, builderForValue.build());
                onChanged();
            } else {
                portalAttrsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder addPortalAttrs(Attribute value) {
            // Appends after rejecting null.
            if (portalAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortalAttrsIsMutable();
                portalAttrs_.add(value);
                onChanged();
            } else {
                portalAttrsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder addPortalAttrs(
                int index, Attribute value) {
            // Inserts at index, shifting later elements.
            if (portalAttrsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensurePortalAttrsIsMutable();
                portalAttrs_.add(index, value);
                onChanged();
            } else {
                portalAttrsBuilder_.addMessage(index, value);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder addPortalAttrs(
                Attribute.Builder builderForValue) {
            // Builds and appends.
            if (portalAttrsBuilder_ == null) {
                ensurePortalAttrsIsMutable();
                portalAttrs_.add(builderForValue.build());
                onChanged();
            } else {
                portalAttrsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder addPortalAttrs(
                int index, Attribute.Builder builderForValue) {
            // Builds and inserts at index.
            if (portalAttrsBuilder_ == null) {
                ensurePortalAttrsIsMutable();
                portalAttrs_.add(index, builderForValue.build());
                onChanged();
            } else {
                portalAttrsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder addAllPortalAttrs(
                Iterable<? extends Attribute> values) {
            // Appends each element in order; a null element throws.
            if (portalAttrsBuilder_ == null) {
                ensurePortalAttrsIsMutable();
                com.google.protobuf.AbstractMessageLite.Builder.addAll(
                        values, portalAttrs_);
                onChanged();
            } else {
                portalAttrsBuilder_.addAllMessages(values);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder clearPortalAttrs() {
            // Resets to the shared empty list and clears bit 0x10, or empties the field builder.
            if (portalAttrsBuilder_ == null) {
                portalAttrs_ = Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000010);
                onChanged();
            } else {
                portalAttrsBuilder_.clear();
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Builder removePortalAttrs(int index) {
            // Makes the list private if needed, then removes the element at index.
            if (portalAttrsBuilder_ == null) {
                ensurePortalAttrsIsMutable();
                portalAttrs_.remove(index);
                onChanged();
            } else {
                portalAttrsBuilder_.remove(index);
            }
            return this;
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Attribute.Builder getPortalAttrsBuilder(
                int index) {
            // Switches portalAttrs into field-builder mode for in-place editing.
            return getPortalAttrsFieldBuilder().getBuilder(index);
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public
        AttributeOrBuilder getPortalAttrsOrBuilder(
                int index) {
            // Returns the element or a live builder view.
            if (portalAttrsBuilder_ == null) {
                return portalAttrs_.get(index);
            } else {
                return portalAttrsBuilder_.getMessageOrBuilder(index);
            }
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public List<? extends AttributeOrBuilder>
        getPortalAttrsOrBuilderList() {
            // Read-only view or the field builder's mixed list.
            if (portalAttrsBuilder_ != null) {
                return portalAttrsBuilder_.getMessageOrBuilderList();
            } else {
                return Collections.unmodifiableList(portalAttrs_);
            }
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Attribute.Builder addPortalAttrsBuilder() {
            // Appends a default Attribute and returns its builder.
            return getPortalAttrsFieldBuilder().addBuilder(
                    Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public Attribute.Builder addPortalAttrsBuilder(
                int index) {
            // Inserts a default Attribute at index and returns its builder.
            return getPortalAttrsFieldBuilder().addBuilder(
                    index, Attribute.getDefaultInstance());
        }

        /**
         * <code>repeated .grpc.Attribute portalAttrs = 12;</code>
         */
        public List<Attribute.Builder>
        getPortalAttrsBuilderList() {
            // Moves portalAttrs into field-builder mode and returns every element's builder.
            return getPortalAttrsFieldBuilder().getBuilderList();
        }

        /**
         * Creates the field builder from portalAttrs_ and bit 0x10, then nulls the plain list so
         * the field builder is the only owner.
         */
        private RepeatedFieldBuilderV3<
                Attribute, Attribute.Builder, AttributeOrBuilder>
        getPortalAttrsFieldBuilder() {
            if (portalAttrsBuilder_ == null) {
                portalAttrsBuilder_ = new RepeatedFieldBuilderV3<
                        Attribute, Attribute.Builder, AttributeOrBuilder>(
                        portalAttrs_,
                        ((bitField0_ & 0x00000010) != 0),
                        getParentForChildren(),
                        isClean());
                portalAttrs_ = null;
            }
            return portalAttrsBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces all unknown fields at once; narrowed to this Builder for chaining.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Merges with the existing unknown fields instead of replacing them.
            return super.mergeUnknownFields(unknownFields);
        }


        // @@protoc_insertion_point(builder_scope:grpc.HotspotTariffResponse)
    }

    // @@protoc_insertion_point(class_scope:grpc.HotspotTariffResponse)
    private static final HotspotTariffResponse DEFAULT_INSTANCE;

    static {
        // Created once when the class loads. newBuilder, toBuilder's shortcut and the identity
        // check in mergeFrom all rely on this single object.
        DEFAULT_INSTANCE = new HotspotTariffResponse();
    }

    public static HotspotTariffResponse getDefaultInstance() {
        // Shared, immutable and all-default; it is never null.
        return DEFAULT_INSTANCE;
    }

    /**
     * Each parse creates a new message through the stream constructor. parsePartialFrom skips the
     * initialization check, which the parseFrom methods of AbstractParser add on top.
     */
    private static final Parser<HotspotTariffResponse>
            PARSER = new AbstractParser<HotspotTariffResponse>() {
        @Override
        public HotspotTariffResponse parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new HotspotTariffResponse(input, extensionRegistry);
        }
    };

    public static Parser<HotspotTariffResponse> parser() {
        // Exposes the same PARSER instance that the static parseFrom methods use.
        return PARSER;
    }

    @Override
    public Parser<HotspotTariffResponse> getParserForType() {
        // Lets generic code parse this type from an instance without naming the class.
        return PARSER;
    }

    @Override
    public HotspotTariffResponse getDefaultInstanceForType() {
        // Returns the shared DEFAULT_INSTANCE, so every instance reports the same default object.
        return DEFAULT_INSTANCE;
    }

}
