/*
 * Holds the client and server bindings for a gRPC service named grpc.UserService with eight unary
 * calls: createHotspotUser, deleteHotspotUser, retrieveHotspotUser, editHotspotUser,
 * updateUserActivity, removeUserAttributes, renameHotSpotUser and findUsersLoginsByAttribute.
 * Static getters lazily build one MethodDescriptor per call, with protobuf marshallers for its
 * request and response types, and cache it so every later call gets the same instance;
 * getServiceDescriptor gathers all eight. Clients obtain async, blocking or future stubs from the
 * factory methods, and each stub method opens a new call on its channel with the matching
 * descriptor. On the server, a subclass of UserServiceImplBase overrides handlers, and bindService
 * routes each incoming call through a MethodHandlers instance that picks the handler by an integer
 * method id.
 */
package grpc;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * Acts only as a holder of static descriptors, stub factories and nested types; nothing in it
 * keeps per-instance state.
 */
public final class UserServiceGrpc {

  /**
   * The private constructor keeps the holder from being instantiated, so everything is reached
   * through static members.
   */
  private UserServiceGrpc() {}

  /**
   * Joined with a slash by generateFullMethodName to form each call path, for example
   * "grpc.UserService/createHotspotUser". Client and server must use the same string or calls will
   * not match on the server.
   */
  public static final String SERVICE_NAME = "grpc.UserService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<grpc.CreateUserRequest,
      grpc.StatusResponse> getCreateHotspotUserMethod;

