/*
 * Keeps one shared instance of the server settings: the HTTP port, the metrics port, a request
 * timeout and a hashed salt. Main fills it once from the server section of the configuration and
 * then uses appendPort to pass both ports to Spring. Generator reads the salt from the same
 * instance.
 */
package org.cyberix.softwlc.ott.paul;

import com.typesafe.config.Config;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class ServerConfig {
    /**
     * These defaults apply only until setConfig replaces them.
     */
    private int port = 8098;
    private int metricsPort = 8097;
    private int requestTimeout = 30;
    private String salt = null;

    private static ServerConfig instance;

    /**
     * The instance is created lazily on first call, and later calls return that same object.
     */
    static ServerConfig getInstance() {
        if (instance == null)
            instance = new ServerConfig();

        return instance;
    }

    /**
     * Each key is required, because a missing key makes the Typesafe Config getters throw.
     */
    void setConfig(Config conf) throws NoSuchAlgorithmException {
        setPort(conf.getInt("port"));
        setMetricsPort(conf.getInt("metricsPort"));
        setRequestTimeout(conf.getInt("requestTimeout"));
        setSalt(conf.getString("salt"));
    }

    public int getPort() {
        return port;
    }

    private void setPort(int port) {
        this.port = port;
    }

    public int getMetricsPort() {
        return metricsPort;
    }

    private void setMetricsPort(int metricsPort) {
        this.metricsPort = metricsPort;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    private void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public String getSalt() {
        return salt;
    }

    /**
     * Stores the MD5 hex of the configured value rather than the value itself, so Generator hashes
     * the mac address, then md5(salt), then the hwtype.
     */
    private void setSalt(String salt) throws NoSuchAlgorithmException {
        this.salt = Generator.md5(salt);
    }

    /**
     * With args ["a"] and the default ports, this returns ["a", "--server.port=8098",
     * "--management.server.port=8097"].
     */
    String[] appendPort(String[] args) {
        ArrayList<String> argsList = new ArrayList<>(Arrays.asList(args));
        argsList.add("--server.port=" + port);
        argsList.add("--management.server.port=" + metricsPort);
        return argsList.toArray(new String[0]);
    }
}
