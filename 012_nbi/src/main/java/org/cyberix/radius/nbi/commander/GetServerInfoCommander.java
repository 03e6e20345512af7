/*
 * Builds the GetServerInfo answer from the injected version string, the host name helper and the
 * JVM runtime bean. It needs no request parameters.
 */
package org.cyberix.radius.nbi.commander;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Calendar;

import org.cyberix.radius.nbi.commander.sys.GetHostNameCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeServerInfoResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The server (GetServerInfo): version of the service, host name, Java version, start time and
 * uptime in seconds.
 */
@Component
@Lazy
public class GetServerInfoCommander extends SimpleCommander<NbiCodeServerInfoResponse> {
    /**
     * The same "version" bean that GetVersionCommander uses, so both operations report the same
     * value.
     */
    @Autowired
    @Qualifier("version")
    private String version;

    @Override
    public NbiCodeServerInfoResponse handle(INbiRequest request) throws CyberixException {
        // The runtime bean gives the JVM's start time and uptime, so the values describe this
        // process rather than the host.
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        NbiCodeServerInfoResponse response = new NbiCodeServerInfoResponse();
        response.setVersion(version);
        response.setHostName(GetHostNameCommander.hostName());
        response.setJavaVersion(System.getProperty("java.version"));
        Calendar start = Calendar.getInstance();
        // The start time is in epoch milliseconds, and the Calendar takes the default time zone.
        start.setTimeInMillis(runtime.getStartTime());
        response.setStartTime(start);
        // The milliseconds are cut down to whole seconds, so 90500 ms is reported as 90.
        response.setUptime(runtime.getUptime() / 1000);
        return response;
    }
}
