/*
 * Integration tests that start the whole server application once per configured outgoing SMS
 * gateway, each pointed at a local stub process, and check both what the stub recorded and the row
 * stored in the messages table. Each test builds a Gateway. It writes the gateway file and an
 * application config into a shared temporary directory, boots the Spring application on a free
 * port and connects an NgwClient whose synchronous requests drive the sends. Rows are read back
 * through the application's DAO or, when a send threw and returned no id, as the highest id over
 * JDBC. The ngw_sms database is dropped before and after the suite, and every gateway in between
 * shares it, so ids keep growing across tests. Delivery receipts arrive asynchronously and are
 * waited for by polling.
 */
package org.cyberix.softwlc.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendTemplatedSmsRequest;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;
import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.stub.sms.ModemStub;
import org.cyberix.softwlc.notification.stub.sms.NetPingStub;
import org.cyberix.softwlc.notification.stub.sms.PsBankStub;
import org.cyberix.softwlc.notification.stub.sms.Sms;
import org.cyberix.softwlc.notification.stub.sms.SmsProviderStub;
import org.cyberix.softwlc.notification.stub.sms.SmscStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the gateway with each outgoing SMS gateway configured in turn, against its stand-in from
 * ngw-sms-stub, on its own MariaDB database "ngw_sms", and checks what the stand-in received and
 * the stored message.
 */
class SmsGatewaysTest {
    /**
     * No database name is included, so the same URL can drop ngw_sms and, with "ngw_sms" appended,
     * serve both the application and lastId.
     */
    private static final String ROOT_URL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String PHONE = "79001112233";
    /**
     * Matches the login and password the stubs are constructed with, and is spliced into several
     * gateway configs.
     */
    private static final String ACCOUNT = "login = ngw, password = secret";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set once before any test; every Gateway writes its files here, so a later file with the same
     * name overwrites an earlier one.
     */
    private static Path dir;

    @BeforeAll
    static void createDirectory() throws Exception {
        // Dropping first removes rows left by a run that never reached @AfterAll, so MAX(id) and
        // row checks start clean.
        dropDatabase();
        dir = Files.createTempDirectory("ngw-sms");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // Connects without selecting a database, so it works whether or not ngw_sms exists; IF
        // EXISTS makes the second drop at suite end harmless.
        try (Connection connection = DriverManager.getConnection(ROOT_URL, "root", "")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS ngw_sms");
        }
    }

