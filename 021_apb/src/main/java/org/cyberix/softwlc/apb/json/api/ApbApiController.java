package org.cyberix.softwlc.apb.json.api;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.cluster.Member;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.cyberix.softwlc.apb.bean.MobilityDomainBeanList;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.json.api.beans.apData.ApListBean;
import org.cyberix.softwlc.apb.json.api.beans.staData.ApUsersBean;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * API Controller
 */
@RestController
public class ApbApiController {
    /**
     * Class logger
     */
    private static final Logger logger =
            LoggerFactory.getLogger(ApbApiController.class);
    /**
     * Application context
     */
    private final ApplicationContext context = ApplicationContext.getInstance();

    /**
     * Method to get the AP list
     * @param mobDomain - Mobility Domain name
     * @param radDomain - RADIUS Domain name
     * @param apMac - AP MAC address
     * @param apIp - AP IP address
     * @param ssidName - SSID name
     * @return AP list data
     *  <ul>
     *  <li>JSON file with data</li>
     *  </ul>
     */
    @GetMapping(value = "/ap-list", produces = "application/json;charset=UTF-8")
    public ApListBean ssids(
            @RequestParam(value = "mobility-domain", defaultValue = "") String mobDomain,
            @RequestParam(value = "radius-domain", defaultValue = "") String radDomain,
            @RequestParam(value = "ap-mac", defaultValue = "") String apMac,
            @RequestParam(value = "ap-ip", defaultValue = "") String apIp,
            @RequestParam(value = "ssid", defaultValue = "") String ssidName
    ) {
        return new ApListBean(mobDomain, radDomain, apIp, apMac, ssidName);
    }

    /**
     * Method to get Authenticated STA list
     * @param mobDomain - Mobility Domain name
     * @param radDomain - RADIUS Domain name
     * @param ssidName - SSID name
     * @param userName - user name
     * @param staMac - STA MAC address
     * @param scenario - current scenario
     * @return - Authenticated STA list data
     *  <ul>
     *  <li>JSON file with data</li>
     *  </ul>
     */
    @GetMapping(
            value = "/users",
            produces = "application/json;charset=UTF-8"
    )
    public ApUsersBean staData(
            @RequestParam(value = "mobility-domain", defaultValue = "") String mobDomain,
            @RequestParam(value = "radius-domain", defaultValue = "") String radDomain,
            @RequestParam(value = "ssid", defaultValue = "") String ssidName,
            @RequestParam(value = "user-name", defaultValue = "") String userName,
            @RequestParam(value = "sta-mac", defaultValue = "") String staMac,
            @RequestParam(value = "cur-scenario-id", defaultValue = "") Integer scenario
    ) {
        return new ApUsersBean(context.getCache(), mobDomain, radDomain, ssidName, staMac, userName, scenario);
    }

    /**
     * Method to get APB Base metrics
     * @return - APB Base metrics
     * <ul>
     *     <li>APB Base metrics for a Prometheus agent</li>
     * </ul>
     */
    @GetMapping(
            value = "/metrics",
            produces = "text/plain; version=0.0.4; charset=utf-8"
    )
    public String getMetrics() {
        return context.getMetrics().snapshot();
    }

    /**
     * Return the application web page
     *
     * @return - APB main page
     */
    @GetMapping(
            value = "/",
            produces = MediaType.TEXT_HTML_VALUE
    )
    public String getUrls() {
        StringBuilder content = new StringBuilder();
        content
                .append("<!DOCTYPE html>\n")
                .append("<html lang=\"en\"><head><title>APB</title></head>\n")
                .append("<body>\n");
        ApiAddresses[] pages = ApiAddresses.values();

        Arrays.sort(pages, Comparator.comparing(ApiAddresses::getUrl));
        for (ApiAddresses page : pages) {
            content.append("<a href=\"/apb/api").append(page.getUrl()).append("\">").append(page.getUrl()).append("</a>");
            content.append(": ").append(page.getDescription()).append("<br/>\n");
        }
        content.append( "</body></html>\n");
        return content.toString();
    }

    /**
     * Get Cluster state
     * @return Cluster state data if cluster activated
     */
    @GetMapping(value = "/cluster", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> getClusterState() {

        Map<String, Object> clusterInfo = new TreeMap<>();

        boolean isClusterEnabled = context.isClusterEnabled();
        if (isClusterEnabled){
            Cluster cluster = context.getCache().getCluster();
            clusterInfo.put("enabled", true);
            clusterInfo.put("state", cluster.getClusterState());
            clusterInfo.put("time" , new Timestamp(cluster.getClusterTime()).toLocalDateTime().toString());
            clusterInfo.put("version", cluster.getClusterVersion());
            clusterInfo.put("clusterSize", cluster.getMembers().size());
            Set<Map<String, Object>> membersInfo = new HashSet<>();
            for (Member member : cluster.getMembers()) {
                Map<String, Object> memberInfo = new HashMap<>();
                memberInfo.put("UUID", member.getUuid());
                memberInfo.put("local", member.localMember());
                memberInfo.put("inetAddress", member.getAddress().getHost());
                memberInfo.put("port", member.getAddress().getPort());
                membersInfo.add(memberInfo);
            }
            clusterInfo.put("members", membersInfo);
        } else {
            clusterInfo.put("enabled", false);
        }

        return clusterInfo;
    }

    /**
     * Endpoint to tell the service to reload its permitted hosts
     *
     * The endpoint returns an HTTP 202 Accepted response
     */
    @GetMapping("/hosts/reload")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void reloadHosts() {
        context.getCache().reloadPermittedHosts();
    }

    /**
     * Endpoint to close all AP sessions connected to this node.
     *
     * @return JSON object with the top level key "status", which is either "success" or "failed".
     * On failure it also contains "failed" with an array of remote addresses of the sessions
     * that could not be closed and "reason" with a description.
     */
    @GetMapping(value = "/sessions/close", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> closeLocalSessions() {
        // Filled from a parallel stream, so it must be thread-safe
        List<String> failedSessions = Collections.synchronizedList(new ArrayList<>());
        context.getSessions().values().parallelStream().forEach(session -> {
            try {
                if (session.isOpen()) {
                    session.close();
                }
            } catch (IOException e) {
                String hostString = session.getRemoteAddress().getHostString();
                logger.error("Failed to close session %s".formatted(hostString), e);
                failedSessions.add(hostString);
            }
        });
        Map<String, Object> resultBody = new HashMap<>();
        if (!failedSessions.isEmpty()) {
            resultBody.put("status", "failed");
            resultBody.put("failed", failedSessions);
            resultBody.put("reason", "Failed to close some sessions. Please close manually or try again");
        } else {
            resultBody.put("status", "success");
        }
        return resultBody;
    }

    /**
     * GET white list of hosts if present in cache
     * @return hosts in cache
     */
    @GetMapping(value = "/hosts", produces = MediaType.APPLICATION_JSON_VALUE)
    public Set<Map.Entry<MobilityDomainBeanList, Set<String>>> getPermittedHosts() {
        CacheFacade cache = context.getCache();
        return cache.getPermittedHosts();
    }

}
