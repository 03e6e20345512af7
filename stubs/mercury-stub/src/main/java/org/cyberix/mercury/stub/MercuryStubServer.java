/*
 * Stand-in for the mercury gRPC server (UserService and TariffService over an in-memory store),
 * which is not in this repo. Start: MercuryStubServer [port] (default 6565, loopback only).
 */
package org.cyberix.mercury.stub;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import grpc.StatusCode;
import grpc.StatusResponse;

import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.cyberix.mercury.exception.CyberixException;
import org.cyberix.mercury.object.attr.AttributeFactory;
import org.cyberix.mercury.object.attr.jackson.AttributeDictionary;
import org.cyberix.mercury.object.attr.jackson.Attributes;

public final class MercuryStubServer {

    private static final StatusCode SUCCESS = status(org.cyberix.mercury.enums.StatusCode.SUCCESS,
            org.cyberix.mercury.enums.StatusCode.SUCCESS.getDefaultMessage());

    private MercuryStubServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6565;
        Server server = start(port, new MercuryStore(loadAttributeFactory()));
        System.out.println("Mercury stub listening on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }

    /**
     * Starts the services on the loopback address; port 0 picks a free one.
     */
    public static Server start(int port, MercuryStore store, ServerInterceptor... interceptors) throws IOException {
        var builder = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(new UserServiceStub(store))
                .addService(new TariffServiceStub(store));
        for (var interceptor : interceptors) {
            builder.intercept(interceptor);
        }
        return builder.build().start();
    }

    /**
     * Reads the attribute dictionary (mercury-attributes.xml) that types user attributes.
     */
    public static AttributeFactory loadAttributeFactory() throws IOException {
        try (var in = MercuryStubServer.class.getResourceAsStream("/mercury-attributes.xml")) {
            Attributes attributes = new XmlMapper().readValue(in, Attributes.class);
            return new AttributeFactory(new AttributeDictionary(attributes.getUserAttribute()));
        }
    }

    static StatusCode run(Runnable action) {
        try {
            action.run();
            return SUCCESS;
        } catch (CyberixException e) {
            return status(e.getCode(), e.getMessage());
        }
    }

    static StatusResponse statusResponse(StatusCode code) {
        return StatusResponse.newBuilder().setCode(code).build();
    }

    static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    private static StatusCode status(org.cyberix.mercury.enums.StatusCode code, String detail) {
        return StatusCode.newBuilder().setCode(code.getCode()).setDetail(detail).build();
    }
}
