/*
 * Integration test of incoming and outgoing calls and incoming SMS on a database named ngw_calls.
 * start() writes the gateway configurations into a temporary directory, starts the SMG stub and an
 * SMSC listener on a background thread, then launches two server instances and connects one
 * NgwClient to each. Tests subscribe with GetIncomingEventRequest and an async callback, then
 * trigger the event with RADIUS accounting to the SBC port or a deliver_sm from the SMSC session.
 * smscSession is shared by all tests: deliver waits for it, and it is completed only once the SMPP
 * instance binds. The database is dropped before and after the run.
 */
package org.cyberix.softwlc.notification;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jradius.client.RadiusClient;
import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.packet.AccountingRequest;

import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventListRequest;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.GetVersionRequest;
import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.cyberix.softwlc.notification.stub.SmgStub;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.session.connection.socket.ServerSocketConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the gateway twice on its own MariaDB database "ngw_calls": with outgoing calls through the
 * SMG stand-in and incoming calls from SBC RADIUS accounting, and with incoming calls over SMPP from
 * an SMSC run here on jsmpp's server side.
 */
class CallsAndEventsTest {
    /**
     * Server URL without a database. start() appends ngw_calls, and dropDatabase connects here so
     * that it can drop that database.
     */
    private static final String ROOT_URL = "jdbc:mysql://127.0.0.1:3306/";
    /**
     * The calling line the SMG stub is given, which the outgoing-call test expects back as the
     * calling number.
     */
    private static final String CLID = "74950001122";
    /**
     * Domain put into every subscription request by request(). storedCalls counts stored calls
     * under it.
     */
    private static final Domain DOMAIN = new Domain("root/calls");

    /**
     * Holds smg.conf, sbc.conf, smpp.conf and each instance's application conf.
     */
    private static Path dir;
    private static SmgStub smg;
    /**
     * UDP port the radius instance listens on for SBC accounting. sbcAccounting sends to the same
     * port.
     */
    private static int sbcPort;
    private static SMPPServerSessionListener smsc;
    /**
     * Completed by the acceptor thread once the SMPP instance has bound, or completed with the
     * error if accept or bind fails.
     */
    private static final CompletableFuture<SMPPServerSession> smscSession = new CompletableFuture<>();
    private static ConfigurableApplicationContext radiusApp;
    private static ConfigurableApplicationContext smppApp;
    private static NgwClient radius;
    private static NgwClient smpp;

