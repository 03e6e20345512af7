/*
 * Defines the client and server plumbing for a gRPC service named grpc.TariffService, which has
 * three unary calls: set a tariff for a hotspot user, retrieve a tariff, and update a tariff
 * scenario index. Each call's MethodDescriptor is built lazily into a static volatile field under
 * double-checked locking on the class. Those descriptors are then shared by three client stub
 * styles (async, blocking, future) and by TariffServiceImplBase.bindService. On the server side,
 * MethodHandlers routes each incoming request to the matching override by an integer id.
 * getServiceDescriptor groups the three descriptors with the protobuf schema taken from
 * Tariff.getDescriptor().
 */
package grpc;

public final class TariffServiceGrpc {

  private TariffServiceGrpc() {}

  /**
   * Used as the prefix of every full method name, such as "grpc.TariffService/retrieveTariff", and
   * as the ServiceDescriptor name, so clients and servers must agree on it exactly.
   */
  public static final String SERVICE_NAME = "grpc.TariffService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<TariffLinksRequest,
      StatusResponse> getSetTariffForHotspotUserMethod;

  /**
   * Returns the one shared descriptor for setTariffForHotspotUser, building it on first use. Later
   * calls return the cached instance without taking the lock.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "setTariffForHotspotUser",
      requestType = TariffLinksRequest.class,
      responseType = StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<TariffLinksRequest,
      StatusResponse> getSetTariffForHotspotUserMethod() {
    // Reads the volatile field into a local once, so the fast path costs a single volatile read
    // and the returned value cannot change between check and return.
    io.grpc.MethodDescriptor<TariffLinksRequest, StatusResponse> getSetTariffForHotspotUserMethod;
    // First, unlocked check: once the descriptor exists, every caller returns here without
    // synchronizing.
    if ((getSetTariffForHotspotUserMethod = TariffServiceGrpc.getSetTariffForHotspotUserMethod) == null) {
      synchronized (TariffServiceGrpc.class) {
        // Re-checks under the lock because another thread may have built and published the
        // descriptor between the first check and acquiring the lock; without this, two descriptors
        // could be created.
        if ((getSetTariffForHotspotUserMethod = TariffServiceGrpc.getSetTariffForHotspotUserMethod) == null) {
          // Assigns the field and the local together; the volatile write publishes a fully built
          // descriptor to other threads. The marshallers serialize and parse messages using each
          // type's default instance. The schema supplier defers the protobuf method lookup until
          // something asks for it.
          TariffServiceGrpc.getSetTariffForHotspotUserMethod = getSetTariffForHotspotUserMethod =
              io.grpc.MethodDescriptor.<TariffLinksRequest, StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "setTariffForHotspotUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TariffLinksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new TariffServiceMethodDescriptorSupplier("setTariffForHotspotUser"))
              .build();
        }
      }
    }
    return getSetTariffForHotspotUserMethod;
  }

  /**
   * Cache for the retrieveTariff descriptor, filled by the getter below under the same locking
   * scheme.
   */
  private static volatile io.grpc.MethodDescriptor<RetrieveTariffRequest,
      DataTariffResponse> getRetrieveTariffMethod;

  /**
   * Same lazy, double-checked construction as the setTariffForHotspotUser getter, here for
   * retrieveTariff, which answers with a DataTariffResponse.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "retrieveTariff",
      requestType = RetrieveTariffRequest.class,
      responseType = DataTariffResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<RetrieveTariffRequest,
      DataTariffResponse> getRetrieveTariffMethod() {
    io.grpc.MethodDescriptor<RetrieveTariffRequest, DataTariffResponse> getRetrieveTariffMethod;
    if ((getRetrieveTariffMethod = TariffServiceGrpc.getRetrieveTariffMethod) == null) {
      synchronized (TariffServiceGrpc.class) {
        if ((getRetrieveTariffMethod = TariffServiceGrpc.getRetrieveTariffMethod) == null) {
          TariffServiceGrpc.getRetrieveTariffMethod = getRetrieveTariffMethod =
              io.grpc.MethodDescriptor.<RetrieveTariffRequest, DataTariffResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "retrieveTariff"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  RetrieveTariffRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  DataTariffResponse.getDefaultInstance()))
              .setSchemaDescriptor(new TariffServiceMethodDescriptorSupplier("retrieveTariff"))
              .build();
        }
      }
    }
    return getRetrieveTariffMethod;
  }

  /**
   * Cache for the updateTariffScenarioIndex descriptor; it shares StatusResponse as its reply type
   * with setTariffForHotspotUser.
   */
  private static volatile io.grpc.MethodDescriptor<UpdateScenarioIndexRequest,
      StatusResponse> getUpdateTariffScenarioIndexMethod;

