/*
 * Integration tests that start a gRPC stub server on a free port, seed its MercuryStore with
 * tariff T1, and drive MercuryClient and AsyncMercuryClient against it over loopback. A server
 * interceptor copies the TRUSTED_SOURCE header of the latest call into a static field, so tests
 * can see what the client sent. The server, the store and one blocking client live for the whole
 * class, so tests keep apart by using their own user names.
 */
package org.cyberix.mercury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import grpc.Attribute;
import grpc.HotspotUserResponse;
import grpc.StatusResponse;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.cyberix.mercury.enums.StatusCode;
import org.cyberix.mercury.enums.TariffAttributeType;
import org.cyberix.mercury.metadata.HeaderKeys;
import org.cyberix.mercury.object.Tariff;
import org.cyberix.mercury.object.attr.TariffAttribute;
import org.cyberix.mercury.stub.MercuryStore;
import org.cyberix.mercury.stub.MercuryStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the clients against the stand-in mercury server (stubs/mercury-stub) on a free loopback port.
 */
class MercuryClientTest {
    /**
     * Domain of every user and of tariff T1, except the second a-guest in
     * findsLoginsByAttributeInDomain.
     */
    private static final String DOMAIN = "hotel.root";

    private static Server server;
    private static MercuryClient client;
    /**
     * Written on a gRPC server thread and read on the test thread, hence volatile. It is a Boolean
     * so that a missing header reads as null rather than false.
     */
    private static volatile Boolean lastTrustedSource;

