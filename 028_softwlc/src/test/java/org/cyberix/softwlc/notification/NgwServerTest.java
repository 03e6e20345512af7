/*
 * Integration test of e-mail, stored lists and statistics, HTTP endpoints, WebSocket error
 * replies, templates and cleanup, run on a database named ngw. start() runs SmtpStub in a child
 * JVM and reads its SMTP and IMAP ports from its output. It then writes email.conf, skk.conf and
 * templates.json, launches the server and connects one shared NgwClient. Tests go through
 * NgwClient, through HTTP with the shared HttpClient, or directly through NgwDatabase and
 * CleanupManager taken from the Spring context. The database is dropped before and after the run.
 */
package org.cyberix.softwlc.notification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.io.IOUtils;
import org.cyberix.softwlc.notification.client.EmailWithAttachmentHelper;
import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.database.CleanupManager;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventStatistics;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetEventIntervalStatsRequest;
import org.cyberix.softwlc.notification.event.GetIncomingEventListRequest;
import org.cyberix.softwlc.notification.event.GetIncomingEventStatsRequest;
import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.GetVersionRequest;
import org.cyberix.softwlc.notification.mail.GetEmailListRequest;
import org.cyberix.softwlc.notification.mail.OldEmailFilter;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.object.event.IncomingEventQuery;
import org.cyberix.softwlc.notification.sms.GetOutgoingSmsListRequest;
import org.cyberix.softwlc.notification.sms.GetSmsIntervalStatsRequest;
import org.cyberix.softwlc.notification.sms.GetSmsStatsRequest;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsStatistics;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.cyberix.softwlc.notification.template.GetTemplateByCategoryRequest;
import org.cyberix.softwlc.notification.template.GetTemplateByIdRequest;
import org.cyberix.softwlc.notification.stub.SmtpStub;
import org.cyberix.softwlc.notification.template.TemplateCategory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the gateway on its own MariaDB database "ngw" with e-mail (GreenMail) and the SKK
 * templates configured, and drives it through NgwClient and HTTP.
 */
class NgwServerTest {
    /**
     * Server URL without a database. start() appends ngw, and dropDatabase connects here.
     */
    private static final String ROOT_URL = "jdbc:mysql://127.0.0.1:3306/";
    /**
     * One HttpClient serves both the REST calls and the WebSocket test.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * The recipient of every test e-mail. It is also the IMAP user name and password used to read
     * them back.
     */
    private static final String TO = "user@example.org";

    /**
     * The SMTP and IMAP stub runs as a child process, and stop() destroys it.
     */
    private static Process smtp;
    private static int imapPort;
    private static Path dir;
    private static ConfigurableApplicationContext app;
    private static NgwClient client;