    @BeforeAll
    static void start() throws Exception {
        // Removes whatever an earlier run left, so the new instances start on an empty database.
        dropDatabase();
        dir = Files.createTempDirectory("ngw-calls");
        // Both ports are found by binding port 0 and releasing it, then written into the
        // configurations.
        int smgListenPort = freeUdpPort();
        sbcPort = freeUdpPort();
        // The secrets and listen port given to the stub are the ones written into smg.conf below.
        // The connection port is read back from the stub.
        smg = new SmgStub(0, "coa", CLID, "127.0.0.1", smgListenPort, "acct", 0);
        Files.writeString(dir.resolve("smg.conf"), "connection { host = 127.0.0.1, port = " + smg.getPort()
                + ", secret = coa }\nlisten { port = " + smgListenPort + ", secret = acct }");
        // sbc.conf has an empty prefix and one incoming number, 74950003344, which GetInfo must
        // report.
        Files.writeString(dir.resolve("sbc.conf"), "connection { port = " + sbcPort + ", secret = sbc }\n"
                + "common { prefix = \"\", incoming_call_numbers = [\"74950003344\"] }");

        // The socket is bound on loopback first, so its port is known before smpp.conf is written.
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The factory ignores the port argument and returns the socket that is already bound.
        smsc = new SMPPServerSessionListener(socket.getLocalPort(), new ServerSocketConnectionFactory() {
            @Override
            public ServerConnection listen(int port) {
                return new ServerSocketConnection(socket);
            }
        });
        // accept() blocks until the SMPP instance connects, which happens only in start at 717, so
        // it must run on its own thread. It is a daemon so it cannot keep the JVM alive.
        Thread acceptor = new Thread(() -> {
            try {
                SMPPServerSession session = smsc.accept();
                // Waits up to 10 seconds for the bind and accepts it with system id "smsc".
                session.waitForBind(10_000).accept("smsc");
                smscSession.complete(session);
            } catch (Exception e) {
                smscSession.completeExceptionally(e);
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        // Both hosts point to the local SMSC. The incoming number 74950007788 is also the
        // destination that deliver() uses.
        Files.writeString(dir.resolve("smpp.conf"), "connection { host = 127.0.0.1, backup_host = 127.0.0.1, port = "
                + socket.getLocalPort() + ", login = ngw, password = secret, enquire_link_interval = 30s,"
                + " transaction_interval = 5s, esme_number_type = UNKNOWN, esme_numbering_plan_indicator = UNKNOWN }\n"
                + "common.incoming_call_numbers = [\"74950007788\"]");

        // The radius instance places calls through the SMG and takes incoming calls from the SBC.
        radiusApp = start("call.outgoing.config = smg.conf\ncall.incoming.config = sbc.conf\n");
        // The SMPP instance has only incoming events. Its bind to the SMSC completes smscSession.
        smppApp = start("call.incoming.config = smpp.conf\n");
        radius = connect(radiusApp);
        smpp = connect(smppApp);
    }

    @AfterAll
    static void stop() throws Exception {
        // Clients close before their servers, the stubs after them, and the database is dropped
        // last.
        radius.close();
        smpp.close();
        radiusApp.close();
        smppApp.close();
        smg.close();
        smsc.close();
        dropDatabase();
    }

    @Test
    void outgoingCallGivesCallingNumberAndCompletion() throws Exception {
        // The subscription is made before the call, so the completion event cannot arrive unseen.
        var completion = subscribe(radius, "79001110001", EventType.CALL_COMPLETION);
        assertEquals(CLID, radius.sendSyncRequest(new CallUserRequest("79001110001")).getCallingNumber());
        assertEquals(EventType.CALL_COMPLETION, completion.get(10, SECONDS).getEventType());

        // The SMG answers CoA-NAK to a number it cannot dial, with the reason.
        assertTrue(assertThrows(NgwException.class, () -> radius.sendSyncRequest(new CallUserRequest("nobody")))
                .getMessage().contains("Acct-Terminate-Cause = User-Error"));
    }

    @Test
    void incomingCallsAreAnsweredAndStored() throws Exception {
        // The radius instance reports both kinds of call, but only the SBC's number. The SMPP
        // number appears only on the other instance.
        ConfigurationInfo info = radius.sendSyncRequest(new GetInfoRequest()).getConfigurationInfo();
        assertEquals(List.of(true, true), List.of(info.isOutgoingCall(), info.isIncomingCall()));
        assertEquals(List.of("74950003344"), info.getNumbersForIncomingCalls());
        assertEquals(List.of("74950007788"),
                smpp.sendSyncRequest(new GetInfoRequest()).getConfigurationInfo().getNumbersForIncomingCalls());

        // Other tests also store calls, so the count is read first and only the increase is
        // checked.
        long stored = storedCalls();
        // SBC: a record signed with another secret gets no answer and is no call.
        var sbcCall = subscribe(radius, "79001110002", EventType.CALL);
        // With the wrong secret the gateway sends no answer, so the client call throws and the
        // subscription stays pending.
        assertThrows(Exception.class, () -> sbcAccounting("other", "\"Ivan\" <sip:+79001110002@sbc.local>"));
        assertFalse(sbcCall.isDone());
        // The Calling-Station-Id is in SIP form, and the sender must come out as the bare number
        // 79001110002.
        sbcAccounting("sbc", "\"Ivan\" <sip:+79001110002@sbc.local>");
        assertEquals("79001110002", sbcCall.get(10, SECONDS).getSender());

        // SMPP: a message that mentions a call is an incoming call, kept until it is asked for.
        deliver("79001110003", "Missed call");
        // The message arrives before any request and is stored, and the later sync request still
        // returns it.
        assertEquals(EventType.CALL, smpp.sendSyncRequest(request("79001110003", EventType.CALL)).getEventType());

        // Exactly two calls were added: one from the SBC and one over SMPP. The record with the
        // wrong secret added none.
        assertEquals(stored + 2, storedCalls());
    }

    @Test
    void subscriptionIsAnsweredOrTimesOutAndIsCancelled() throws Exception {
        // Text that does not mention a call arrives as an SMS event carrying its text.
        var sms = subscribe(smpp, "79001110004", EventType.SMS);
        smpp.sendSyncRequest(new GetVersionRequest()); // the subscription is in place
        deliver("79001110004", "Code 4321");
        IncomingEventResponse answer = sms.get(10, SECONDS);
        assertEquals(List.of(EventType.SMS, "Code 4321"), List.of(answer.getEventType(), answer.getText()));

        // The timed-out request is cancelled, so the call that follows waits for the next request.
        radius.setSyncRequestTimeout(1);
        // No event for 79001110005 exists yet, so the short timeout fails the request.
        assertThrows(NgwException.class, () -> radius.sendSyncRequest(request("79001110005", EventType.CALL)));
        radius.setSyncRequestTimeout(10);
        radius.sendSyncRequest(new GetVersionRequest()); // the cancel sent before it has reached the gateway
        // A bare number works as Calling-Station-Id as well as the SIP form.
        sbcAccounting("sbc", "79001110005");
        // The new request receives the call, which shows that the cancelled one no longer holds a
        // place for it.
        assertEquals("79001110005", radius.sendSyncRequest(request("79001110005", EventType.CALL)).getSender());
    }

    @Test
    void subscriptionWithPlusIsAnswered() throws Exception {
        // The subscription uses a leading plus and the delivery does not, yet the two match.
        var sms = subscribe(smpp, "+79001110006", EventType.SMS);
        smpp.sendSyncRequest(new GetVersionRequest()); // the subscription is in place
        deliver("79001110006", "Code 5678");
        assertEquals("Code 5678", sms.get(10, SECONDS).getText());
    }

    @Test
    void requestIsAnsweredWithErrorInsteadOfWaiting() throws Exception {
        // A request without client info cannot be stored, so the matching SMS answers it with an error.
        deliver("79001110007", "Code 1111");
        // Built without setClientInfo, unlike request(), so the gateway cannot store the SMS and
        // answers the request with an error.
        assertTrue(assertThrows(NgwException.class, () -> smpp.sendSyncRequest(
                new GetIncomingEventRequest("79001110007", EnumSet.of(EventType.SMS)))).getMessage().contains("client info"));

        // A request still waiting when its session closes fails at once.
        NgwClient closing = connect(smppApp);
        CompletableFuture<NgwException> error = new CompletableFuture<>();
        // The callback records the error that the context carries when the request fails.
        closing.sendRequest(request("79001110008", EventType.SMS), context -> error.complete(context.getError()));
        closing.sendSyncRequest(new GetVersionRequest()); // the subscription is in place
        closing.close();
        // Closing the session fails the pending request with SESSION_ERROR instead of leaving it
        // to wait.
        assertEquals(StatusCode.SESSION_ERROR, error.get(10, SECONDS).getCode());
    }

    private static long storedCalls() throws Exception {
        // Limit 1 is enough because only the total is read.
        var filter = new EventFilter().setDomain(new DomainFilter(false, DOMAIN)).setEventType(EventType.CALL);
        return radius.sendSyncRequest(new GetIncomingEventListRequest().setFilter(filter).setLimit(1)).getTotal();
    }

    private static GetIncomingEventRequest request(String phone, EventType type) {
        // Every request carries DOMAIN in its client info. Without it, the gateway answers with an
        // error, as one test shows.
        return new GetIncomingEventRequest(phone, EnumSet.of(type)).setClientInfo(new ClientInfo().setDomain(DOMAIN));
    }

    private static CompletableFuture<IncomingEventResponse> subscribe(NgwClient client, String phone, EventType type)
            throws Exception {
        CompletableFuture<IncomingEventResponse> answer = new CompletableFuture<>();
        // Returns at once. The future completes when the gateway answers, which can be much later.
        client.sendRequest(request(phone, type), context -> answer.complete(context.getResponse()));
        return answer;
    }

    /** Sends the SBC an Accounting-Request Start for a call from the given Calling-Station-Id. */
    private static void sbcAccounting(String secret, String callingStationId) throws Exception {
        // The same port serves as both the authentication and the accounting port. The client is
        // closed in the finally block even when accounting throws.
        RadiusClient sbc = new RadiusClient(InetAddress.getLoopbackAddress(), secret, sbcPort, sbcPort, 1);
        try {
            AccountingRequest start = new AccountingRequest();
            // Only Acct-Status-Type Start and Calling-Station-Id are sent. From these the gateway
            // must take the caller.
            start.addAttribute(new Attr_AcctStatusType(Attr_AcctStatusType.Start));
            start.addAttribute(new Attr_CallingStationId(callingStationId));
            sbc.accounting(start, 0);
        } finally {
            sbc.close();
        }
    }

    private static void deliver(String phone, String text) throws Exception {
        // Waits up to 10 seconds for the bound session, then sends deliver_sm from the phone
        // (international, ISDN) to 74950007788 with default alphabet and the text as UTF-8.
        smscSession.get(10, SECONDS).deliverShortMessage("", TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN,
                phone, TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, "74950007788", new ESMClass(), (byte) 0,
                (byte) 0, new RegisteredDelivery(), new GeneralDataCoding(Alphabet.ALPHA_DEFAULT),
                text.getBytes(StandardCharsets.UTF_8));
    }

    private static ConfigurableApplicationContext start(String gateways) throws Exception {
        Path conf = Files.createTempFile(dir, "application", ".conf");
        // Each instance gets its own application conf with the shared database URL and config
        // directory, followed by its gateway lines.
        Files.writeString(conf, "database.jdbc.url = \"" + ROOT_URL + "ngw_calls\"\ngateway.configuration.location = \""
                + dir + "\"\n" + gateways);
        // Port 0 lets Spring choose a free port. connect() reads it back from local.server.port.
        return new SpringApplicationBuilder(NgwServer.class).run("--server.port=0", "--config.files=file:" + conf);
    }

    private static NgwClient connect(ConfigurableApplicationContext app) throws Exception {
        // local.server.port is the port Spring Boot actually bound, set because server.port was 0.
        NgwClient client = new NgwClient("127.0.0.1",
                Integer.parseInt(app.getEnvironment().getProperty("local.server.port")), "test");
        client.setSyncRequestTimeout(10);
        client.connectToServer();
        return client;
    }

    private static int freeUdpPort() throws Exception {
        // The socket is closed when the block ends, which frees the port for the configuration to
        // use.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void dropDatabase() throws Exception {
        // Connects without a database so the drop works whether or not ngw_calls exists.
        try (Connection connection = DriverManager.getConnection(ROOT_URL, "root", "")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS ngw_calls");
        }
    }
}