  /**
   * The annotation restates the full name, request and response types and unary kind as metadata;
   * it has to agree with what the builder below sets, or tools reading the annotation will see a
   * different method than the wire uses.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "createHotspotUser",
      requestType = grpc.CreateUserRequest.class,
      responseType = grpc.StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.CreateUserRequest,
      grpc.StatusResponse> getCreateHotspotUserMethod() {
    // The volatile field is copied into a local so the common path, where the descriptor is
    // already built, reads the volatile field only once.
    io.grpc.MethodDescriptor<grpc.CreateUserRequest, grpc.StatusResponse> getCreateHotspotUserMethod;
    // First check without locking: once the descriptor exists, callers skip the lock entirely.
    if ((getCreateHotspotUserMethod = UserServiceGrpc.getCreateHotspotUserMethod) == null) {
      // Locks on the class object, the same monitor getServiceDescriptor holds when it calls this
      // getter; Java monitors are reentrant, so that nested call does not deadlock.
      synchronized (UserServiceGrpc.class) {
        // Second check under the lock, because another thread may have built and stored the
        // descriptor between the first check and taking the lock; without it two different
        // instances could be handed out.
        if ((getCreateHotspotUserMethod = UserServiceGrpc.getCreateHotspotUserMethod) == null) {
          // The chained assignment fills both the local and the volatile field; the volatile write
          // publishes the fully built descriptor so threads taking the unlocked path never see a
          // half-built one. The marshallers use the default instances only as prototypes to parse
          // and serialize messages of that type, and the schema supplier lets tools such as server
          // reflection find the proto definition under the same method name.
          UserServiceGrpc.getCreateHotspotUserMethod = getCreateHotspotUserMethod =
              io.grpc.MethodDescriptor.<grpc.CreateUserRequest, grpc.StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "createHotspotUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.CreateUserRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("createHotspotUser"))
              .build();
        }
      }
    }
    // After the first call this always returns the one cached instance, which bindService and the
    // stubs rely on when they pair calls with handlers.
    return getCreateHotspotUserMethod;
  }

  /**
   * Cache for the delete call; its request type HotspotUserIdRequest is shared with the retrieve
   * and activity-update calls, so only the method name tells these three apart on the wire.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest,
      grpc.StatusResponse> getDeleteHotspotUserMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "deleteHotspotUser",
      requestType = grpc.HotspotUserIdRequest.class,
      responseType = grpc.StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest,
      grpc.StatusResponse> getDeleteHotspotUserMethod() {
    // Follows the same double-checked build as the create getter, with its own field and the
    // "deleteHotspotUser" name.
    io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest, grpc.StatusResponse> getDeleteHotspotUserMethod;
    if ((getDeleteHotspotUserMethod = UserServiceGrpc.getDeleteHotspotUserMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getDeleteHotspotUserMethod = UserServiceGrpc.getDeleteHotspotUserMethod) == null) {
          UserServiceGrpc.getDeleteHotspotUserMethod = getDeleteHotspotUserMethod =
              io.grpc.MethodDescriptor.<grpc.HotspotUserIdRequest, grpc.StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "deleteHotspotUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.HotspotUserIdRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("deleteHotspotUser"))
              .build();
        }
      }
    }
    // Returns the cached descriptor; the same instance is registered in bindService and in
    // getServiceDescriptor.
    return getDeleteHotspotUserMethod;
  }

  /**
   * Cache for the retrieve call, the only one whose response type is DataUserResponse.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest,
      grpc.DataUserResponse> getRetrieveHotspotUserMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "retrieveHotspotUser",
      requestType = grpc.HotspotUserIdRequest.class,
      responseType = grpc.DataUserResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest,
      grpc.DataUserResponse> getRetrieveHotspotUserMethod() {
    // Same lazy, locked build; the response marshaller here parses DataUserResponse rather than
    // StatusResponse.
    io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest, grpc.DataUserResponse> getRetrieveHotspotUserMethod;
    if ((getRetrieveHotspotUserMethod = UserServiceGrpc.getRetrieveHotspotUserMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getRetrieveHotspotUserMethod = UserServiceGrpc.getRetrieveHotspotUserMethod) == null) {
          UserServiceGrpc.getRetrieveHotspotUserMethod = getRetrieveHotspotUserMethod =
              io.grpc.MethodDescriptor.<grpc.HotspotUserIdRequest, grpc.DataUserResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "retrieveHotspotUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.HotspotUserIdRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.DataUserResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("retrieveHotspotUser"))
              .build();
        }
      }
    }
    // Returns the shared instance built once above.
    return getRetrieveHotspotUserMethod;
  }

  /**
   * Cache for the edit call, which takes an EditUserRequest and is the only call answering with
   * OptionalUserResponse.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.EditUserRequest,
      grpc.OptionalUserResponse> getEditHotspotUserMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "editHotspotUser",
      requestType = grpc.EditUserRequest.class,
      responseType = grpc.OptionalUserResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.EditUserRequest,
      grpc.OptionalUserResponse> getEditHotspotUserMethod() {
    // Same lazy, locked build pattern, keyed on its own volatile field.
    io.grpc.MethodDescriptor<grpc.EditUserRequest, grpc.OptionalUserResponse> getEditHotspotUserMethod;
    if ((getEditHotspotUserMethod = UserServiceGrpc.getEditHotspotUserMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getEditHotspotUserMethod = UserServiceGrpc.getEditHotspotUserMethod) == null) {
          UserServiceGrpc.getEditHotspotUserMethod = getEditHotspotUserMethod =
              io.grpc.MethodDescriptor.<grpc.EditUserRequest, grpc.OptionalUserResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "editHotspotUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.EditUserRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.OptionalUserResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("editHotspotUser"))
              .build();
        }
      }
    }
    // Returns the single cached edit descriptor.
    return getEditHotspotUserMethod;
  }

  /**
   * Cache for the activity-update call; like delete, it takes HotspotUserIdRequest and answers
   * with StatusResponse.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest,
      grpc.StatusResponse> getUpdateUserActivityMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateUserActivity",
      requestType = grpc.HotspotUserIdRequest.class,
      responseType = grpc.StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest,
      grpc.StatusResponse> getUpdateUserActivityMethod() {
    // Same double-checked build; only the name and the field differ from the delete getter.
    io.grpc.MethodDescriptor<grpc.HotspotUserIdRequest, grpc.StatusResponse> getUpdateUserActivityMethod;
    if ((getUpdateUserActivityMethod = UserServiceGrpc.getUpdateUserActivityMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getUpdateUserActivityMethod = UserServiceGrpc.getUpdateUserActivityMethod) == null) {
          UserServiceGrpc.getUpdateUserActivityMethod = getUpdateUserActivityMethod =
              io.grpc.MethodDescriptor.<grpc.HotspotUserIdRequest, grpc.StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateUserActivity"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.HotspotUserIdRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("updateUserActivity"))
              .build();
        }
      }
    }
    // Returns the cached activity-update descriptor.
    return getUpdateUserActivityMethod;
  }

  /**
   * Cache for the attribute-removal call, whose request type RemoveAttrRequest is used by no other
   * call here.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.RemoveAttrRequest,
      grpc.StatusResponse> getRemoveUserAttributesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "removeUserAttributes",
      requestType = grpc.RemoveAttrRequest.class,
      responseType = grpc.StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.RemoveAttrRequest,
      grpc.StatusResponse> getRemoveUserAttributesMethod() {
    // Same lazy, locked build as the other getters.
    io.grpc.MethodDescriptor<grpc.RemoveAttrRequest, grpc.StatusResponse> getRemoveUserAttributesMethod;
    if ((getRemoveUserAttributesMethod = UserServiceGrpc.getRemoveUserAttributesMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getRemoveUserAttributesMethod = UserServiceGrpc.getRemoveUserAttributesMethod) == null) {
          UserServiceGrpc.getRemoveUserAttributesMethod = getRemoveUserAttributesMethod =
              io.grpc.MethodDescriptor.<grpc.RemoveAttrRequest, grpc.StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "removeUserAttributes"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.RemoveAttrRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("removeUserAttributes"))
              .build();
        }
      }
    }
    // Returns the cached attribute-removal descriptor.
    return getRemoveUserAttributesMethod;
  }

  /**
   * Cache for the rename call. Its name is cased "renameHotSpotUser", with a capital S unlike the
   * other calls, and the annotation, the full name and the schema supplier all repeat that exact
   * spelling; findMethodByName compares names exactly, so changing one without the others breaks
   * the schema lookup.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.RenameUserRequest,
      grpc.StatusResponse> getRenameHotSpotUserMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "renameHotSpotUser",
      requestType = grpc.RenameUserRequest.class,
      responseType = grpc.StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.RenameUserRequest,
      grpc.StatusResponse> getRenameHotSpotUserMethod() {
    // Same double-checked build; keep the method name string identical in all three places it
    // appears.
    io.grpc.MethodDescriptor<grpc.RenameUserRequest, grpc.StatusResponse> getRenameHotSpotUserMethod;
    if ((getRenameHotSpotUserMethod = UserServiceGrpc.getRenameHotSpotUserMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getRenameHotSpotUserMethod = UserServiceGrpc.getRenameHotSpotUserMethod) == null) {
          UserServiceGrpc.getRenameHotSpotUserMethod = getRenameHotSpotUserMethod =
              io.grpc.MethodDescriptor.<grpc.RenameUserRequest, grpc.StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "renameHotSpotUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.RenameUserRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("renameHotSpotUser"))
              .build();
        }
      }
    }
    // Returns the cached rename descriptor.
    return getRenameHotSpotUserMethod;
  }

  /**
   * Cache for the attribute search call, which takes FindUsersLoginsByAttributeRequest and answers
   * with OptionalUserLoginsResponse.
   */
  private static volatile io.grpc.MethodDescriptor<grpc.FindUsersLoginsByAttributeRequest,
      grpc.OptionalUserLoginsResponse> getFindUsersLoginsByAttributeMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "findUsersLoginsByAttribute",
      requestType = grpc.FindUsersLoginsByAttributeRequest.class,
      responseType = grpc.OptionalUserLoginsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<grpc.FindUsersLoginsByAttributeRequest,
      grpc.OptionalUserLoginsResponse> getFindUsersLoginsByAttributeMethod() {
    // Same lazy, locked build pattern as the other seven getters.
    io.grpc.MethodDescriptor<grpc.FindUsersLoginsByAttributeRequest, grpc.OptionalUserLoginsResponse> getFindUsersLoginsByAttributeMethod;
    if ((getFindUsersLoginsByAttributeMethod = UserServiceGrpc.getFindUsersLoginsByAttributeMethod) == null) {
      synchronized (UserServiceGrpc.class) {
        if ((getFindUsersLoginsByAttributeMethod = UserServiceGrpc.getFindUsersLoginsByAttributeMethod) == null) {
          UserServiceGrpc.getFindUsersLoginsByAttributeMethod = getFindUsersLoginsByAttributeMethod =
              io.grpc.MethodDescriptor.<grpc.FindUsersLoginsByAttributeRequest, grpc.OptionalUserLoginsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "findUsersLoginsByAttribute"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.FindUsersLoginsByAttributeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  grpc.OptionalUserLoginsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new UserServiceMethodDescriptorSupplier("findUsersLoginsByAttribute"))
              .build();
        }
      }
    }
    // Returns the cached search descriptor.
    return getFindUsersLoginsByAttributeMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static UserServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets the library's AbstractStub.newStub create the concrete stub type,
    // whose constructor is private to this class.
    io.grpc.stub.AbstractStub.StubFactory<UserServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<UserServiceStub>() {
        @Override
        public UserServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Builds a stub bound to the given channel and call options; the factory is also what
          // fixes the stub's concrete class.
          return new UserServiceStub(channel, callOptions);
        }
      };
    // The library helper starts the stub from default call options; deadlines or other options are
    // added afterwards through the stub's with methods, which go through build.
    return UserServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static UserServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, producing the blocking variant.
    io.grpc.stub.AbstractStub.StubFactory<UserServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<UserServiceBlockingStub>() {
        @Override
        public UserServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new UserServiceBlockingStub(channel, callOptions);
        }
      };
    // Returns a blocking stub on the given channel with default call options.
    return UserServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static UserServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing the future-returning variant.
    io.grpc.stub.AbstractStub.StubFactory<UserServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<UserServiceFutureStub>() {
        @Override
        public UserServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new UserServiceFutureStub(channel, callOptions);
        }
      };
    // Returns a future stub on the given channel with default call options.
    return UserServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server side: subclass this, override the handlers the server supports, and register the
   * instance; bindService connects each overridden method to its call path.
   */
  public static abstract class UserServiceImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Create a user
     * </pre>
     */
    public void createHotspotUser(grpc.CreateUserRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // asyncUnimplementedUnaryCall ends the call on responseObserver with an UNIMPLEMENTED status
      // naming this method, so a client calling a handler the subclass did not override gets that
      // error instead of hanging.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateHotspotUserMethod(), responseObserver);
    }

    /**
     * <pre>
     * Delete a user
     * </pre>
     */
    public void deleteHotspotUser(grpc.HotspotUserIdRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Default delete handler, replying UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteHotspotUserMethod(), responseObserver);
    }

    /**
     * <pre>
     * Retrieve a user
     * </pre>
     */
    public void retrieveHotspotUser(grpc.HotspotUserIdRequest request,
        io.grpc.stub.StreamObserver<grpc.DataUserResponse> responseObserver) {
      // Default retrieve handler; an override must send one DataUserResponse and complete, or send
      // an error, through responseObserver.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRetrieveHotspotUserMethod(), responseObserver);
    }

    /**
     * <pre>
     * Edit a user
     * </pre>
     */
    public void editHotspotUser(grpc.EditUserRequest request,
        io.grpc.stub.StreamObserver<grpc.OptionalUserResponse> responseObserver) {
      // Default edit handler, replying UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getEditHotspotUserMethod(), responseObserver);
    }

    /**
     * <pre>
     * update user activity
     * </pre>
     */
    public void updateUserActivity(grpc.HotspotUserIdRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Default activity-update handler, replying UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateUserActivityMethod(), responseObserver);
    }

    /**
     * <pre>
     * Remove a user attribute
     * </pre>
     */
    public void removeUserAttributes(grpc.RemoveAttrRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Default attribute-removal handler, replying UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRemoveUserAttributesMethod(), responseObserver);
    }

    /**
     * <pre>
     *  rename hotspot user
     * </pre>
     */
    public void renameHotSpotUser(grpc.RenameUserRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Default rename handler, replying UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRenameHotSpotUserMethod(), responseObserver);
    }

    /**
     * <pre>
     * find users logins by attribute
     * </pre>
     */
    public void findUsersLoginsByAttribute(grpc.FindUsersLoginsByAttributeRequest request,
        io.grpc.stub.StreamObserver<grpc.OptionalUserLoginsResponse> responseObserver) {
      // Default search handler, replying UNIMPLEMENTED until overridden.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getFindUsersLoginsByAttributeMethod(), responseObserver);
    }

    /**
     * Final so subclasses cannot change the wiring. Each addMethod pairs a descriptor with a
     * MethodHandlers holding this instance and a method id; if an id were paired with the wrong
     * descriptor, invoke would cast the request to the wrong class and the call would fail with a
     * ClassCastException.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // The definition is built on the shared service descriptor, so the methods added below are
      // expected to match the eight methods it lists; asyncUnaryCall adapts each handler to the
      // library's unary server call handling.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCreateHotspotUserMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.CreateUserRequest,
                grpc.StatusResponse>(
                  this, METHODID_CREATE_HOTSPOT_USER)))
          .addMethod(
            getDeleteHotspotUserMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.HotspotUserIdRequest,
                grpc.StatusResponse>(
                  this, METHODID_DELETE_HOTSPOT_USER)))
          .addMethod(
            getRetrieveHotspotUserMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.HotspotUserIdRequest,
                grpc.DataUserResponse>(
                  this, METHODID_RETRIEVE_HOTSPOT_USER)))
          .addMethod(
            getEditHotspotUserMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.EditUserRequest,
                grpc.OptionalUserResponse>(
                  this, METHODID_EDIT_HOTSPOT_USER)))
          .addMethod(
            getUpdateUserActivityMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.HotspotUserIdRequest,
                grpc.StatusResponse>(
                  this, METHODID_UPDATE_USER_ACTIVITY)))
          .addMethod(
            getRemoveUserAttributesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.RemoveAttrRequest,
                grpc.StatusResponse>(
                  this, METHODID_REMOVE_USER_ATTRIBUTES)))
          .addMethod(
            getRenameHotSpotUserMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.RenameUserRequest,
                grpc.StatusResponse>(
                  this, METHODID_RENAME_HOT_SPOT_USER)))
          .addMethod(
            getFindUsersLoginsByAttributeMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                grpc.FindUsersLoginsByAttributeRequest,
                grpc.OptionalUserLoginsResponse>(
                  this, METHODID_FIND_USERS_LOGINS_BY_ATTRIBUTE)))
          .build();
    }
  }

  /**
   * Async client stub: each method returns at once, and the single response or the error is
   * delivered later to the caller's StreamObserver.
   */
  public static final class UserServiceStub extends io.grpc.stub.AbstractAsyncStub<UserServiceStub> {
    private UserServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The channel and call options are kept by the library base class and read back through
      // getChannel and getCallOptions.
      super(channel, callOptions);
    }

    /**
     * Called by the base class when options change, for example through withDeadlineAfter, so
     * every derived stub keeps this concrete type and shares the channel.
     */
    @java.lang.Override
    protected UserServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new UserServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Create a user
     * </pre>
     */
    public void createHotspotUser(grpc.CreateUserRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // A new ClientCall is created on every invocation with the stub's current options;
      // asyncUnaryCall sends the one request, half-closes, and reports onNext then onCompleted, or
      // onError, to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateHotspotUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Delete a user
     * </pre>
     */
    public void deleteHotspotUser(grpc.HotspotUserIdRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Same async pattern, using the delete descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteHotspotUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Retrieve a user
     * </pre>
     */
    public void retrieveHotspotUser(grpc.HotspotUserIdRequest request,
        io.grpc.stub.StreamObserver<grpc.DataUserResponse> responseObserver) {
      // Same async pattern; the observer receives a DataUserResponse.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRetrieveHotspotUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Edit a user
     * </pre>
     */
    public void editHotspotUser(grpc.EditUserRequest request,
        io.grpc.stub.StreamObserver<grpc.OptionalUserResponse> responseObserver) {
      // Same async pattern; the observer receives an OptionalUserResponse.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getEditHotspotUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * update user activity
     * </pre>
     */
    public void updateUserActivity(grpc.HotspotUserIdRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Same async pattern, using the activity-update descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateUserActivityMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Remove a user attribute
     * </pre>
     */
    public void removeUserAttributes(grpc.RemoveAttrRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Same async pattern, using the attribute-removal descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRemoveUserAttributesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     *  rename hotspot user
     * </pre>
     */
    public void renameHotSpotUser(grpc.RenameUserRequest request,
        io.grpc.stub.StreamObserver<grpc.StatusResponse> responseObserver) {
      // Same async pattern, using the rename descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRenameHotSpotUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * find users logins by attribute
     * </pre>
     */
    public void findUsersLoginsByAttribute(grpc.FindUsersLoginsByAttributeRequest request,
        io.grpc.stub.StreamObserver<grpc.OptionalUserLoginsResponse> responseObserver) {
      // Same async pattern; the observer receives an OptionalUserLoginsResponse.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getFindUsersLoginsByAttributeMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: each method holds the calling thread until the server answers or the
   * call fails.
   */
  public static final class UserServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<UserServiceBlockingStub> {
    private UserServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Stores channel and options in the library base class.
      super(channel, callOptions);
    }

    /**
     * Lets with methods on the base class return new blocking stubs of this type.
     */
    @java.lang.Override
    protected UserServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new UserServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Create a user
     * </pre>
     */
    public grpc.StatusResponse createHotspotUser(grpc.CreateUserRequest request) {
      // blockingUnaryCall waits for the single response and returns it; a failed call is thrown as
      // a StatusRuntimeException rather than returned.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateHotspotUserMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Delete a user
     * </pre>
     */
    public grpc.StatusResponse deleteHotspotUser(grpc.HotspotUserIdRequest request) {
      // Same blocking pattern for delete.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteHotspotUserMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Retrieve a user
     * </pre>
     */
    public grpc.DataUserResponse retrieveHotspotUser(grpc.HotspotUserIdRequest request) {
      // Same blocking pattern; returns the DataUserResponse.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRetrieveHotspotUserMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Edit a user
     * </pre>
     */
    public grpc.OptionalUserResponse editHotspotUser(grpc.EditUserRequest request) {
      // Same blocking pattern; returns the OptionalUserResponse.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getEditHotspotUserMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * update user activity
     * </pre>
     */
    public grpc.StatusResponse updateUserActivity(grpc.HotspotUserIdRequest request) {
      // Same blocking pattern for the activity update.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateUserActivityMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Remove a user attribute
     * </pre>
     */
    public grpc.StatusResponse removeUserAttributes(grpc.RemoveAttrRequest request) {
      // Same blocking pattern for attribute removal.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRemoveUserAttributesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     *  rename hotspot user
     * </pre>
     */
    public grpc.StatusResponse renameHotSpotUser(grpc.RenameUserRequest request) {
      // Same blocking pattern for rename.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRenameHotSpotUserMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * find users logins by attribute
     * </pre>
     */
    public grpc.OptionalUserLoginsResponse findUsersLoginsByAttribute(grpc.FindUsersLoginsByAttributeRequest request) {
      // Same blocking pattern; returns the OptionalUserLoginsResponse.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getFindUsersLoginsByAttributeMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client stub: each method starts the call and returns a Guava ListenableFuture that
   * completes with the response or fails with the call's error.
   */
  public static final class UserServiceFutureStub extends io.grpc.stub.AbstractFutureStub<UserServiceFutureStub> {
    private UserServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Stores channel and options in the library base class.
      super(channel, callOptions);
    }

    /**
     * Lets with methods on the base class return new future stubs of this type.
     */
    @java.lang.Override
    protected UserServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new UserServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Create a user
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.StatusResponse> createHotspotUser(
        grpc.CreateUserRequest request) {
      // futureUnaryCall sends the request on a fresh ClientCall; cancelling the returned future
      // cancels the call, and a server error makes get throw an ExecutionException.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateHotspotUserMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Delete a user
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.StatusResponse> deleteHotspotUser(
        grpc.HotspotUserIdRequest request) {
      // Same future pattern for delete.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteHotspotUserMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Retrieve a user
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.DataUserResponse> retrieveHotspotUser(
        grpc.HotspotUserIdRequest request) {
      // Same future pattern; the future yields a DataUserResponse.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRetrieveHotspotUserMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Edit a user
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.OptionalUserResponse> editHotspotUser(
        grpc.EditUserRequest request) {
      // Same future pattern; the future yields an OptionalUserResponse.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getEditHotspotUserMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * update user activity
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.StatusResponse> updateUserActivity(
        grpc.HotspotUserIdRequest request) {
      // Same future pattern for the activity update.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateUserActivityMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Remove a user attribute
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.StatusResponse> removeUserAttributes(
        grpc.RemoveAttrRequest request) {
      // Same future pattern for attribute removal.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRemoveUserAttributesMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     *  rename hotspot user
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.StatusResponse> renameHotSpotUser(
        grpc.RenameUserRequest request) {
      // Same future pattern for rename.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRenameHotSpotUserMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * find users logins by attribute
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<grpc.OptionalUserLoginsResponse> findUsersLoginsByAttribute(
        grpc.FindUsersLoginsByAttributeRequest request) {
      // Same future pattern; the future yields an OptionalUserLoginsResponse.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getFindUsersLoginsByAttributeMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids 0 to 7 only select a case in MethodHandlers.invoke; they are never sent on the wire, so
   * they just have to be distinct and match the pairing in bindService.
   */
  private static final int METHODID_CREATE_HOTSPOT_USER = 0;
  private static final int METHODID_DELETE_HOTSPOT_USER = 1;
  private static final int METHODID_RETRIEVE_HOTSPOT_USER = 2;
  private static final int METHODID_EDIT_HOTSPOT_USER = 3;
  private static final int METHODID_UPDATE_USER_ACTIVITY = 4;
  private static final int METHODID_REMOVE_USER_ATTRIBUTES = 5;
  private static final int METHODID_RENAME_HOT_SPOT_USER = 6;
  private static final int METHODID_FIND_USERS_LOGINS_BY_ATTRIBUTE = 7;

  /**
   * One handler class implements all four server call shapes, so a single type can be passed to
   * any ServerCalls adapter; only the unary shape is registered here.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service subclass that receives the dispatched calls.
     */
    private final UserServiceImplBase serviceImpl;
    /**
     * Chooses which handler invoke calls; fixed at construction by bindService.
     */
    private final int methodId;

    MethodHandlers(UserServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Unary dispatch: switches on methodId and casts request and observer to the types of that
     * call. The unchecked casts hold only because bindService builds each handler with the id
     * matching its descriptor's message types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_CREATE_HOTSPOT_USER:
          // For example, id 0 arrives with a CreateUserRequest decoded by the create descriptor's
          // marshaller and goes to createHotspotUser.
          serviceImpl.createHotspotUser((grpc.CreateUserRequest) request,
              (io.grpc.stub.StreamObserver<grpc.StatusResponse>) responseObserver);
          break;
        case METHODID_DELETE_HOTSPOT_USER:
          serviceImpl.deleteHotspotUser((grpc.HotspotUserIdRequest) request,
              (io.grpc.stub.StreamObserver<grpc.StatusResponse>) responseObserver);
          break;
        case METHODID_RETRIEVE_HOTSPOT_USER:
          // Id 2 is the one unary case whose observer carries DataUserResponse.
          serviceImpl.retrieveHotspotUser((grpc.HotspotUserIdRequest) request,
              (io.grpc.stub.StreamObserver<grpc.DataUserResponse>) responseObserver);
          break;
        case METHODID_EDIT_HOTSPOT_USER:
          serviceImpl.editHotspotUser((grpc.EditUserRequest) request,
              (io.grpc.stub.StreamObserver<grpc.OptionalUserResponse>) responseObserver);
          break;
        case METHODID_UPDATE_USER_ACTIVITY:
          serviceImpl.updateUserActivity((grpc.HotspotUserIdRequest) request,
              (io.grpc.stub.StreamObserver<grpc.StatusResponse>) responseObserver);
          break;
        case METHODID_REMOVE_USER_ATTRIBUTES:
          serviceImpl.removeUserAttributes((grpc.RemoveAttrRequest) request,
              (io.grpc.stub.StreamObserver<grpc.StatusResponse>) responseObserver);
          break;
        case METHODID_RENAME_HOT_SPOT_USER:
          serviceImpl.renameHotSpotUser((grpc.RenameUserRequest) request,
              (io.grpc.stub.StreamObserver<grpc.StatusResponse>) responseObserver);
          break;
        case METHODID_FIND_USERS_LOGINS_BY_ATTRIBUTE:
          // Id 7, the last id, routes to the search handler.
          serviceImpl.findUsersLoginsByAttribute((grpc.FindUsersLoginsByAttributeRequest) request,
              (io.grpc.stub.StreamObserver<grpc.OptionalUserLoginsResponse>) responseObserver);
          break;
        // Reached only if a handler is built with an id not listed above; it throws AssertionError
        // instead of silently dropping the call.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point required by the streaming interfaces; with no streaming calls in this
     * service, every id falls to the default and throws, and the unary registration in bindService
     * never calls it.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies proto schema objects to gRPC, for example for server reflection, taken from the file
   * descriptor returned by User.getDescriptor().
   */
  private static abstract class UserServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    UserServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Every supplier here reads the same file descriptor, so service and method lookups go
      // through one shared schema.
      return User.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks up the service by its short name "UserService" within that file, not by the
      // package-qualified SERVICE_NAME; protobuf returns null if no service of that name exists.
      return getFileDescriptor().findServiceByName("UserService");
    }
  }

  /**
   * Schema supplier for the service as a whole, attached in getServiceDescriptor.
   */
  private static final class UserServiceFileDescriptorSupplier
      extends UserServiceBaseDescriptorSupplier {
    UserServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method schema supplier, one created in each descriptor getter with that method's name.
   */
  private static final class UserServiceMethodDescriptorSupplier
      extends UserServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Must match the proto method name exactly for the lookup below to find it.
     */
    private final String methodName;

    UserServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves through the service descriptor; findMethodByName returns null if the name is not
      // in the proto.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Lazily built cache of the full service descriptor, published through the volatile field as the
   * method descriptors are.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked locking as the method getters, with the result read from the volatile
   * field once on the fast path.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (UserServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Built while holding the class lock, and each method getter it calls takes that lock
          // again, which reentrancy allows. Because those getters return their cached instances,
          // this descriptor lists the same eight objects that the stubs and bindService use.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new UserServiceFileDescriptorSupplier())
              .addMethod(getCreateHotspotUserMethod())
              .addMethod(getDeleteHotspotUserMethod())
              .addMethod(getRetrieveHotspotUserMethod())
              .addMethod(getEditHotspotUserMethod())
              .addMethod(getUpdateUserActivityMethod())
              .addMethod(getRemoveUserAttributesMethod())
              .addMethod(getRenameHotSpotUserMethod())
              .addMethod(getFindUsersLoginsByAttributeMethod())
              .build();
        }
      }
    }
    // Returns the one cached service descriptor, shared by bindService and any caller outside.
    return result;
  }
}
