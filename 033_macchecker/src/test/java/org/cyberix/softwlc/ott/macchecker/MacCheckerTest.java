/*
 * Starts an EMS stub on a free loopback port with two APs, writes an application.conf into a temp
 * directory that points at it, launches Main with that directory and then calls /checkMac over
 * HTTP. The stub and base URL are static and shared by both tests.
 */
package org.cyberix.softwlc.ott.macchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.cyberix.softwlc.ems.stub.EmsStubServer;
import org.cyberix.softwlc.ems.stub.GetApDomain;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters: the second test stops the shared stub, so the lookups in the first must run
 * before it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MacCheckerTest {

    private static EmsStubServer ems;
    private static String base;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        ems = new EmsStubServer(0, "127.0.0.1").start();
        // One AP is stored with colons and one as bare hex, so the lookups below cover both stored
        // forms.
        ems.addAction("getApDomain", new GetApDomain().addAp("AA:BB:CC:00:11:22", "root.ott").addAp("aabbcc001133", "shop"));
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed before Main binds the same
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dir = Files.createTempDirectory("macchecker");
        Files.writeString(dir.resolve("application.conf"), "server.port = " + port
                + "\nems { host = \"127.0.0.1\", port = " + ems.getPort() + " }\ndomain.default = \"root.ott;default\"");
        Main.main(new String[] {"--config", dir.toString()});
        base = "http://127.0.0.1:" + port + "/checkMac?mac=";
    }

    private HttpResponse<String> get(String mac, String accept) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + mac)).header("Accept", accept).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode check(String mac, int status) throws Exception {
        HttpResponse<String> rsp = get(mac, "application/json");
        assertEquals(status, rsp.statusCode());
        return new ObjectMapper().readTree(rsp.body());
    }

    @Test
    @Order(1)
    void checkMacAnswersStatusAndDomain() throws Exception {
        // The hyphenated query is expected back as "aa:bb:cc:00:11:22", and root.ott, named in
        // domain.default, gives defaultDomain true while shop gives false.
        JsonNode root = check("aa-bb-cc-00-11-22", 200);
        assertEquals(0, root.get("code").asInt());
        assertEquals("aa:bb:cc:00:11:22", root.get("macAddress").asText());
        assertEquals("domain", root.get("status").asText());
        assertEquals("root.ott", root.get("domain").asText());
        assertEquals(true, root.get("defaultDomain").asBoolean());
        assertEquals(false, check("AABBCC001133", 200).get("defaultDomain").asBoolean());

        JsonNode unknown = check("AA:BB:CC:00:11:44", 200);
        assertEquals("No MAC detected", unknown.get("status").asText());
        assertEquals(null, unknown.get("domain"));

        // Only the Accept header differs from the passing call above, and it must give 400.
        assertEquals(400, get("AA:BB:CC:00:11:22", "*/*").statusCode());
    }

    @Test
    @Order(2)
    void emsErrorsReachTheCaller() throws Exception {
        // A malformed MAC still gets HTTP 200, with code 2 in the body.
        assertEquals(2, check("AA:BB", 200).get("code").asInt());
        ems.stop();
        // With the stub stopped, the same request that passed before must give 500 with code 120.
        JsonNode down = check("AA:BB:CC:00:11:22", 500);
        assertEquals(120, down.get("code").asInt());
    }
}