  /**
   * Same lazy, double-checked construction, here for updateTariffScenarioIndex.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateTariffScenarioIndex",
      requestType = UpdateScenarioIndexRequest.class,
      responseType = StatusResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<UpdateScenarioIndexRequest,
      StatusResponse> getUpdateTariffScenarioIndexMethod() {
    io.grpc.MethodDescriptor<UpdateScenarioIndexRequest, StatusResponse> getUpdateTariffScenarioIndexMethod;
    if ((getUpdateTariffScenarioIndexMethod = TariffServiceGrpc.getUpdateTariffScenarioIndexMethod) == null) {
      synchronized (TariffServiceGrpc.class) {
        if ((getUpdateTariffScenarioIndexMethod = TariffServiceGrpc.getUpdateTariffScenarioIndexMethod) == null) {
          TariffServiceGrpc.getUpdateTariffScenarioIndexMethod = getUpdateTariffScenarioIndexMethod =
              io.grpc.MethodDescriptor.<UpdateScenarioIndexRequest, StatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "updateTariffScenarioIndex"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  UpdateScenarioIndexRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  StatusResponse.getDefaultInstance()))
              .setSchemaDescriptor(new TariffServiceMethodDescriptorSupplier("updateTariffScenarioIndex"))
              .build();
        }
      }
    }
    return getUpdateTariffScenarioIndexMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TariffServiceStub newStub(io.grpc.Channel channel) {
    // The factory lets AbstractStub.newStub create the stub with default CallOptions. The private
    // constructor stays reachable only through this class.
    io.grpc.stub.AbstractStub.StubFactory<TariffServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TariffServiceStub>() {
        @java.lang.Override
        public TariffServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TariffServiceStub(channel, callOptions);
        }
      };
    return TariffServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static TariffServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Blocking stubs are created the same way as async stubs, through a factory handed to
    // AbstractStub.newStub.
    io.grpc.stub.AbstractStub.StubFactory<TariffServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TariffServiceBlockingStub>() {
        @java.lang.Override
        public TariffServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TariffServiceBlockingStub(channel, callOptions);
        }
      };
    return TariffServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static TariffServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Future stubs are created the same way; they cover unary calls only, which is every call this
    // service has.
    io.grpc.stub.AbstractStub.StubFactory<TariffServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TariffServiceFutureStub>() {
        @java.lang.Override
        public TariffServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TariffServiceFutureStub(channel, callOptions);
        }
      };
    return TariffServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side base: subclass it and override the calls you serve, then register the result with
   * a server. bindService is final, so the routing of the three calls cannot be changed by a
   * subclass.
   */
  public static abstract class TariffServiceImplBase implements io.grpc.BindableService {

    /**
     * Unless overridden, answers the client with an UNIMPLEMENTED status through the observer
     * instead of throwing.
     */
    public void setTariffForHotspotUser(TariffLinksRequest request,
        io.grpc.stub.StreamObserver<StatusResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSetTariffForHotspotUserMethod(), responseObserver);
    }

