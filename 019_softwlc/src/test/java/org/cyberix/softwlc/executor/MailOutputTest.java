/*
 * Runs the executor's AP status report with EMAIL outputs and checks that it reaches an SMTP
 * server through a real notification gateway. The static setup starts the mail server and the
 * gateway before the Spring context is built, then registers the gateway's port as
 * services.ngw.port for the executor. The first test checks that each address gets a mail whose
 * attachment equals the downloaded report. The second test lowers the attachment limit for one run
 * and checks that the job fails while a size notice is still mailed. Both tests share one mail
 * server, so each one counts or purges the mails it expects.
 */
package org.cyberix.softwlc.executor;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.cyberix.softwlc.JobsExecutorService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The EMAIL output: the report goes through the notification gateway (createFile, writeFile,
 * sendEmailAttach) to an SMTP server.
 */
@SpringBootTest(classes = JobsExecutorService.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.data.mongodb.uri=mongodb://127.0.0.1:1/jobs")
class MailOutputTest {
    /**
     * The gateway gets a database of its own, named after the executor's test database so that
     * stop can drop both.
     */
    private static final String NGW_DB = TestDb.NAME + "_ngw";

    /**
     * These fields are static because servers runs in a static context before any test instance
     * exists, and stop needs them after the last test.
     */
    private static GreenMail smtp;
    private static AutoCloseable ngw;
    private static int ngwPort;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ConfigurableEnvironment environment;

    /**
     * Spring runs this once, before it builds the context, so the database, the SMTP server and
     * the gateway are all up when the executor starts. The database comes first so that its seeded
     * rows exist before any job runs.
     */
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        TestDb.create(registry);
        // Seeds two access points in domain toor, one available and one not, so the report has
        // rows to attach.
        TestDb.exec(TestDb.URL, "INSERT INTO CYBERIX_OBJ_GEO (pid, type, domain, mac, ip, available, status) VALUES "
                + "(1, 'WEP', 'toor', 'ap-01', '10.0.0.1', 1, 0), (2, 'WOP', 'toor', 'ap-02', '10.0.0.2', 0, 2)");
        // Port 0 lets GreenMail pick a free port, which is read back later through
        // getSmtp().getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // This user must match the login and password that Gateway.start writes into email.conf,
        // or the gateway cannot authenticate.
        smtp.setUser("ngw@localhost", "secret");
        // Binds port 0 only to learn a free port, then releases it at once so the gateway can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            ngwPort = socket.getLocalPort();
        }
        ngw = Gateway.start(ngwPort, smtp.getSmtp().getPort(), NGW_DB);
        registry.add("services.ngw.port", () -> ngwPort);
    }

    @AfterAll
    static void stop() throws Exception {
        // The gateway is closed first because it uses both the SMTP server and its own database;
        // the executor's database is dropped last.
        ngw.close();
        smtp.stop();
        // TestDb does not create the gateway's database, so it is dropped here through the
        // server-level URL.
        TestDb.exec("jdbc:mysql://127.0.0.1:3306/", "DROP DATABASE IF EXISTS " + NGW_DB);
        TestDb.drop();
    }

    @Test
    void reportIsMailedToEveryAddressWithItsAttachmentIntact() throws Exception {
        // The two EMAIL values go into one output parameter, so a single run must mail both
        // addresses.
        List<Map<String, Object>> output = List.of(Map.of("type", "EMAIL", "value", "a@example.org"),
                Map.of("type", "EMAIL", "value", "b@example.org"));
        rest.postForEntity("/executor", Map.of("jobName", "AP_STATUS_REPORT", "schedulerId", "mail", "executionTime", 1,
                "parameters", List.of(ReportJobsTest.param("domain", "String", "toor"), Map.of("name", "output", "values", output))),
                Void.class);
        // count=1 and offset=0 fetch the single newest event of this scheduler.
        Map<String, Object> event = (Map<String, Object>) rest.getForObject("/executor/jobs?schedulerId=mail&count=1&offset=0", List.class).get(0);
        assertThat(event.get("status")).isEqualTo("COMPLETED");
        // The same attachment file name is used both to download the stored report and to match
        // the mail's attachment.
        String filename = (String) ((Map<?, ?>) event.get("result")).get("attachment_filename");
        byte[] report = rest.exchange("/executor/download?filename=" + filename, HttpMethod.GET, null, byte[].class).getBody();

        MimeMessage[] mails = smtp.getReceivedMessages();
        // Checks only the first recipient of each mail, so each address must arrive in a separate
        // mail.
        assertThat(mails).extracting(m -> m.getAllRecipients()[0].toString()).containsExactlyInAnyOrder("a@example.org", "b@example.org");
        for (MimeMessage mail : mails) {
            assertThat(mail.getSubject()).isEqualTo("Отчет о состоянии сети");
            // Body part 0 holds the text and body part 1 the attachment, whose bytes must equal
            // the downloaded report.
            Multipart parts = (Multipart) mail.getContent();
            assertThat(parts.getBodyPart(1).getFileName()).isEqualTo(filename);
            assertThat(IOUtils.toByteArray(parts.getBodyPart(1).getInputStream())).isEqualTo(report);
        }
    }

    @Test
    void anOversizedReportSendsTheSizeNoticeAndFails() throws Exception {
        // The mail server is shared with the other test and test order is not fixed, so earlier
        // mails are counted and the notice is expected at index mailed.
        int mailed = smtp.getReceivedMessages().length;
        // addFirst gives this property precedence over every other source; at 10 bytes, any real
        // report is over the limit. It is removed in finally so that later tests keep the normal
        // limit.
        environment.getPropertySources().addFirst(new MapPropertySource("small", Map.of("services.ngw.attachment.maxSize", "10")));
        try {
            rest.postForEntity("/executor", Map.of("jobName", "AP_STATUS_REPORT", "schedulerId", "mail-big", "executionTime", 1,
                    "parameters", List.of(ReportJobsTest.param("domain", "String", "toor"),
                            ReportJobsTest.param("output", "EMAIL", "c@example.org"))), Void.class);
        } finally {
            environment.getPropertySources().remove("small");
        }
        Map<?, ?> event = (Map<?, ?>) rest.getForObject("/executor/jobs?schedulerId=mail-big&count=1&offset=0", List.class).get(0);
        assertThat(event.get("status")).isEqualTo("FAILED");
        assertThat((String) event.get("failureReason")).contains("exceeds maximum attachment size");
        // Waits up to 10 seconds for exactly one more mail than before the run.
        assertThat(smtp.waitForIncomingEmail(10_000, mailed + 1)).isTrue();
        MimeMessage notice = smtp.getReceivedMessages()[mailed];
        assertThat(notice.getAllRecipients()[0].toString()).isEqualTo("c@example.org");
        assertThat((String) ((Multipart) notice.getContent()).getBodyPart(0).getContent()).contains("превышает допустимый");
        // Purging keeps the other test's exact recipient check correct if that test runs after
        // this one.
        smtp.purgeEmailFromAllMailboxes();
    }
}
