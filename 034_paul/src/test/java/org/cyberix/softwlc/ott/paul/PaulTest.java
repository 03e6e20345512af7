package org.cyberix.softwlc.ott.paul;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PaulTest {

    @Test
    void answersPasswordForMacAndType() throws Exception {
        int port = freePort();
        Path dir = Files.createTempDirectory("paul");
        Files.writeString(dir.resolve("application.conf"),
                "server { port = " + port + ", metricsPort = " + freePort() + ", salt = \"pepper\" }");
        Main.main(new String[] {"--config-dir", dir.toString()});

        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + port + "/ott/passgen/getpass?";
        HttpResponse<String> ok = client.send(HttpRequest.newBuilder(URI.create(base + "mac=AA-BB-CC-00-11-22&hwtype=WEP-2ac")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ok.statusCode());
        assertEquals("{\"password\":\"" + Generator.md5("aabbcc001122" + Generator.md5("pepper") + "WEP-2ac") + "\"}", ok.body());

        HttpResponse<String> bad = client.send(HttpRequest.newBuilder(URI.create(base + "mac=AA-BB&hwtype=WEP-2ac")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, bad.statusCode());
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