    @BeforeAll
    static void start() throws Exception {
        // Clears data left by an earlier run, so list totals and counts start from zero.
        dropDatabase();
        // Runs SmtpStub with the same Java binary and class path as the test.
        smtp = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), SmtpStub.class.getName(), "0", "0").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(smtp.getInputStream()));
        // Skips output until the line starting with "SMTP ". If the stub exits first, readLine
        // returns null and startsWith throws.
        String line = out.readLine();
        while (!line.startsWith("SMTP ")) {
            line = out.readLine();
        }
        // Space-separated tokens: index 1 becomes the SMTP port in email.conf, and index 3 the
        // IMAP port.
        String[] ports = line.split(" ");
        // Keeps reading the stub's output so that a full pipe cannot block the child. It is a
        // daemon so it cannot keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().count());
        drain.setDaemon(true);
        drain.start();
        imapPort = Integer.parseInt(ports[3]);
        dir = Files.createTempDirectory("ngw");
        Files.writeString(dir.resolve("email.conf"), "connection { host = 127.0.0.1, port = " + ports[1]
                + ", login = \"ngw@localhost\", password = secret }");
        // template.path names the file that writeTemplates puts in the same directory.
        Files.writeString(dir.resolve("skk.conf"), "connection { host = 127.0.0.1, port = 1, login = a, password = b,"
                + " protocol = http }\ncommon { external_id1 = 1, external_id2 = 2, external_id3 = 3, external_id4 = 4,"
                + " base_path = \"/api\", send_sms_path = \"/send\", status_get_path = \"/status\", x_api_token = \"\" }\n"
                + "template.path = templates.json");
        // The templates file exists before the server starts. The reload test later overwrites it.
        writeTemplates("Hello");
        // Both e-mail and SKK SMS are configured, which GetInfo then reports.
        app = start("email.outgoing.config = email.conf\nsms.outgoing.config = skk.conf\n");
        client = new NgwClient("127.0.0.1", port(app), "test");
        client.setSyncRequestTimeout(10);
        client.connectToServer();
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        app.close();
        smtp.destroy();
        dropDatabase();
    }

    @Test
    void emailsArriveAndAreListed() throws Exception {
        // Three e-mails take three paths: a sync request, the attachment helper, and a REST POST.
        client.sendSyncRequest(new SendEmailRequest(TO, "First", "Hello"));
        // 300 KiB of bytes from a seeded Random, the same on every run, compared byte for byte
        // after delivery.
        byte[] data = new byte[300 * 1024];
        new Random(1).nextBytes(data);
        new EmailWithAttachmentHelper(client).sendEmailWithAttachment(List.of(TO), "Report", "See attached",
                List.of(new EmailAttachment("report.bin", "application/octet-stream", data, data.length)));
        assertEquals(200, post(app, "/email", "{\"to\":\"" + TO + "\",\"subject\":\"Third\",\"message\":\"Hi\"}").statusCode());

        // Reads the inbox through IMAP and expects the messages in the order they were sent.
        try (Store store = Session.getInstance(new Properties()).getStore("imap")) {
            store.connect("127.0.0.1", imapPort, TO, TO);
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            javax.mail.Message[] received = inbox.getMessages();
            assertEquals(3, received.length);
            assertEquals("First", received[0].getSubject());
            // The attachment message is multipart, and body part 1 must equal the original bytes.
            Multipart multipart = (Multipart) received[1].getContent();
            assertArrayEquals(data, IOUtils.toByteArray(multipart.getBodyPart(1).getInputStream()));
            assertEquals("Third", received[2].getSubject());
        }

        // POST /email sends without storing, so two rows are listed.
        var list = client.sendSyncRequest(new GetEmailListRequest().setFilter(new OldEmailFilter()).setLimit(10));
        assertEquals(2, list.getTotal());
    }

    @Test
    void listsAndStatisticsCountStoredRows() throws Exception {
        // Rows are written straight through the DAO, bypassing any gateway, so statuses and times
        // are chosen here.
        NgwDatabase database = app.getBean(NgwDatabase.class);
        Instant now = Instant.now();
        // Two SENT and one DELIVERED, each with 2 parts, so SENT gives count 2 and parts 2 + 2 =
        // 4.
        for (MessageStatus status : List.of(MessageStatus.SENT, MessageStatus.SENT, MessageStatus.DELIVERED)) {
            Message message = new Message();
            message.setPhone("79001112233");
            message.setText("t");
            message.setType("portal_code");
            message.setDomain(new Domain("root/spb"));
            message.setStatus(status);
            message.setPartsSent(2);
            message.setTimeSent(now);
            message.setTimeUpdated(now);
            database.getMessagesDao().setMessage(message);
        }
        // One SMS and one CALL under the same domain, with geo domains that differ by event type.
        for (EventType type : List.of(EventType.SMS, EventType.CALL)) {
            IncomingEvent event = new IncomingEvent("79001112233", type, now);
            event.setDomain(new Domain("root/spb"));
            event.setGeoDomain(new Domain("root/geo/" + type));
            database.getIncomingEventDao().insert(event);
        }

        var sms = client.sendSyncRequest(new GetOutgoingSmsListRequest().setFilter(new SmsFilter()).setLimit(10));
        assertTrue(sms.getItems().stream().anyMatch(item -> item.getStatus() == MessageStatus.DELIVERED));
        // "root/sp" is a sibling name, not a parent, of "root/spb".
        assertEquals(0, client.sendSyncRequest(new GetOutgoingSmsListRequest()
                .setFilter(new SmsFilter().setDomain(new DomainFilter(true, new Domain("root/sp")))).setLimit(10)).getTotal());
        Map<?, SmsStatistics> byGroup = client.sendSyncRequest(new GetSmsStatsRequest(GroupByField.DOMAIN, new SmsFilter())).getMap();
        // All three messages share root/spb, so the first group checked is theirs.
        SmsStatistics spb = byGroup.values().iterator().next();
        assertEquals(2, spb.getCount(MessageStatus.SENT));
        assertEquals(4, spb.getParts(MessageStatus.SENT));
        Map<?, SmsStatistics> byTime = client.sendSyncRequest(new GetSmsIntervalStatsRequest(Duration.ofHours(1), new SmsFilter())).getMap();
        // All three messages have the same timeSent, so they fall into one hourly interval.
        assertEquals(1, byTime.size());
        assertEquals(1, byTime.values().iterator().next().getCount(MessageStatus.DELIVERED));

        // Only the two events just inserted are expected, so this relies on no other event being
        // left in the table.
        assertEquals(2, client.sendSyncRequest(new GetIncomingEventListRequest().setFilter(new EventFilter()).setLimit(10)).getTotal());
        Map<?, EventStatistics> events = client.sendSyncRequest(new GetIncomingEventStatsRequest(GroupByField.DOMAIN, new EventFilter())).getMap();
        // The domain group holds both events, and one of them is a CALL.
        assertEquals(1, events.values().iterator().next().getCallCount());
        // The two events share a domain but not a geo domain.
        assertEquals(2, client.sendSyncRequest(new GetIncomingEventStatsRequest(GroupByField.GEO_DOMAIN, new EventFilter())).getMap().size());
        // A query without limit and offset lists every event.
        assertEquals(2, database.getIncomingEventDao().getIncomingEvents(
                new IncomingEventQuery().setFilter(new EventFilter().toIncomingEventFilter())).size());
        // The one SMS event sits in the single hourly interval.
        Map<?, EventStatistics> eventsByTime = client.sendSyncRequest(new GetEventIntervalStatsRequest(Duration.ofHours(1), new EventFilter())).getMap();
        assertEquals(1, eventsByTime.values().iterator().next().getSmsCount());
    }

    @Test
    void serviceRequestsAndHttpErrors() throws Exception {
        assertFalse(client.sendSyncRequest(new GetVersionRequest()).toJson().isEmpty());
        ConfigurationInfo info = client.sendSyncRequest(new GetInfoRequest()).getConfigurationInfo();
        assertTrue(info.isMailTuned());
        assertTrue(info.isOutgoingSms());
        // No call gateway is configured in this instance.
        assertFalse(info.isOutgoingCall());

        // A phone that is not numeric is rejected with 400.
        assertEquals(400, post(app, "/sms", "{\"phone\":\"abc\",\"message\":\"x\"}").statusCode());
        // SKK sends templated messages only, so a plain one fails with NgwException.
        assertEquals(500, post(app, "/sms", "{\"phone\":\"79001112233\",\"message\":\"x\"}").statusCode());
        // An instance with no gateways on the same database, closed by try-with-resources. With no
        // e-mail gateway, POST /email gets 503.
        try (ConfigurableApplicationContext bare = start("")) {
            assertEquals(503, post(bare, "/email", "{\"to\":\"a@example.org\",\"message\":\"x\"}").statusCode());
        }
    }

    @Test
    void malformedJsonIsAnsweredWithError() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // Opens a raw WebSocket to /notif_gw, bypassing NgwClient, so that text which is not JSON
        // can be sent.
        WebSocket socket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port(app) + "/notif_gw"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // The first text frame completes the future. A close completes it instead,
                        // so the assertion shows the close code.
                        reply.complete(data.toString());
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                        reply.complete("closed " + statusCode);
                        return null;
                    }
                }).join();
        socket.sendText("not json", true).join();
        assertTrue(reply.get(10, TimeUnit.SECONDS).contains("Invalid request"));
        // Drops the connection without a close handshake.
        socket.abort();
    }

    @Test
    void templatesAreServedAndReloaded() throws Exception {
        // The same template 7 is reached by category, by id over the client, and over HTTP.
        var byCategory = client.sendSyncRequest(new GetTemplateByCategoryRequest(TemplateCategory.portal));
        assertTrue(byCategory.toJson().toString().contains("Hello"));
        assertTrue(client.sendSyncRequest(new GetTemplateByIdRequest(7)).toJson().toString().contains("Hello"));
        assertTrue(get(app, "/templates").contains("\"template_id\":7"));

        // Rewrites the file, then POST /templates/reload makes the server read it again, and GET
        // returns the new text.
        writeTemplates("Changed");
        assertEquals(200, post(app, "/templates/reload", "").statusCode());
        assertTrue(get(app, "/templates/7").contains("Changed"));
    }

    @Test
    void cleanupDeletesOnlyOldRows() throws Exception {
        NgwDatabase database = app.getBean(NgwDatabase.class);
        // The event is 400 days old, old enough for the cleanup to delete it, as the count check
        // shows.
        database.getIncomingEventDao().insert(new IncomingEvent("79005556677", EventType.CALL_COMPLETION,
                Instant.now().minus(Duration.ofDays(400))));
        int before = database.getIncomingEventDao().count();
        CleanupManager cleanup = app.getBean(CleanupManager.class);
        // Runs the deletion, then table optimisation. Afterwards the count must be exactly one
        // lower, so no newer row may be removed.
        cleanup.execute();
        cleanup.optimizeTables();
        assertEquals(before - 1, database.getIncomingEventDao().count());
    }

    private static ConfigurableApplicationContext start(String gateways) throws Exception {
        Path conf = Files.createTempFile(dir, "application", ".conf");
        // Each started instance gets a new conf file in the shared directory, with the database
        // URL, config directory and gateway lines.
        Files.writeString(conf, "database.jdbc.url = \"" + ROOT_URL + "ngw\"\ngateway.configuration.location = \""
                + dir + "\"\n" + gateways);
        return new SpringApplicationBuilder(NgwServer.class).run("--server.port=0", "--config.files=file:" + conf);
    }

    private static void writeTemplates(String text) throws Exception {
        // One template, id 7 in category portal, with the text followed by {name}, whose default
        // value is guest.
        Files.writeString(dir.resolve("templates.json"), "[{\"template_id\":7,\"category\":\"portal\",\"language\":\"ru\","
                + "\"text\":\"" + text + " {name}\",\"variables\":[{\"name\":\"name\",\"default_value\":\"guest\"}]}]");
    }

    private static int port(ConfigurableApplicationContext context) {
        // The port Spring Boot actually bound, since it was started with server.port=0.
        return Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
    }

    private static HttpResponse<String> post(ConfigurableApplicationContext context, String path, String body) throws Exception {
        // POSTs the body as JSON and returns the full response, so callers can check the status
        // code.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port(context) + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns only the body of a plain GET.
     */
    private static String get(ConfigurableApplicationContext context, String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port(context) + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void dropDatabase() throws Exception {
        // Connects without a database so the drop works whether or not ngw exists.
        try (Connection connection = DriverManager.getConnection(ROOT_URL, "root", "")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS ngw");
        }
    }
}