    @Test
    void smppSubmitsPartsTakesReceiptsAndIncomingSms() throws Exception {
        // The extra setting makes smpp.conf serve incoming traffic too, which is why the
        // incoming_sms_numbers list in its common block is what GetInfo returns below.
        try (SmscStub smsc = new SmscStub(0, "ngw", "secret", 1000);
             Gateway gateway = new Gateway("smpp.conf", "connection { host = 127.0.0.1, backup_host = 127.0.0.1, port = "
                     + smsc.getPort() + ", " + ACCOUNT + ", enquire_link_interval = 30s, transaction_interval = 5s,"
                     + " esme_number_type = UNKNOWN, esme_numbering_plan_indicator = UNKNOWN, source_addr = Cyberix,"
                     + " source_addr_number_type = ALPHANUMERIC, source_addr_numbering_plan_indicator = UNKNOWN,"
                     + " dest_addr_number_type = INTERNATIONAL, dest_addr_numbering_plan_indicator = ISDN,"
                     + " dest_addr_replace_prefix = \"\", dest_addr_replace_prefix_with = \"\", protocol_id = 0, priority_flag = 0,"
                     + " encode_to_win1251 = false, concat_long_text_on_server = true, compressed = false,"
                     + " ignore_optional_data_coding_settings = true, service_type = \"\", message_type = DEFAULT,"
                     + " message_mode = DEFAULT, gsm_specific_feature = DEFAULT, encoding = 2, message_class = 1 }\n"
                     + "common { incoming_sms_numbers = [\"+79000000001\"], incoming_call_numbers = [] }",
                     "sms.incoming.config = smpp.conf")) {
            // 80 characters in UCS2 go out as two concatenated parts of 67 and 13.
            String text = "Код доступа к Wi-Fi: 482916. Введите его на странице авторизации сети гостиницы.";
            // The number goes out with a leading plus, yet the stub's record below carries it
            // without one.
            SendSmsRequest request = new SendSmsRequest("+" + PHONE, text, "portal_code")
                    .setClientInfo(new ClientInfo().setDomain(new Domain("root/spb")).setPortal("hotel"));
            // The database id from the synchronous reply is the key for every row lookup that
            // follows.
            int id = gateway.client.sendSyncRequest(request).getDatabaseId();

            // A single record holds the full text, while the stored row counts two parts sent.
            assertEquals(List.of(new Sms("smpp", PHONE, text)), smsc.received());
            Message sent = gateway.row(id);
            assertEquals(MessageStatus.SENT, sent.getStatus());
            assertEquals(2, sent.getPartsSent());
            assertEquals("smpp", sent.getGatewayName());
            assertEquals("portal_code", sent.getType());
            assertEquals("hotel", sent.getPortal());
            // The status changes only when the stub's delivery receipt is processed, so it is
            // polled for up to about 10 s.
            await(() -> gateway.row(id).getStatus() == MessageStatus.DELIVERED);
            assertEquals(1, gateway.row(id).getPartsDelivered());
            assertEquals(0, gateway.row(id).getCode());
            // The status read right after the synchronous reply already shows CONFIRMED, so the
            // change is stored before the reply returns.
            gateway.client.sendSyncRequest(new SetSmsStatusConfirmedRequest(id));
            assertEquals(MessageStatus.CONFIRMED, gateway.row(id).getStatus());

            assertEquals(List.of("+79000000001"), gateway.client.sendSyncRequest(new GetInfoRequest())
                    .getConfigurationInfo().getNumbersForIncomingSms());
            // The stub sends an SMS from another number to the configured incoming number; it is
            // then fetched as an SMS event by the sender's number without the plus, in domain
            // root/spb.
            smsc.deliver("+79005556677", "+79000000001", "Привет");
            var event = gateway.client.sendSyncRequest(new GetIncomingEventRequest("79005556677", Set.of(EventType.SMS))
                    .setClientInfo(new ClientInfo().setDomain(new Domain("root/spb"))));
            assertEquals("Привет", event.getText());
        }
    }