    /**
     * Default reply is UNIMPLEMENTED, as for the other calls.
     */
    public void retrieveTariff(RetrieveTariffRequest request,
        io.grpc.stub.StreamObserver<DataTariffResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRetrieveTariffMethod(), responseObserver);
    }

    /**
     * Default reply is UNIMPLEMENTED, as for the other calls.
     */
    public void updateTariffScenarioIndex(UpdateScenarioIndexRequest request,
        io.grpc.stub.StreamObserver<StatusResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateTariffScenarioIndexMethod(), responseObserver);
    }

    /**
     * Pairs each descriptor with a MethodHandlers that carries the matching METHODID constant. If
     * a descriptor and an id are mismatched, invoke would cast the request to the wrong type.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getSetTariffForHotspotUserMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                TariffLinksRequest,
                StatusResponse>(
                  this, METHODID_SET_TARIFF_FOR_HOTSPOT_USER)))
          .addMethod(
            getRetrieveTariffMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                RetrieveTariffRequest,
                DataTariffResponse>(
                  this, METHODID_RETRIEVE_TARIFF)))
          .addMethod(
            getUpdateTariffScenarioIndexMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                UpdateScenarioIndexRequest,
                StatusResponse>(
                  this, METHODID_UPDATE_TARIFF_SCENARIO_INDEX)))
          .build();
    }
  }

  /**
   * Async client stub; calls return at once and results arrive on the given StreamObserver. Stubs
   * are immutable: build makes a copy whenever options such as a deadline change.
   */
  public static final class TariffServiceStub extends io.grpc.stub.AbstractAsyncStub<TariffServiceStub> {
    private TariffServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TariffServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TariffServiceStub(channel, callOptions);
    }

    public void setTariffForHotspotUser(TariffLinksRequest request,
        io.grpc.stub.StreamObserver<StatusResponse> responseObserver) {
      // Opens a new ClientCall for each invocation with this stub's CallOptions. The observer
      // receives onNext followed by onCompleted, or a single onError.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSetTariffForHotspotUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same async pattern for retrieveTariff.
     */
    public void retrieveTariff(RetrieveTariffRequest request,
        io.grpc.stub.StreamObserver<DataTariffResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRetrieveTariffMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same async pattern for updateTariffScenarioIndex.
     */
    public void updateTariffScenarioIndex(UpdateScenarioIndexRequest request,
        io.grpc.stub.StreamObserver<StatusResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateTariffScenarioIndexMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub: each method waits for the reply on the calling thread. Any non-OK status
   * is raised as a StatusRuntimeException instead of being returned.
   */
  public static final class TariffServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<TariffServiceBlockingStub> {
    private TariffServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TariffServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TariffServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks until the server responds or the call fails, for example on a deadline set in the
     * CallOptions.
     */
    public StatusResponse setTariffForHotspotUser(TariffLinksRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSetTariffForHotspotUserMethod(), getCallOptions(), request);
    }

    public DataTariffResponse retrieveTariff(RetrieveTariffRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRetrieveTariffMethod(), getCallOptions(), request);
    }

    public StatusResponse updateTariffScenarioIndex(UpdateScenarioIndexRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateTariffScenarioIndexMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future client stub: each method returns a ListenableFuture at once. The future completes with
   * the reply or fails with the call's status exception.
   */
  public static final class TariffServiceFutureStub extends io.grpc.stub.AbstractFutureStub<TariffServiceFutureStub> {
    private TariffServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TariffServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TariffServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<StatusResponse> setTariffForHotspotUser(
        TariffLinksRequest request) {
      // A new call is started per invocation; cancelling the returned future cancels that call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSetTariffForHotspotUserMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<DataTariffResponse> retrieveTariff(
        RetrieveTariffRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRetrieveTariffMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<StatusResponse> updateTariffScenarioIndex(
        UpdateScenarioIndexRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateTariffScenarioIndexMethod(), getCallOptions()), request);
    }
  }

  /**
   * Route keys for MethodHandlers.invoke. Each id must be distinct and have a case in that switch,
   * or the request falls into the AssertionError default.
   */
  private static final int METHODID_SET_TARIFF_FOR_HOTSPOT_USER = 0;
  private static final int METHODID_RETRIEVE_TARIFF = 1;
  private static final int METHODID_UPDATE_TARIFF_SCENARIO_INDEX = 2;

  /**
   * Adapter that gRPC server calls invoke; it holds the service implementation and one method id.
   * It implements all four handler shapes, but bindService wraps it only with asyncUnaryCall, so
   * only the unary invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final TariffServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(TariffServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Dispatches on the id fixed at construction. The unchecked casts hold because bindService
      // builds each handler with the same request and response types as its descriptor.
      switch (methodId) {
        case METHODID_SET_TARIFF_FOR_HOTSPOT_USER:
          serviceImpl.setTariffForHotspotUser((TariffLinksRequest) request,
              (io.grpc.stub.StreamObserver<StatusResponse>) responseObserver);
          break;
        case METHODID_RETRIEVE_TARIFF:
          serviceImpl.retrieveTariff((RetrieveTariffRequest) request,
              (io.grpc.stub.StreamObserver<DataTariffResponse>) responseObserver);
          break;
        case METHODID_UPDATE_TARIFF_SCENARIO_INDEX:
          serviceImpl.updateTariffScenarioIndex((UpdateScenarioIndexRequest) request,
              (io.grpc.stub.StreamObserver<StatusResponse>) responseObserver);
          break;
        default:
          // No case exists for any other id, so reaching here means a handler was built with an id
          // that has no route.
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point. The switch has only a default branch, so any call here throws; it is
     * never reached while every call is registered as unary.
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
   * Supplies protobuf reflection data to gRPC tooling. The file descriptor comes from Tariff, and
   * the service is found by the simple name "TariffService", which must match the service name
   * inside that schema. Descriptors.FileDescriptor.findServiceByName returns null if it does not.
   */
  private static abstract class TariffServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    TariffServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return Tariff.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("TariffService");
    }
  }

  /**
   * Service-level schema supplier with no extra behaviour, attached to the ServiceDescriptor in
   * getServiceDescriptor.
   */
  private static final class TariffServiceFileDescriptorSupplier
      extends TariffServiceBaseDescriptorSupplier {
    TariffServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method schema supplier; it keeps only the method name and looks up the protobuf
   * MethodDescriptor each time it is asked.
   */
  private static final class TariffServiceMethodDescriptorSupplier
      extends TariffServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    TariffServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The name must match a method in the TariffService schema, for example "retrieveTariff";
      // otherwise the lookup returns null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, published the same way as the method descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Lazily builds the service descriptor that groups all three method descriptors. The getters it
   * calls lock the same class monitor; Java monitors are reentrant, so the nested synchronized
   * blocks do not deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (TariffServiceGrpc.class) {
        // Re-read under the lock so that only one thread builds and stores the descriptor.
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new TariffServiceFileDescriptorSupplier())
              .addMethod(getSetTariffForHotspotUserMethod())
              .addMethod(getRetrieveTariffMethod())
              .addMethod(getUpdateTariffScenarioIndexMethod())
              .build();
        }
      }
    }
    // Returns the local copy, so a caller never sees a null left by a racing read of the field.
    return result;
  }
}