    @BeforeAll
    static void start() throws Exception {
        // The store gets the stub server's attribute factory, which decides whether a user
        // attribute lands in the check, common or reply list, as the retrieve assertions show.
        var store = new MercuryStore(MercuryStubServer.loadAttributeFactory());
        var tariff = new Tariff("Day", DOMAIN, "T1");
        // setsTariffAndScenario, asyncClientUpdatesScenario and retrievesTariff all rely on these
        // four attributes of T1.
        tariff.setAttributes(List.of(
                new TariffAttribute("Cyberix-State-On-1", "=", "true", TariffAttributeType.PORTAL),
                new TariffAttribute("Cyberix-State-Traffic-Limit-1", "=", "1000", TariffAttributeType.PORTAL),
                new TariffAttribute("Cyberix-User-Deactivated", "=", "true", TariffAttributeType.GROUPCHECK),
                new TariffAttribute("Cyberix-Tariff-Bras", "=", "true", TariffAttributeType.BRAS)));
        store.putTariff(tariff);
        // Runs for each incoming call, records the header, and passes the call on unchanged.
        ServerInterceptor headerReader = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                               ServerCallHandler<Q, R> next) {
                lastTrustedSource = headers.get(HeaderKeys.TRUSTED_SOURCE);
                return next.startCall(call, headers);
            }
        };
        // Port 0 lets the system pick the port; getPort then tells the clients where to connect.
        server = MercuryStubServer.start(0, store, headerReader);
        // The true flag is what the server later sees as TRUSTED_SOURCE, checked in
        // sendsTrustedSourceHeader.
        client = new MercuryClient("127.0.0.1", server.getPort(), true);
    }

    @AfterAll
    static void stop() {
        client.close();
        // shutdownNow does not wait for calls in flight.
        server.shutdownNow();
    }

    private static Attribute attr(String name, String op, String value) {
        return Attribute.newBuilder().setName(name).setOper(op).setValue(value).build();
    }

    private static int code(StatusResponse response) {
        return response.getCode().getCode();
    }

    private static List<String> names(List<Attribute> attrs) {
        // Joins name, operator and value with no separator; Cleartext-Password, := and 12 give
        // "Cleartext-Password:=12".
        return attrs.stream().map(a -> a.getName() + a.getOper() + a.getValue()).collect(Collectors.toList());
    }

    @Test
    void createsRetrievesAndDeletesUser() {
        var attrs = List.of(attr("Cleartext-Password", ":=", "12"), attr("Cyberix-Room-Number", "=", "12A"));
        // The first create passes no tariff code. The second fails with USER_EXISTS even though it
        // names tariff T1, because the name and domain pair is taken.
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.createUser("guest", DOMAIN, null, attrs)));
        assertEquals(StatusCode.USER_EXISTS.getCode(), code(client.createUser("guest", DOMAIN, "T1", attrs)));

        var found = client.retrieveUser("guest", DOMAIN);
        assertEquals(StatusCode.SUCCESS.getCode(), found.getCode().getCode());
        // The password goes to the check list and the room number to the common list.
        assertEquals(List.of("Cleartext-Password:=12"), names(found.getUser().getCheckAttrsList()));
        assertEquals(List.of("Cyberix-Room-Number=12A"), names(found.getUser().getCommonAttrsList()));

        assertEquals(StatusCode.SUCCESS.getCode(), code(client.deleteUser("guest", DOMAIN)));
        // A second delete finds nothing. Retrieving a missing user then gives USER_NOT_EXISTS with
        // the default, empty user message.
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(client.deleteUser("guest", DOMAIN)));
        var missing = client.retrieveUser("guest", DOMAIN);
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), missing.getCode().getCode());
        assertEquals(HotspotUserResponse.getDefaultInstance(), missing.getUser());
    }

    @Test
    void editsAndRemovesAttributes() {
        client.createUser("edit", DOMAIN, null, List.of(attr("Cyberix-Room-Number", "=", "1")));
        // editUser replaces the value of an attribute the user already has rather than adding a
        // second one. editUserReturningResult adds a new attribute and returns the user as it
        // stands after the edit.
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.editUser("edit", DOMAIN, List.of(attr("Cyberix-Room-Number", "=", "2")))));
        var edited = client.editUserReturningResult("edit", DOMAIN, List.of(attr("Operator-Name", ":=", "Ann")));
        assertEquals(StatusCode.SUCCESS.getCode(), edited.getCode().getCode());
        assertEquals(List.of("Cyberix-Room-Number=2", "Operator-Name:=Ann"), names(edited.getUser().getCommonAttrsList()));

        // Removal goes by attribute name alone; the other attribute is kept.
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.removeAttributes("edit", DOMAIN, List.of("Cyberix-Room-Number"))));
        assertEquals(List.of("Operator-Name:=Ann"), names(client.retrieveUser("edit", DOMAIN).getUser().getCommonAttrsList()));

        // Each edit method on a user that was never created reports USER_NOT_EXISTS, even with an
        // empty list.
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(client.editUser("none", DOMAIN, List.of())));
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), client.editUserReturningResult("none", DOMAIN, List.of()).getCode().getCode());
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(client.removeAttributes("none", DOMAIN, List.of("x"))));
    }

    @Test
    void renamesUser() {
        client.createUser("old", DOMAIN, null, List.of(attr("Operator-Name", ":=", "Bob")));
        client.createUser("taken", DOMAIN, null, List.of());
        // Renaming onto a taken name fails first and leaves old in place for the rename that
        // follows. The attributes move to the new name, and old is gone afterwards.
        assertEquals(StatusCode.USER_EXISTS.getCode(), code(client.renameUser("old", DOMAIN, "taken")));
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.renameUser("old", DOMAIN, "new")));
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), client.retrieveUser("old", DOMAIN).getCode().getCode());
        assertEquals(List.of("Operator-Name:=Bob"), names(client.retrieveUser("new", DOMAIN).getUser().getCommonAttrsList()));
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(client.renameUser("old", DOMAIN, "other")));
    }

    @Test
    void findsLoginsByAttributeInDomain() {
        var regNumber = List.of(attr("Cyberix-Registration-Number", "=", "R1"));
        // Four users carry the attribute, but only two match: a-guest in domain other is outside
        // DOMAIN, and c-guest has R2. The logins come back in name order although b-guest was
        // created first.
        client.createUser("b-guest", DOMAIN, null, regNumber);
        client.createUser("a-guest", DOMAIN, null, regNumber);
        client.createUser("a-guest", "other", null, regNumber);
        client.createUser("c-guest", DOMAIN, null, List.of(attr("Cyberix-Registration-Number", "=", "R2")));
        var response = client.findUsersLoginsByAttribute(DOMAIN, "Cyberix-Registration-Number", "R1");
        assertEquals(List.of("a-guest", "b-guest"), response.getDataResponse().getLoginsList());
    }

    @Test
    void setsTariffAndScenario() {
        client.createUser("tariffed", DOMAIN, null, List.of());
        // An unknown tariff code gives FAILED, while an unknown user gives USER_NOT_EXISTS.
        assertEquals(StatusCode.FAILED.getCode(), code(client.setTariff("tariffed", DOMAIN, "missing")));
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(client.setTariff("none", DOMAIN, "T1")));
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.setTariff("tariffed", DOMAIN, "T1")));
        assertEquals("T1", client.retrieveUser("tariffed", DOMAIN).getUser().getTariffCode());

        // T1's portal attributes all end in -1; index 2 gives FAILED. Index 1 turns
        // Cyberix-State-On-1 and Cyberix-State-Traffic-Limit-1 into reply attributes
        // Cyberix-User-State=1 and Cyberix-Traffic-Limit=1000.
        assertEquals(StatusCode.FAILED.getCode(), code(client.updateTariffScenarioIndex("tariffed", DOMAIN, 2)));
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.updateTariffScenarioIndex("tariffed", DOMAIN, 1)));
        var reply = names(client.retrieveUser("tariffed", DOMAIN).getUser().getReplyAttrsList());
        assertTrue(reply.contains("Cyberix-User-State=1"), reply::toString);
        assertTrue(reply.contains("Cyberix-Traffic-Limit=1000"), reply::toString);

        // updateUserActivity likewise needs an existing user.
        assertEquals(StatusCode.SUCCESS.getCode(), code(client.updateUserActivity("tariffed", DOMAIN)));
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(client.updateUserActivity("none", DOMAIN)));
    }

    @Test
    void scenarioAttributesKeepTheLimitOnEveryCall() {
        // Runs without the server. getScenarioAttributes(1) is called twice to show that the first
        // call leaves the tariff intact, so the second still yields the limit, with its :=
        // operator kept.
        var tariff = new Tariff("Day", DOMAIN, "T2");
        tariff.setAttributes(List.of(
                new TariffAttribute("Cyberix-State-On-1", "=", "true", TariffAttributeType.PORTAL),
                new TariffAttribute("Cyberix-State-Traffic-Limit-1", ":=", "1000", TariffAttributeType.PORTAL)));
        tariff.getScenarioAttributes(1);
        var second = tariff.getScenarioAttributes(1).stream()
                .map(a -> a.getName() + a.getOper() + a.getValue()).collect(Collectors.toList());
        assertTrue(second.contains("Cyberix-Traffic-Limit:=1000"), second::toString);
    }

    @Test
    void retrievesTariff() {
        // T1 comes back with its name, a deactivated flag of true and type PCRF. Its group check
        // list holds only the GROUPCHECK attribute, and the BRAS one appears in none of the
        // checked lists.
        var response = client.retrieveTariff("T1");
        assertEquals(StatusCode.SUCCESS.getCode(), response.getCode().getCode());
        var tariff = response.getTariff();
        assertEquals("Day", tariff.getName());
        assertTrue(tariff.getDeactivated());
        assertEquals("PCRF", tariff.getType());
        assertEquals(List.of("Cyberix-User-Deactivated=true"), names(tariff.getGroupCheckAttrsList()));
        // An unknown tariff code gives FAILED rather than a user code.
        assertEquals(StatusCode.FAILED.getCode(), client.retrieveTariff("missing").getCode().getCode());
    }

    @Test
    void asyncClientUpdatesScenario() throws Exception {
        client.createUser("async", DOMAIN, "T1", List.of());
        try (var async = new AsyncMercuryClient("127.0.0.1", server.getPort(), true, 2)) {
            var result = new CompletableFuture<StatusResponse>();
            // then hands the response or the error to a CompletableFuture, so the test can wait
            // with a timeout.
            async.updateTariffScenarioIndex("async", DOMAIN, 0).then(result::complete, result::completeExceptionally);
            assertEquals(StatusCode.SUCCESS.getCode(), code(result.get(10, TimeUnit.SECONDS)));
        }
        // Port 1 is expected to have no listener, so the failure callback receives a
        // StatusRuntimeException.
        try (var unreachable = new AsyncMercuryClient("127.0.0.1", 1, true, 1)) {
            var failure = new CompletableFuture<Throwable>();
            unreachable.updateTariffScenarioIndex("async", DOMAIN, 0).then(r -> {}, failure::complete);
            assertInstanceOf(StatusRuntimeException.class, failure.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void asyncCallAnswersAfterTheClientCloses() throws Exception {
        var result = new CompletableFuture<StatusResponse>();
        try (var async = new AsyncMercuryClient("127.0.0.1", server.getPort(), true, 1)) {
            // The callback fires after try-with-resources has closed the client, so close has to
            // let the pending call finish. User none gives USER_NOT_EXISTS.
            async.updateTariffScenarioIndex("none", DOMAIN, 0).then(result::complete, result::completeExceptionally);
        }
        assertEquals(StatusCode.USER_NOT_EXISTS.getCode(), code(result.get(10, TimeUnit.SECONDS)));
    }

    @Test
    void sendsTrustedSourceHeader() {
        // Each call overwrites lastTrustedSource, so the value read after a blocking call belongs
        // to that call. A client built with false sends FALSE.
        client.updateUserActivity("none", DOMAIN);
        assertEquals(Boolean.TRUE, lastTrustedSource);
        try (var untrusted = new MercuryClient("127.0.0.1", server.getPort(), false)) {
            untrusted.updateUserActivity("none", DOMAIN);
        }
        assertEquals(Boolean.FALSE, lastTrustedSource);
    }
}