    @Test
    void httpProvidersTakeRequestsAndReportStatuses() throws Exception {
        // One stub serves every HTTP-style gateway in this test, so last(stub) is always the
        // newest record across all of them.
        try (SmsProviderStub stub = new SmsProviderStub(0, 0, "ngw", "secret")) {
            String local = "host = 127.0.0.1, port = " + stub.getHttpPort() + ", ";

            // smsc.ru is reached by name, so the JVM's HTTP proxy points it at the stand-in.
            System.setProperty("http.proxyHost", "127.0.0.1");
            // These proxy properties are JVM-wide; the finally block clears them so the later
            // gateways in this test connect directly.
            System.setProperty("http.proxyPort", String.valueOf(stub.getHttpPort()));
            try (Gateway gateway = new Gateway("smsc.conf", "connection { " + ACCOUNT + ", protocol = http }\n"
                    + "common { charset = utf-8, use_translit = false, sender = Cyberix }", "")) {
                Message sent = gateway.row(gateway.send(PHONE, "Код 1234"));
                assertEquals(new Sms("smsc", PHONE, "Код 1234"), last(stub));
                assertEquals(MessageStatus.SENT, sent.getStatus());
                assertEquals(1, sent.getCode());
                // A five-digit number is refused, yet a FAILED row is still written, which is why
                // lastId finds it.
                NgwException refused = assertThrows(NgwException.class, () -> gateway.send("12345", "x"));
                assertTrue(refused.getMessage().contains("Invalid phone number format"), refused.getMessage());
                assertEquals(MessageStatus.FAILED, gateway.row(lastId()).getStatus());
            } finally {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }

            // This message enters through the application's HTTP endpoint rather than the client,
            // so its row type is "http" and its message id starts with "ES" plus the number.
            try (Gateway gateway = new Gateway("sevensky.conf", "connection { " + local + "path = sevensky, " + ACCOUNT + " }", "")) {
                assertEquals(200, gateway.post("/sms", "{\"phone\":\"+" + PHONE + "\",\"message\":\"Hello\"}").statusCode());
                assertEquals(new Sms("sevensky", PHONE, "Hello"), last(stub));
                Message sent = gateway.row(lastId());
                assertEquals("http", sent.getType());
                assertTrue(sent.getMessageId().startsWith("ES" + PHONE), sent.getMessageId());
            }

            try (Gateway gateway = new Gateway("nskbl.conf", "connection { " + local + "path = nskbl, action = sendSms }", "")) {
                assertEquals(1, gateway.row(gateway.send(PHONE, "Hello")).getPartsSent());
                assertEquals(new Sms("nskbl", PHONE, "Hello"), last(stub));
            }

            // With send_fulltext false, the request text "unused" is not sent; the stub instead
            // receives text built from the SSID, the number as login, the password, the expiry and
            // the first segment of the domain.
            try (Gateway gateway = new Gateway("rtk.conf", "connection { " + local + "path = rtk, interface = wifi, " + ACCOUNT
                    + " }\ncommon.send_fulltext = false", "")) {
                SendSmsRequest request = new SendSmsRequest(PHONE, "unused", "wifi_access").setPassword("Qw12").setSessionTimeout("1893456000")
                        .setPreferParametrizedSending(true)
                        .setClientInfo(new ClientInfo().setDomain(new Domain("spb/hotel42")).setSsid("Guest"));
                Message sent = gateway.row(gateway.client.sendSyncRequest(request).getDatabaseId());
                // The session timeout is in seconds, multiplied by 1000 for Date and formatted in
                // the JVM's time zone, so the expected string follows the local zone;
                // "spb/hotel42" contributes only "[spb]".
                assertEquals(new Sms("rtk", PHONE, "Wi-Fi Guest: login " + PHONE + ", password Qw12, valid until "
                        + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(1893456000000L)) + " [spb]"), last(stub));
                assertTrue(sent.getMessageId().startsWith("rtk-"), sent.getMessageId());
                assertEquals(0, sent.getCode());
            }

            try (Gateway gateway = new Gateway("zagruzka.conf", "connection { " + local + "path = zagruzka, " + ACCOUNT
                    + ", sender = Cyberix }", "")) {
                assertEquals(0, gateway.row(gateway.send(PHONE, "Hello")).getCode());
                assertEquals(new Sms("zagruzka", PHONE, "Hello"), last(stub));
                NgwException refused = assertThrows(NgwException.class, () -> gateway.send("12345", "x"));
                assertTrue(refused.getMessage().contains("Unable to send message to the specified number"), refused.getMessage());
            }

            // Only this path starts with a slash.
            try (Gateway gateway = new Gateway("kaspib.conf", "connection { " + local + "path = /kaspib, event_code = OTP,"
                    + " source = WIFI }", "")) {
                // The number is sent with a leading 8 but recorded by the stub as 79001112233.
                assertEquals("KaspibGate", gateway.row(gateway.send("89001112233", "4321")).getGatewayName());
                assertEquals(new Sms("kaspib", PHONE, "4321"), last(stub));
                assertThrows(NgwException.class, () -> gateway.send("12345", "x"));
                assertEquals(MessageStatus.FAILED, gateway.row(lastId()).getStatus());
            }

            try (Gateway gateway = new Gateway("gazprom.conf", "connection { host = \"127.0.0.1:" + stub.getHttpPort() + "\", "
                    + ACCOUNT + ", source = Cyberix, protocol = http }", "")) {
                assertEquals(200, gateway.row(gateway.send(PHONE, "First")).getCode());
                // After the stub forgets its sessions, the second send must still end SENT and
                // reach the stub.
                stub.expireSessions();
                Message second = gateway.row(gateway.send(PHONE, "Second"));
                assertEquals(MessageStatus.SENT, second.getStatus());
                assertEquals(new Sms("gazprom", PHONE, "Second"), last(stub));
            }

            // Kept so the JVM-wide default can be restored in the finally block.
            SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            // Trusting the stub's own keystore lets the HTTPS connection to the stub succeed; the
            // change affects every HttpsURLConnection in the JVM until restored.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting(stub.keyStore()).getSocketFactory());
            try (Gateway gateway = new Gateway("mts.conf", "connection { host = \"127.0.0.1:" + stub.getHttpsPort() + "\", "
                    + ACCOUNT + " }\ncommon.default_naming = Cyberix", "")) {
                // Gives the stub the application's address, so it can call back with the delivery
                // status awaited below.
                stub.setCallbackBase(gateway.url());
                int id = gateway.send(PHONE, "Hello");
                assertEquals(new Sms("mts", PHONE, "Hello"), last(stub));
                await(() -> gateway.row(id).getStatus() == MessageStatus.DELIVERED);
                assertEquals("Delivered", gateway.row(id).getDescription());
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            }

            // Template 7 has one variable "code" with default "0"; the stub records the template
            // id followed by the parameter map as JSON.
            Files.writeString(dir.resolve("templates.json"), "[{\"template_id\":7,\"category\":\"portal\",\"language\":\"ru\","
                    + "\"text\":\"Code {code}\",\"variables\":[{\"name\":\"code\",\"default_value\":\"0\"}]}]");
            // External ids 2 and 4 are empty, and the expected message id "A-C_" + id shows they
            // are left out: for id 5 it would be "A-C_5".
            try (Gateway gateway = new Gateway("skk.conf", "connection { " + local + ACCOUNT + ", protocol = http }\n"
                    + "common { external_id1 = A, external_id2 = \"\", external_id3 = C, external_id4 = \"\", base_path = /skk,"
                    + " send_sms_path = /send, status_get_path = /status, x_api_token = \"\" }\ntemplate.path = templates.json", "")) {
                stub.setCallbackBase(gateway.url());
                int id = gateway.client.sendSyncRequest(new SendTemplatedSmsRequest(PHONE, "7").setParams(Map.of("code", "5531")))
                        .getDatabaseId();
                assertEquals(new Sms("skk", PHONE, "7 {\"code\":\"5531\"}"), last(stub));
                assertEquals("A-C_" + id, gateway.row(id).getMessageId());
                await(() -> gateway.row(id).getStatus() == MessageStatus.DELIVERED);
                // The status is also readable over the application's HTTP API once delivered.
                assertTrue(gateway.get("/getStatus?id=" + id).contains("\"status\":\"Delivered\""));
                assertEquals(200, gateway.post("/templatedSms", "{\"phone\":\"" + PHONE + "\",\"templateId\":\"7\","
                        + "\"params\":{\"code\":\"9\"}}").statusCode());
                assertEquals(new Sms("skk", PHONE, "7 {\"code\":\"9\"}"), last(stub));
            }
        }
    }

    @Test
    void scriptRunsWithPhoneAndText() throws Exception {
        Path log = dir.resolve("script.log");
        Path script = dir.resolve("send-sms.sh");
        // ${#1} is the length of the phone argument: eleven-character PHONE passes and appends "$1
        // $2" to the log, while "12345" has five characters and exits with 3, which the row stores
        // as its code.
        Files.writeString(script, "#!/bin/sh\n[ ${#1} -ge 10 ] || exit 3\necho \"$1 $2\" >> " + log + "\n");
        // setExecutable returns false when the permission cannot be changed, so the test stops
        // here rather than failing later.
        assertTrue(script.toFile().setExecutable(true));
        try (Gateway gateway = new Gateway("script.conf", "script.path = \"" + script + "\"", "")) {
            Message sent = gateway.row(gateway.send(PHONE, "Hello there"));
            assertEquals(PHONE + " Hello there\n", Files.readString(log));
            assertEquals(MessageStatus.SENT, sent.getStatus());
            assertEquals("SmsScript", sent.getGatewayName());

            NgwException failed = assertThrows(NgwException.class, () -> gateway.send("12345", "x"));
            assertEquals(StatusCode.ERROR_FROM_SMS_SERVICE, failed.getCode());
            Message row = gateway.row(lastId());
            assertEquals(MessageStatus.FAILED, row.getStatus());
            assertEquals(3, row.getCode());
        }
    }

    @Test
    void chattyScriptDoesNotHangTheSender() throws Exception {
        Path script = dir.resolve("chatty.sh");
        // The script writes 200000 bytes to stdout and nothing else; the send must still return
        // with SENT.
        Files.writeString(script, "#!/bin/sh\nhead -c 200000 /dev/zero\n");
        assertTrue(script.toFile().setExecutable(true));
        try (Gateway gateway = new Gateway("script.conf", "script.path = \"" + script + "\"", "")) {
            assertEquals(MessageStatus.SENT, gateway.row(gateway.send(PHONE, "Hello")).getStatus());
        }
    }

    @Test
    void nskblAnswerThatIsNotJsonFailsTheMessage() throws Exception {
        // The nskbl gateway is pointed at the zagruzka path of the stub, whose reply the gateway
        // cannot parse, so the send throws and the row is FAILED.
        try (SmsProviderStub stub = new SmsProviderStub(0, 0, "ngw", "secret");
             Gateway gateway = new Gateway("nskbl.conf", "connection { host = 127.0.0.1, port = " + stub.getHttpPort()
                     + ", path = zagruzka, action = sendSms }", "")) {
            assertThrows(NgwException.class, () -> gateway.send(PHONE, "Hello"));
            assertEquals(MessageStatus.FAILED, gateway.row(lastId()).getStatus());
        }
    }

    @Test
    void netPingTakesSnmpSet() throws Exception {
        try (NetPingStub netPing = new NetPingStub(0, "private", StandardCharsets.UTF_8);
             Gateway gateway = new Gateway("netping.conf", "connection { host = 127.0.0.1, port = " + netPing.getPort()
                     + ", write_community = private, encoding = UTF-8 }", "")) {
            Message sent = gateway.row(gateway.send(PHONE, "Привет"));
            assertEquals(List.of(new Sms("netping", PHONE, "Привет")), netPing.received());
            assertEquals("NetPingSnmpGate", sent.getGatewayName());

            // With the stub's community changed, the gateway's next write fails with
            // CONNECTION_TIMEOUT rather than a refusal code.
            netPing.setCommunity("changed");
            NgwException failed = assertThrows(NgwException.class, () -> gateway.send(PHONE, "x"));
            assertEquals(StatusCode.CONNECTION_TIMEOUT, failed.getCode());
            assertEquals(MessageStatus.FAILED, gateway.row(lastId()).getStatus());
        }
    }

    @Test
    void serialModemTakesPduSms() throws Exception {
        // Skips, not fails, when no PATH entry holds an executable socat.
        assumeTrue(List.of(System.getenv("PATH").split(File.pathSeparator)).stream()
                .anyMatch(path -> Files.isExecutable(Path.of(path, "socat"))), "socat is not installed");
        // A subdirectory of dir holds the serial device, which the gateway opens as ports/ngw.
        Path ports = Files.createTempDirectory(dir, "pty");
        try (ModemStub modem = new ModemStub(ports);
             Gateway gateway = new Gateway("serial_port.conf", "device { port = \"" + ports.resolve("ngw") + "\", rate = 9600,"
                     + " parity = 0, databits = 8, stopbits = 1, use_quotes = false }", "")) {
            Message sent = gateway.row(gateway.send(PHONE, "Код 4321"));
            // The modem stub records the number with a plus although it was sent without one.
            assertEquals(List.of(new Sms("modem", "+" + PHONE, "Код 4321")), modem.received());
            assertEquals(MessageStatus.SENT, sent.getStatus());
            assertEquals("SerialGateway", sent.getGatewayName());
        }
    }

    @Test
    void psBankTakesSoapRequest() throws Exception {
        try (PsBankStub bank = new PsBankStub(0);
             Gateway gateway = new Gateway("psbank.conf", "common.sender = Cyberix\nconnection { protocol = http,"
                     + " host = 127.0.0.1, port = " + bank.getPort() + ", path = \"http://127.0.0.1:" + bank.getPort() + "/?wsdl\" }", "")) {
            Message sent = gateway.row(gateway.send(PHONE, "Hello"));
            assertEquals(List.of(new Sms("psbank", "+" + PHONE, "Hello")), bank.received());
            assertEquals(0, sent.getCode());
            assertEquals("Accepted, id 1", sent.getDescription());

            // The bank answers a refusal with its own code, which is stored as the gateway reports it.
            Message refused = gateway.row(gateway.send(PHONE, ""));
            assertEquals(4, refused.getCode());
            assertEquals("Message text is required", refused.getDescription());
        }
    }

    /**
     * The gateway started with one SMS gateway file, and a WebSocket client connected to it.
     */
    private static final class Gateway implements AutoCloseable {
        /**
         * The running application; its environment supplies the chosen port and its context the
         * DAO.
         */
        final ConfigurableApplicationContext app;
        /**
         * Connected to the application's chosen port; closed before the application in close.
         */
        final NgwClient client;

        /**
         * The gateway file must be written before run, because the application reads its
         * configuration only at startup; settings is appended as extra lines, for example
         * sms.incoming.config.
         */
        Gateway(String file, String gatewayConfig, String settings) throws Exception {
            Files.writeString(dir.resolve(file), gatewayConfig);
            Path conf = Files.createTempFile(dir, "application", ".conf");
            Files.writeString(conf, "database.jdbc.url = \"" + ROOT_URL + "ngw_sms\"\ngateway.configuration.location = \"" + dir
                    + "\"\nsms.outgoing.config = " + file + "\n" + settings);
            // Port 0 lets the server pick a free port, read back from local.server.port for the
            // client and url().
            app = new SpringApplicationBuilder(NgwServer.class).run("--server.port=0", "--config.files=file:" + conf);
            client = new NgwClient("127.0.0.1", Integer.parseInt(app.getEnvironment().getProperty("local.server.port")), "sms-test");
            client.setSyncRequestTimeout(30);
            client.connectToServer();
        }

        /**
         * Returns the database id; a refused send throws NgwException instead, but its row still
         * exists and is found through lastId.
         */
        int send(String phone, String text) throws NgwException {
            return client.sendSyncRequest(new SendSmsRequest(phone, text, "portal_code")).getDatabaseId();
        }

        /**
         * Reads through the application's own DAO on each call, so await sees status changes as
         * they are stored.
         */
        Message row(int id) {
            return app.getBean(NgwDatabase.class).getMessagesDao().get(id);
        }

        String url() {
            return "http://127.0.0.1:" + app.getEnvironment().getProperty("local.server.port");
        }

        /**
         * Sends JSON over plain HTTP to the same port the client uses and returns the response for
         * status checks.
         */
        HttpResponse<String> post(String path, String body) throws Exception {
            return HTTP.send(HttpRequest.newBuilder(URI.create(url() + path)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        }

        String get(String path) throws Exception {
            return HTTP.send(HttpRequest.newBuilder(URI.create(url() + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        @Override
        public void close() throws Exception {
            // The client disconnects before the server stops.
            client.close();
            app.close();
        }
    }

    /**
     * Reads received() twice; throws if the stub recorded nothing.
     */
    private static Sms last(SmsProviderStub stub) {
        return stub.received().get(stub.received().size() - 1);
    }

    /**
     * Used when a send threw and returned no id; correct only while the newest message has the
     * highest id. On an empty table MAX is NULL and getInt returns 0.
     */
    private static int lastId() throws Exception {
        try (Connection connection = DriverManager.getConnection(ROOT_URL + "ngw_sms", "root", "");
             ResultSet result = connection.createStatement().executeQuery("SELECT MAX(id) FROM messages")) {
            result.next();
            return result.getInt(1);
        }
    }

    /**
     * Checks up to 100 times, 100 ms apart, about 10 s in all, then checks once more inside
     * assertTrue so a timeout fails with the message.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached in 10 s");
    }

    /**
     * Builds a TLS context whose only trust anchors come from the stub's PKCS12 keystore, opened
     * with the stub's password; null key managers mean no client certificate is offered, and null
     * randomness takes the default source.
     */
    private static SSLContext trusting(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, SmsProviderStub.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }
}
