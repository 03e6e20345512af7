/*
 * Holds a response message that carries at most one of two members: a StatusResponse in field 1 or
 * a UserLoginsResponse in field 2. Which member is set is tracked by the shared pair responseCase_
 * and response_. Bytes are read by the private stream constructor through PARSER, which every
 * parseFrom and parseDelimitedFrom overload wraps, and are written back by writeTo using sizes
 * from getSerializedSize. The nested Builder keeps its own copy of that pair plus one lazily
 * created field builder per member, and buildPartial copies whichever member is active into a new
 * immutable message. Unknown fields read from input are kept, written back out, and count toward
 * equality and hashing.
 */
package grpc;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class OptionalUserLoginsResponse extends
		GeneratedMessageV3 implements
		OptionalUserLoginsResponseOrBuilder {
	private static final long serialVersionUID = 0L;

	/**
	 * Used by Builder.buildPartial, which then fills in responseCase_ and response_ directly.
	 */
	private OptionalUserLoginsResponse(GeneratedMessageV3.Builder<?> builder) {
		super(builder);
	}

	/**
	 * Leaves responseCase_ at 0, so the instance has no member set; DEFAULT_INSTANCE and the
	 * stream constructor both start from here.
	 */
	private OptionalUserLoginsResponse() {
	}

	@Override
	protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
		return new OptionalUserLoginsResponse();
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	private OptionalUserLoginsResponse(CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		this();
		// A null registry is rejected before any bytes are read.
		if (extensionRegistry == null) {
			throw new NullPointerException();
		}
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		boolean done = false;
		try {
			while (!done) {
				// readTag returns 0 at the end of input, which ends the loop through case 0.
				int tag = input.readTag();
				switch (tag) {
				case 0:
					done = true;
					break;
				// Tags for other field numbers are kept in unknownFields. parseUnknownField
				// returning false, as for an end-group tag, stops the read.
				default: {
					if (!parseUnknownField(input, unknownFields,
							extensionRegistry, tag)) {
						done = true;
					}
					break;
				}
				// Tag 10 is field 1 with the length-delimited wire type, (1 << 3) | 2. If field 1
				// was already read earlier in the same input, the new message is merged into the
				// old one rather than replacing it.
				case 10: {
					StatusResponse.Builder subBuilder = null;
					if (responseCase_ == 1) {
						subBuilder = ((StatusResponse) response_).toBuilder();
					}
					response_ = input.readMessage(
							StatusResponse.parser(),
							extensionRegistry);
					if (subBuilder != null) {
						subBuilder
								.mergeFrom((StatusResponse) response_);
						response_ = subBuilder.buildPartial();
					}
					responseCase_ = 1;
					break;
				}
				// Tag 18 is (2 << 3) | 2, field 2. Reading it after field 1 replaces the
				// StatusResponse, because both members share response_ and the last one read sets
				// responseCase_.
				case 18: {
					UserLoginsResponse.Builder subBuilder = null;
					if (responseCase_ == 2) {
						subBuilder = ((UserLoginsResponse) response_)
								.toBuilder();
					}
					response_ = input.readMessage(
							UserLoginsResponse.parser(),
							extensionRegistry);
					if (subBuilder != null) {
						subBuilder
								.mergeFrom((UserLoginsResponse) response_);
						response_ = subBuilder.buildPartial();
					}
					responseCase_ = 2;
					break;
				}
				}
			}
		}
		catch (InvalidProtocolBufferException e) {
			// The partly filled message is attached so callers such as Builder.mergeFrom can keep
			// what was read before the error.
			throw e
					.setUnfinishedMessage(this);
		}
		catch (IOException e) {
			// Other I/O failures are wrapped, so the constructor only ever throws
			// InvalidProtocolBufferException.
			throw new InvalidProtocolBufferException(
					e)
					.setUnfinishedMessage(this);
		}
		finally {
			// Runs on success and failure alike, so the unfinished message attached to an
			// exception also carries the unknown fields seen so far.
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	public static final Descriptors.Descriptor getDescriptor() {
		// The descriptor and accessor table are held in User; reflection-based calls on this type
		// go through them.
		return User.internal_static_grpc_OptionalUserLoginsResponse_descriptor;
	}

	@Override
	protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
		return User.internal_static_grpc_OptionalUserLoginsResponse_fieldAccessorTable
				.ensureFieldAccessorsInitialized(
						OptionalUserLoginsResponse.class, Builder.class);
	}

	/**
	 * responseCase_ names the active member: 0 for none, 1 for StatusResponse, 2 for
	 * UserLoginsResponse. response_ holds that member and means something only when responseCase_
	 * is nonzero; every getter casts response_ based on responseCase_, so the two must change
	 * together.
	 */
	private int responseCase_ = 0;
	private Object response_;

	/**
	 * Maps the number in responseCase_ to a named constant; the numbers match the field numbers
	 * written on the wire.
	 */
	public enum ResponseCase implements
			Internal.EnumLite,
			AbstractMessageLite.InternalOneOfEnum {
		STATUSRESPONSE(1), DATARESPONSE(2), RESPONSE_NOT_SET(0);
		private final int value;

		private ResponseCase(int value) {
			this.value = value;
		}

		/**
		 * @deprecated Use {@link #forNumber(int)} instead.
		 */
		@Deprecated
		public static ResponseCase valueOf(int value) {
			return forNumber(value);
		}

		/**
		 * Returns null for any number other than 0, 1 or 2 rather than throwing.
		 */
		public static ResponseCase forNumber(int value) {
			switch (value) {
			case 1:
				return STATUSRESPONSE;
			case 2:
				return DATARESPONSE;
			case 0:
				return RESPONSE_NOT_SET;
			default:
				return null;
			}
		}

		@Override
		public int getNumber() {
			return this.value;
		}
	};

	@Override
	public ResponseCase getResponseCase() {
		return ResponseCase.forNumber(responseCase_);
	}

	public static final int STATUSRESPONSE_FIELD_NUMBER = 1;

	@Override
	public boolean hasStatusResponse() {
		return responseCase_ == 1;
	}

	@Override
	public StatusResponse getStatusResponse() {
		if (responseCase_ == 1) {
			return (StatusResponse) response_;
		}
		return StatusResponse
				.getDefaultInstance();
	}

	@Override
	public StatusResponseOrBuilder getStatusResponseOrBuilder() {
		if (responseCase_ == 1) {
			return (StatusResponse) response_;
		}
		return StatusResponse
				.getDefaultInstance();
	}

	public static final int DATARESPONSE_FIELD_NUMBER = 2;

	@Override
	public boolean hasDataResponse() {
		return responseCase_ == 2;
	}

	@Override
	public UserLoginsResponse getDataResponse() {
		if (responseCase_ == 2) {
			return (UserLoginsResponse) response_;
		}
		return UserLoginsResponse.getDefaultInstance();
	}

	@Override
	public UserLoginsResponseOrBuilder getDataResponseOrBuilder() {
		if (responseCase_ == 2) {
			return (UserLoginsResponse) response_;
		}
		return UserLoginsResponse.getDefaultInstance();
	}

	/**
	 * Caches the result of isInitialized: -1 not yet checked, 0 false, 1 true.
	 */
	private byte memoizedIsInitialized = -1;

	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1) {
			return true;
		}
		if (isInitialized == 0) {
			return false;
		}

		// Neither member is inspected here, so the first call records 1 and every call returns
		// true.
		memoizedIsInitialized = 1;
		return true;
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		// At most one of the two branches runs, and unknown fields are written last, after the
		// active member.
		if (responseCase_ == 1) {
			output.writeMessage(1, (StatusResponse) response_);
		}
		if (responseCase_ == 2) {
			output.writeMessage(2, (UserLoginsResponse) response_);
		}
		unknownFields.writeTo(output);
	}

	@Override
	public int getSerializedSize() {
		// A memoizedSize of -1 means not yet computed; once computed it stays valid because the
		// message cannot change. For example, an empty StatusResponse in field 1 costs one tag
		// byte plus one length byte, 2 bytes, plus whatever the unknown fields add.
		int size = memoizedSize;
		if (size != -1) {
			return size;
		}

		size = 0;
		if (responseCase_ == 1) {
			size += CodedOutputStream.computeMessageSize(1,
					(StatusResponse) response_);
		}
		if (responseCase_ == 2) {
			size += CodedOutputStream.computeMessageSize(2,
					(UserLoginsResponse) response_);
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
		// Objects of another type fall through to the superclass comparison. Two messages with no
		// member set are equal when their unknown fields match.
		if (!(obj instanceof OptionalUserLoginsResponse)) {
			return super.equals(obj);
		}
		OptionalUserLoginsResponse other =
				(OptionalUserLoginsResponse) obj;

		// Checking the case first means a message holding field 1 never equals one holding field
		// 2, even when both members are defaults.
		if (!getResponseCase().equals(other.getResponseCase())) {
			return false;
		}
		switch (responseCase_) {
		case 1:
			if (!getStatusResponse()
					.equals(other.getStatusResponse())) {
				return false;
			}
			break;
		case 2:
			if (!getDataResponse()
					.equals(other.getDataResponse())) {
				return false;
			}
			break;
		case 0:
		default:
		}
		if (!unknownFields.equals(other.unknownFields)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// A stored hash of 0 counts as not yet computed. The field number is mixed in before the
		// member's hash, so equal-looking members under field 1 and field 2 hash differently.
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		int hash = 41;
		hash = (19 * hash) + getDescriptor().hashCode();
		switch (responseCase_) {
		case 1:
			hash = (37 * hash) + STATUSRESPONSE_FIELD_NUMBER;
			hash = (53 * hash) + getStatusResponse().hashCode();
			break;
		case 2:
			hash = (37 * hash) + DATARESPONSE_FIELD_NUMBER;
			hash = (53 * hash) + getDataResponse().hashCode();
			break;
		case 0:
		default:
		}
		hash = (29 * hash) + unknownFields.hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	public static OptionalUserLoginsResponse parseFrom(
			ByteBuffer data)
			throws InvalidProtocolBufferException {
		// Each overload for in-memory input hands the data straight to PARSER, which reports
		// failures as InvalidProtocolBufferException.
		return PARSER.parseFrom(data);
	}

	public static OptionalUserLoginsResponse parseFrom(
			ByteBuffer data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static OptionalUserLoginsResponse parseFrom(
			ByteString data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static OptionalUserLoginsResponse parseFrom(
			ByteString data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static OptionalUserLoginsResponse parseFrom(byte[] data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}

	public static OptionalUserLoginsResponse parseFrom(
			byte[] data,
			ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}

	public static OptionalUserLoginsResponse parseFrom(InputStream input)
			throws IOException {
		// Stream variants go through parseWithIOException, so a plain IOException from the stream
		// reaches the caller unwrapped.
		return GeneratedMessageV3.parseWithIOException(PARSER,
				input);
	}

	public static OptionalUserLoginsResponse parseFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER,
				input,
				extensionRegistry);
	}

	public static OptionalUserLoginsResponse parseDelimitedFrom(
			InputStream input)
			throws IOException {
		// Reads a varint length prefix and then exactly that many bytes, so several messages can
		// be read one after another from one stream.
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input);
	}

	public static OptionalUserLoginsResponse parseDelimitedFrom(
			InputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3
				.parseDelimitedWithIOException(PARSER, input,
						extensionRegistry);
	}

	public static OptionalUserLoginsResponse parseFrom(
			CodedInputStream input)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER,
				input);
	}

	public static OptionalUserLoginsResponse parseFrom(
			CodedInputStream input,
			ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessageV3.parseWithIOException(PARSER,
				input,
				extensionRegistry);
	}

	@Override
	public Builder newBuilderForType() {
		return newBuilder();
	}

	public static Builder newBuilder() {
		// Starts from the default instance, which toBuilder turns into an empty Builder without a
		// merge.
		return DEFAULT_INSTANCE.toBuilder();
	}

	public static Builder newBuilder(
			OptionalUserLoginsResponse prototype) {
		// Copies the prototype's member and unknown fields into a fresh builder.
		return DEFAULT_INSTANCE.toBuilder()
				.mergeFrom(prototype);
	}

	@Override
	public Builder toBuilder() {
		// Merging is skipped for DEFAULT_INSTANCE, since it holds nothing to copy.
		return this == DEFAULT_INSTANCE
				? new Builder()
				: new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(
			GeneratedMessageV3.BuilderParent parent) {
		// A builder with a parent reports its changes upward, so the containing builder learns
		// when this one changes.
		Builder builder = new Builder(parent);
		return builder;
	}

	/**
	 * Mutable form of the message with its own responseCase_ and response_. Once a member's field
	 * builder exists, that member lives in the field builder and response_ stays null, so every
	 * accessor checks the field builder before reading response_.
	 */
	public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements OptionalUserLoginsResponseOrBuilder {

		public static final Descriptors.Descriptor getDescriptor() {
			return User.internal_static_grpc_OptionalUserLoginsResponse_descriptor;
		}

		@Override
		protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
			return User.internal_static_grpc_OptionalUserLoginsResponse_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							OptionalUserLoginsResponse.class, Builder.class);
		}

		// Construct using
		// grpc.OptionalUserLoginsResponse.newBuilder()
		private Builder() {
			maybeForceBuilderInitialization();
		}

		private Builder(
				GeneratedMessageV3.BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}

		private void maybeForceBuilderInitialization() {
			if (OptionalUserLoginsResponse.alwaysUseFieldBuilders) {
			}
		}

		@Override
		public Builder clear() {
			// Drops the active member. Any field builder already created is kept and not cleared
			// here.
			super.clear();
			responseCase_ = 0;
			response_ = null;
			return this;
		}

		@Override
		public Descriptors.Descriptor getDescriptorForType() {
			return User.internal_static_grpc_OptionalUserLoginsResponse_descriptor;
		}

		@Override
		public OptionalUserLoginsResponse getDefaultInstanceForType() {
			return OptionalUserLoginsResponse.getDefaultInstance();
		}

		@Override
		public OptionalUserLoginsResponse build() {
			// The message's isInitialized is always true, so build never throws here and gives the
			// same result as buildPartial.
			OptionalUserLoginsResponse result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		@Override
		public OptionalUserLoginsResponse buildPartial() {
			// The active member is taken from its field builder if one exists, otherwise from
			// response_. Both give an immutable message, so later edits to this builder do not
			// reach the returned result.
			OptionalUserLoginsResponse result =
					new OptionalUserLoginsResponse(this);
			if (responseCase_ == 1) {
				if (statusResponseBuilder_ == null) {
					result.response_ = response_;
				}
				else {
					result.response_ =
							statusResponseBuilder_.build();
				}
			}
			if (responseCase_ == 2) {
				if (dataResponseBuilder_ == null) {
					result.response_ = response_;
				}
				else {
					result.response_ =
							dataResponseBuilder_.build();
				}
			}
			// The case is copied even when it is 0, leaving result.response_ null.
			result.responseCase_ = responseCase_;
			onBuilt();
			return result;
		}

		@Override
		public Builder clone() {
			return (Builder) super.clone();
		}

		@Override
		public Builder setField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.setField(field, value);
		}

		@Override
		public Builder clearField(
				Descriptors.FieldDescriptor field) {
			return (Builder) super.clearField(field);
		}

		@Override
		public Builder clearOneof(
				Descriptors.OneofDescriptor oneof) {
			return (Builder) super.clearOneof(oneof);
		}

		@Override
		public Builder setRepeatedField(
				Descriptors.FieldDescriptor field,
				int index, Object value) {
			return (Builder) super.setRepeatedField(field, index,
					value);
		}

		@Override
		public Builder addRepeatedField(
				Descriptors.FieldDescriptor field,
				Object value) {
			return (Builder) super.addRepeatedField(field, value);
		}

		@Override
		public Builder mergeFrom(Message other) {
			// Messages of another type are merged field by field through descriptors by the
			// superclass.
			if (other instanceof OptionalUserLoginsResponse) {
				return mergeFrom((OptionalUserLoginsResponse) other);
			}
			else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(OptionalUserLoginsResponse other) {
			// The shared default carries no member and no unknown fields, so there is nothing to
			// merge.
			if (other == OptionalUserLoginsResponse
					.getDefaultInstance())
				return this;
			// The active member of other is merged in; if this builder held the other member, it
			// is replaced. For example, if this builder holds a UserLoginsResponse and other holds
			// a StatusResponse, afterwards only the StatusResponse remains and hasDataResponse is
			// false.
			switch (other.getResponseCase()) {
			case STATUSRESPONSE: {
				mergeStatusResponse(other.getStatusResponse());
				break;
			}
			case DATARESPONSE: {
				mergeDataResponse(other.getDataResponse());
				break;
			}
			case RESPONSE_NOT_SET: {
				break;
			}
			}
			mergeUnknownFields(other.unknownFields);
			onChanged();
			return this;
		}

		@Override
		public final boolean isInitialized() {
			// Returns true without checking either member.
			return true;
		}

		@Override
		public Builder mergeFrom(CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws IOException {
			OptionalUserLoginsResponse parsedMessage = null;
			// Parses a whole message first and merges it in afterwards. On a parse error, the
			// finally block still merges the partial message taken from the exception, and the
			// error is then rethrown, unwrapped to its IOException cause where there is one.
			try {
				parsedMessage =
						PARSER
								.parsePartialFrom(input,
										extensionRegistry);
			}
			catch (InvalidProtocolBufferException e) {
				parsedMessage =
						(OptionalUserLoginsResponse) e
								.getUnfinishedMessage();
				throw e.unwrapIOException();
			}
			finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		}

		private int responseCase_ = 0;
		private Object response_;

		@Override
		public ResponseCase getResponseCase() {
			return ResponseCase.forNumber(responseCase_);
		}

		public Builder clearResponse() {
			// Resets the case and value but leaves any field builder in place; the getters then
			// return defaults because they check responseCase_ first.
			responseCase_ = 0;
			response_ = null;
			onChanged();
			return this;
		}

		/**
		 * Created lazily by getStatusResponseFieldBuilder. While it is null, a StatusResponse
		 * member is stored directly in response_.
		 */
		private SingleFieldBuilderV3<StatusResponse, StatusResponse.Builder, StatusResponseOrBuilder> statusResponseBuilder_;

		@Override
		public boolean hasStatusResponse() {
			return responseCase_ == 1;
		}

		@Override
		public StatusResponse getStatusResponse() {
			if (statusResponseBuilder_ == null) {
				if (responseCase_ == 1) {
					return (StatusResponse) response_;
				}
				return StatusResponse.getDefaultInstance();
			}
			else {
				if (responseCase_ == 1) {
					// getMessage builds the field builder's current state, so the result reflects
					// edits made through getStatusResponseBuilder.
					return statusResponseBuilder_.getMessage();
				}
				return StatusResponse.getDefaultInstance();
			}
		}

		public Builder setStatusResponse(StatusResponse value) {
			// Null is rejected here only on the path without a field builder. On either path field
			// 1 becomes active, displacing any data response held before.
			if (statusResponseBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				response_ = value;
				onChanged();
			}
			else {
				statusResponseBuilder_.setMessage(value);
			}
			responseCase_ = 1;
			return this;
		}

		public Builder
				setStatusResponse(
						StatusResponse.Builder builderForValue) {
			if (statusResponseBuilder_ == null) {
				// builderForValue is built at once, so later changes to it do not reach this
				// builder.
				response_ = builderForValue.build();
				onChanged();
			}
			else {
				statusResponseBuilder_.setMessage(builderForValue.build());
			}
			responseCase_ = 1;
			return this;
		}

		public Builder
				mergeStatusResponse(StatusResponse value) {
			// Without a field builder, an existing non-default StatusResponse in field 1 is
			// combined with value; otherwise value simply takes the slot. For example, if the held
			// StatusResponse has one field set and value has a different one set, the merged
			// result has both.
			if (statusResponseBuilder_ == null) {
				if (responseCase_ == 1
						&& response_ != StatusResponse
								.getDefaultInstance()) {
					response_ =
							StatusResponse
									.newBuilder((StatusResponse) response_)
									.mergeFrom(value).buildPartial();
				}
				else {
					response_ = value;
				}
				onChanged();
			}
			else {
				// With a field builder, value is merged into the active member, or otherwise
				// replaces whatever member was held.
				if (responseCase_ == 1) {
					statusResponseBuilder_.mergeFrom(value);
				}
				else {
					statusResponseBuilder_.setMessage(value);
				}
			}
			responseCase_ = 1;
			return this;
		}

		public Builder clearStatusResponse() {
			// The oneof is reset only when field 1 is active, so calling this while a data
			// response is set leaves that response alone. The field builder, if any, is cleared
			// regardless.
			if (statusResponseBuilder_ == null) {
				if (responseCase_ == 1) {
					responseCase_ = 0;
					response_ = null;
					onChanged();
				}
			}
			else {
				if (responseCase_ == 1) {
					responseCase_ = 0;
					response_ = null;
				}
				statusResponseBuilder_.clear();
			}
			return this;
		}

		public StatusResponse.Builder
				getStatusResponseBuilder() {
			// Getting the nested builder makes field 1 the active member at once, even before
			// anything is set on it.
			return getStatusResponseFieldBuilder().getBuilder();
		}

		@Override
		public StatusResponseOrBuilder
				getStatusResponseOrBuilder() {
			// Only a field builder for the active member is consulted; otherwise response_ or the
			// default is returned as in getStatusResponse.
			if ((responseCase_ == 1)
					&& (statusResponseBuilder_ != null)) {
				return statusResponseBuilder_.getMessageOrBuilder();
			}
			else {
				if (responseCase_ == 1) {
					return (StatusResponse) response_;
				}
				return StatusResponse.getDefaultInstance();
			}
		}

		private SingleFieldBuilderV3<StatusResponse, StatusResponse.Builder, StatusResponseOrBuilder> getStatusResponseFieldBuilder() {
			// On first use, the current StatusResponse, or the default one if field 1 was not
			// active, is handed to a new field builder and response_ is set to null, so the value
			// then lives only in the field builder. responseCase_ is set to 1 on every call.
			if (statusResponseBuilder_ == null) {
				if (!(responseCase_ == 1)) {
					response_ =
							StatusResponse.getDefaultInstance();
				}
				statusResponseBuilder_ =
						new SingleFieldBuilderV3<StatusResponse, StatusResponse.Builder, StatusResponseOrBuilder>(
								(StatusResponse) response_,
								getParentForChildren(),
								isClean());
				response_ = null;
			}
			responseCase_ = 1;
			onChanged();
			return statusResponseBuilder_;
		}

		/**
		 * Counterpart of statusResponseBuilder_ for field 2; while it is null, a
		 * UserLoginsResponse member is stored in response_.
		 */
		private SingleFieldBuilderV3<UserLoginsResponse, UserLoginsResponse.Builder, UserLoginsResponseOrBuilder> dataResponseBuilder_;

		@Override
		public boolean hasDataResponse() {
			return responseCase_ == 2;
		}

		@Override
		public UserLoginsResponse getDataResponse() {
			if (dataResponseBuilder_ == null) {
				if (responseCase_ == 2) {
					return (UserLoginsResponse) response_;
				}
				return UserLoginsResponse.getDefaultInstance();
			}
			else {
				if (responseCase_ == 2) {
					return dataResponseBuilder_.getMessage();
				}
				return UserLoginsResponse.getDefaultInstance();
			}
		}

		public Builder setDataResponse(UserLoginsResponse value) {
			// Makes field 2 active, displacing any status response held in response_; null is
			// rejected only when there is no field builder.
			if (dataResponseBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				response_ = value;
				onChanged();
			}
			else {
				dataResponseBuilder_.setMessage(value);
			}
			responseCase_ = 2;
			return this;
		}

		public Builder
				setDataResponse(
						UserLoginsResponse.Builder builderForValue) {
			if (dataResponseBuilder_ == null) {
				// The given builder is built immediately, so its later changes are not seen here.
				response_ = builderForValue.build();
				onChanged();
			}
			else {
				dataResponseBuilder_.setMessage(builderForValue.build());
			}
			responseCase_ = 2;
			return this;
		}

		public Builder mergeDataResponse(UserLoginsResponse value) {
			// Same rules as mergeStatusResponse: value is merged into an existing non-default
			// member in field 2, otherwise it takes the slot.
			if (dataResponseBuilder_ == null) {
				if (responseCase_ == 2
						&& response_ != UserLoginsResponse
								.getDefaultInstance()) {
					response_ =
							UserLoginsResponse
									.newBuilder((UserLoginsResponse) response_)
									.mergeFrom(value).buildPartial();
				}
				else {
					response_ = value;
				}
				onChanged();
			}
			else {
				if (responseCase_ == 2) {
					dataResponseBuilder_.mergeFrom(value);
				}
				else {
					dataResponseBuilder_.setMessage(value);
				}
			}
			responseCase_ = 2;
			return this;
		}

		public Builder clearDataResponse() {
			// As with clearStatusResponse, the oneof is reset only when field 2 is active, and any
			// field builder is cleared regardless.
			if (dataResponseBuilder_ == null) {
				if (responseCase_ == 2) {
					responseCase_ = 0;
					response_ = null;
					onChanged();
				}
			}
			else {
				if (responseCase_ == 2) {
					responseCase_ = 0;
					response_ = null;
				}
				dataResponseBuilder_.clear();
			}
			return this;
		}

		public UserLoginsResponse.Builder getDataResponseBuilder() {
			// Switches the active member to field 2 through getDataResponseFieldBuilder.
			return getDataResponseFieldBuilder().getBuilder();
		}

		@Override
		public UserLoginsResponseOrBuilder
				getDataResponseOrBuilder() {
			if ((responseCase_ == 2)
					&& (dataResponseBuilder_ != null)) {
				return dataResponseBuilder_.getMessageOrBuilder();
			}
			else {
				if (responseCase_ == 2) {
					return (UserLoginsResponse) response_;
				}
				return UserLoginsResponse.getDefaultInstance();
			}
		}

		private SingleFieldBuilderV3<UserLoginsResponse, UserLoginsResponse.Builder, UserLoginsResponseOrBuilder> getDataResponseFieldBuilder() {
			// On first use, moves the current UserLoginsResponse, or the default one, into a new
			// field builder and nulls response_. It then sets responseCase_ to 2 on every call.
			if (dataResponseBuilder_ == null) {
				if (!(responseCase_ == 2)) {
					response_ =
							UserLoginsResponse.getDefaultInstance();
				}
				dataResponseBuilder_ =
						new SingleFieldBuilderV3<UserLoginsResponse, UserLoginsResponse.Builder, UserLoginsResponseOrBuilder>(
								(UserLoginsResponse) response_,
								getParentForChildren(),
								isClean());
				response_ = null;
			}
			responseCase_ = 2;
			onChanged();
			return dataResponseBuilder_;
		}

		@Override
		public final Builder setUnknownFields(
				UnknownFieldSet unknownFields) {
			return (Builder) super.setUnknownFields(unknownFields);
		}

		@Override
		public final Builder mergeUnknownFields(
				UnknownFieldSet unknownFields) {
			return (Builder) super.mergeUnknownFields(unknownFields);
		}

	}

	/**
	 * The shared empty message; toBuilder and Builder.mergeFrom compare against it by identity, so
	 * it must stay this single instance.
	 */
	private static final OptionalUserLoginsResponse
			DEFAULT_INSTANCE;
	static {
		DEFAULT_INSTANCE = new OptionalUserLoginsResponse();
	}

	public static OptionalUserLoginsResponse
			getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	private static final Parser<OptionalUserLoginsResponse>
			PARSER = new AbstractParser<OptionalUserLoginsResponse>() {
				@Override
				public OptionalUserLoginsResponse parsePartialFrom(
						CodedInputStream input,
						ExtensionRegistryLite extensionRegistry)
						throws InvalidProtocolBufferException {
					return new OptionalUserLoginsResponse(input, extensionRegistry);
				}
			};

	public static Parser<OptionalUserLoginsResponse>
			parser() {
		return PARSER;
	}

	@Override
	public Parser<OptionalUserLoginsResponse>
			getParserForType() {
		// Same parser as parser(), for code that only has an instance.
		return PARSER;
	}

	@Override
	public OptionalUserLoginsResponse
			getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
