/*
 * Rebuilds the ted database from the EMS schema plus a two-domain seed, starts TED's main against
 * it, and calls it over HTTP. Results are checked in MercuryStore and in the charges recorded by
 * UgwStub. All tests share one application and store, so each test uses its own rooms and
 * registration numbers. failEdits is reset in a finally block.
 */
package org.cyberix.softwlc.ted;

import static org.assertj.core.api.Assertions.assertThat;
import static org.cyberix.softwlc.ted.client.entity.request.CheckInRequest.createCheckInRequest;
import static org.cyberix.softwlc.ted.client.entity.request.CheckOutRequest.createCheckOutRequest;
import static org.cyberix.softwlc.ted.client.entity.request.GuestChangeRequest.createGuestChangeRequest;

import grpc.Attribute;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.cyberix.mercury.enums.UserAttributeType;
import org.cyberix.mercury.object.User;
import org.cyberix.mercury.object.attr.UserAttribute;
import org.cyberix.mercury.stub.MercuryStore;
import org.cyberix.mercury.stub.MercuryStubServer;
import org.cyberix.softwlc.ted.client.TedClient;
import org.cyberix.softwlc.ted.client.TedClientImpl;
import org.cyberix.softwlc.ted.client.entity.request.CheckInRequest;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.utils.YesNoValue;
import org.cyberix.softwlc.ugw.client.utils.TypeEnum;
import org.cyberix.softwlc.ugw.stub.UgwStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * Starts TED through its main on the MariaDB database "ted", with the mercury and UGW stand-ins and
 * a PCRF address where nothing listens (the disconnect call's error path).
 */
class TedApplicationTest {

    private static final String DOMAIN = "hotel.root";
    /**
     * Domain 1 gives hotel_id h1 to every test. Domain 2 has no hotel_id, which is why calls for
     * other.root fail.
     */
    private static final String SEED = """
            INSERT INTO DOMAINS(id, fullName) VALUES (1, 'hotel.root'), (2, 'other.root');
            INSERT INTO DOMAIN_PARAMS(domain_id, param_name, param_value) VALUES (1, 'hotel_id', 'h1'), (2, 'profile_id', '3');
            """;

    private static Server mercury;
    private static MercuryStore store;
    private static UgwStub ugw;
    private static RestTemplate rest;
    private static TedClient ted;
    /** While set, mercury fails every user edit. */
    private static volatile boolean failEdits;

    /**
     * While failEdits is set, editHotspotUser calls are closed with UNAVAILABLE and an empty
     * listener drops the request body; all other calls reach the handler. failEdits is volatile
     * because gRPC threads read it.
     */
    private static final ServerInterceptor FAIL_EDITS = new ServerInterceptor() {
        @Override
        public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers,
                                                           ServerCallHandler<Q, A> next) {
            if (failEdits && call.getMethodDescriptor().getFullMethodName().endsWith("/editHotspotUser")) {
                call.close(Status.UNAVAILABLE, new Metadata());
                return new ServerCall.Listener<>() { };
            }
            return next.startCall(call, headers);
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // allowMultiQueries runs the schema file and SEED as one script. The path is resolved from
        // the working directory.
        sql("DROP DATABASE IF EXISTS ted; CREATE DATABASE ted; USE ted;"
                + Files.readString(Path.of("../db/cyberix_ems.sql")) + SEED);
        store = new MercuryStore(MercuryStubServer.loadAttributeFactory());
        // Port 0 picks a free port, which getPort reads back for TED's arguments.
        mercury = MercuryStubServer.start(0, store, FAIL_EDITS);
        ugw = UgwStub.start(0);
        int port = freePort();
        // The PCRF URL uses a second free port on which nothing is started.
        TedApplication.main(new String[]{"--server.port=" + port,
                "--spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/ted",
                "--mercury.port=" + mercury.getPort(),
                "--ugw.baseUrl=http://127.0.0.1:" + ugw.getPort(),
                "--pcrf.baseUrl=http://127.0.0.1:" + freePort()});
        // Only a Jackson converter is registered, and the base URL makes paths such as /checkin
        // relative. TedClientImpl wraps the same template.
        rest = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
        rest.setMessageConverters(List.of(new MappingJackson2HttpMessageConverter()));
        rest.setUriTemplateHandler(new DefaultUriBuilderFactory("http://127.0.0.1:" + port));
        ted = new TedClientImpl(rest);
    }

    @AfterAll
    static void stop() throws Exception {
        ted.destroy();
        ugw.close();
        mercury.shutdownNow();
        sql("DROP DATABASE ted");
    }

    @Test
    void checkInCreatesRecreatesOrUpdatesTheGuest() {
        // The login is built from the surname before the comma (transliterated and lowercased),
        // the hotel id and the room's digits, giving ivanov_h1_101. Those digits, 101, are also
        // the password.
        assertThat(ted.checkIn(createCheckInRequest("h1", "101A", "Иванов, Иван", "Иван", "R1")).getBody().getCode())
                .isZero();
        assertThat(common(user("ivanov_h1_101"), "Cyberix-Registration-Number")).isEqualTo("R1");
        assertThat(attr(user("ivanov_h1_101"), UserAttributeType.CHECK, "Cleartext-Password")).isEqualTo("101");

        // the same stay again: the user is kept and reactivated
        store.editUser("ivanov_h1_101", DOMAIN, deactivated());
        // The same registration number R1 keeps the user and removes the deactivation mark set
        // just above.
        assertThat(ted.checkIn(createCheckInRequest("h1", "101A", "Иванов", "Иван", "R1")).getBody().getCode()).isZero();
        assertThat(attr(user("ivanov_h1_101"), UserAttributeType.CHECK, "Cyberix-User-Deactivated")).isNull();

        // another stay in the same room: the user is made anew
        assertThat(ted.checkIn(createCheckInRequest("h1", "101", "Ivanov", "Petr", "R2")).getBody().getCode()).isZero();
        // The new registration number R2 replaces the user, so Operator-Name holds the new given
        // name.
        assertThat(common(user("ivanov_h1_101"), "Operator-Name")).isEqualTo("Petr");

        // With the swap flag set, R3 leaves the user of that login untouched, so its registration
        // number stays R2.
        CheckInRequest swap = createCheckInRequest("h1", "101", "Ivanov", "Oleg", "R3");
        swap.setSwapFlag(YesNoValue.YES);
        assertThat(ted.checkIn(swap).getBody().getCode()).isZero();
        assertThat(common(user("ivanov_h1_101"), "Cyberix-Registration-Number")).isEqualTo("R2");

        // Hotel h9 belongs to no domain's hotel_id, so TED answers code 9.
        assertThat(ted.checkIn(createCheckInRequest("h9", "1", "Smith", "John", "R4")).getBody().getCode()).isEqualTo(9);
        // Posting the raw body shows the whole JSON: a blank room and a null given name give code
        // 9 with two messages.
        assertThat(rest.postForObject("/checkin", createCheckInRequest("h1", " ", "Smith", null, "R4"), Map.class))
                .containsEntry("code", 9).extractingByKey("messages").asList().hasSize(2);
    }

    @Test
    void repeatCheckInReportsAFailedUpdate() {
        // The repeat of an existing stay needs a mercury edit, which is refused while failEdits is
        // set, so TED answers 9.
        ted.checkIn(createCheckInRequest("h1", "501", "Frolov", "Ivan", "R50"));
        failEdits = true;
        try {
            assertThat(ted.checkIn(createCheckInRequest("h1", "501", "Frolov", "Ivan", "R50")).getBody().getCode())
                    .isEqualTo(9);
        } finally {
            failEdits = false;
        }
    }

    @Test
    void checkOutDeactivatesEveryLoginOfTheStay() {
        ted.checkIn(createCheckInRequest("h1", "401", "Orlov", "Ivan", "R40"));
        ted.checkIn(createCheckInRequest("h1", "402", "Orlova", "Anna", "R40"));

        // the PCRF is not reachable: the disconnect fails on its own and the checkout still succeeds
        assertThat(ted.checkOut(createCheckOutRequest("h1", "401", "R40")).getBody().getCode()).isZero();
        // Checking out room 401 deactivates both logins that carry R40.
        assertThat(attr(user("orlov_h1_401"), UserAttributeType.CHECK, "Cyberix-User-Deactivated")).isEqualTo("true");
        assertThat(attr(user("orlova_h1_402"), UserAttributeType.CHECK, "Cyberix-User-Deactivated")).isEqualTo("true");

        // A body without a registration number gives exactly {"code": 9}, with no messages key.
        assertThat(ted.checkOut(createCheckOutRequest("h9", "401", "R40")).getBody().getCode()).isEqualTo(9);
        assertThat(rest.postForObject("/checkout", Map.of("hotelId", "h1", "roomNumber", "401"), Map.class))
                .isEqualTo(Map.of("code", 9));
    }

    @Test
    void guestChangeRenamesTheGuest() {
        ted.checkIn(createCheckInRequest("h1", "201", "Petrov", "Ivan", "R5"));
        var change = createGuestChangeRequest("h1", "202", "Petrov", "Pavel", "R5");
        change.setOldRoom("201");
        assertThat(ted.guestChange(change).getBody().getCode()).isZero();
        // After the move, only the login for room 202 carries R5.
        assertThat(store.findLogins(DOMAIN, "Cyberix-Registration-Number", "R5")).containsExactly("petrov_h1_202");
        User moved = user("petrov_h1_202");
        assertThat(common(moved, "Cyberix-Room-Number")).isEqualTo("202");
        assertThat(common(moved, "Operator-Name")).isEqualTo("Pavel");
        assertThat(attr(moved, UserAttributeType.CHECK, "Cleartext-Password")).isEqualTo("202");

        // the name already taken by a deactivated user: it is replaced and the guest is active
        ted.checkIn(createCheckInRequest("h1", "203", "Petrov", "Ivan", "R6"));
        // Login petrov_h1_203 belongs to R6 and is deactivated. Moving R5 into room 203 replaces
        // that user and leaves it active.
        store.editUser("petrov_h1_203", DOMAIN, deactivated());
        change = createGuestChangeRequest("h1", "203", "Petrov", "Pavel", "R5");
        assertThat(ted.guestChange(change).getBody().getCode()).isZero();
        assertThat(store.findLogins(DOMAIN, "Cyberix-Registration-Number", "R5")).containsExactly("petrov_h1_203");
        assertThat(attr(user("petrov_h1_203"), UserAttributeType.CHECK, "Cyberix-User-Deactivated")).isNull();

        assertThat(ted.guestChange(createGuestChangeRequest("h9", "1", "A", "B", "R7")).getBody().getCode()).isEqualTo(9);
    }

    @Test
    void chargePostsToTheGuestsRoomInUgw() {
        // Room 301-B is checked in at both TED and UGW, while room 302 is checked in only at TED.
        ted.checkIn(createCheckInRequest("h1", "301-B", "Sidorov", "Ivan", "R8"));
        ted.checkIn(createCheckInRequest("h1", "302", "Kozlov", "Ivan", "R9"));
        ugw.checkIn("h1", "301-B");

        // Room "301" finds the guest of 301-B, and the charge is posted under the full room number
        // with type C. The charge text becomes the posting text and "150.00" the total.
        var charged = ted.charge(new GuestChargeRequest("301", "Sidorov", DOMAIN, "DAY", "150.00")).getBody();
        assertThat(charged.getSwCode()).isZero();
        var posted = ugw.getCharges().get(0);
        assertThat(posted.getRoomNumber()).isEqualTo("301-B");
        assertThat(posted.getType()).isEqualTo(TypeEnum.C);
        assertThat(posted.getTotal()).isEqualTo("150.00");
        assertThat(posted.getText()).isEqualTo("DAY");
        assertThat(posted.getPosId()).isEqualTo(1);

        // UGW knows no guest in that room: its code reaches the caller
        var refused = ted.charge(new GuestChargeRequest("302", "Kozlov", DOMAIN, "DAY", "1")).getBody();
        // UGW's code and message come back in both swCode and code.
        assertThat(refused.getSwCode()).isEqualTo(2);
        assertThat(refused.getCode()).isEqualTo(2);
        assertThat(refused.getSwMessage()).isEqualTo("Specified guest is not found");

        // Room 303 has no login, so swCode is 404. The other.root domain has no hotel_id, so
        // swCode is 1.
        assertThat(ted.charge(new GuestChargeRequest("303", "Nobody", DOMAIN, "DAY", "1")).getBody().getSwCode())
                .isEqualTo(404);
        assertThat(ted.charge(new GuestChargeRequest("301", "Sidorov", "other.root", "DAY", "1")).getBody().getSwCode())
                .isEqualTo(1);
        // UgwStub recorded only the first charge.
        assertThat(ugw.getCharges()).hasSize(1);
    }

    @Test
    void searchSaleDoneAndVersion() {
        // No guest is checked in at room 12, yet a login is returned. It is built from the inputs:
        // the transliterated surname before the comma, hotel h1 and the digits of "12a".
        var found = ted.search(new SearchRequest("12a", "Ёлкин, Ivan", DOMAIN)).getBody();
        assertThat(found.getSwCode()).isZero();
        assertThat(found.getLogin()).isEqualTo("yelkin_h1_12");
        // A domain without hotel_id gives 1, and a room with no digits gives 2.
        assertThat(ted.search(new SearchRequest("12", "Ivanov", "other.root")).getBody().getSwCode()).isEqualTo(1);
        assertThat(ted.search(new SearchRequest("no room", "Ivanov", DOMAIN)).getBody().getSwCode()).isEqualTo(2);

        assertThat(rest.postForObject("/saledone", Map.of("hotelId", "h1"), Map.class)).isEqualTo(Map.of("code", 0));
        assertThat(rest.getForObject("/getversion", String.class)).isNotBlank();
    }

    private static User user(String name) {
        return store.findUser(name, DOMAIN);
    }

    private static String common(User user, String name) {
        return attr(user, UserAttributeType.COMMON, name);
    }

    /**
     * Returns the first value of the named attribute of that kind, or null when the user has no
     * such attribute or no attributes of that kind.
     */
    private static String attr(User user, UserAttributeType type, String name) {
        return user.getAttributes().getOrDefault(type, List.of()).stream()
                .filter(a -> a.getName().equals(name)).map(UserAttribute::getValue).findFirst().orElse(null);
    }

    /**
     * The CHECK attribute that marks a user inactive; it is written straight into the store to set
     * up reactivation cases.
     */
    private static List<Attribute> deactivated() {
        return List.of(Attribute.newBuilder().setName("Cyberix-User-Deactivated").setOper("==")
                .setValue("true").build());
    }

    /**
     * Connects without a database so the script can drop and create ted.
     */
    private static void sql(String script) throws Exception {
        try (var connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true",
                "root", ""); var statement = connection.createStatement()) {
            statement.execute(script);
        }
    }

    /**
     * Binds an ephemeral port and releases it at once; the number is free only at the moment it is
     * checked.
     */
    private static int freePort() throws Exception {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
