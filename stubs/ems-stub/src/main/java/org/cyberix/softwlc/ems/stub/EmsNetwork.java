package org.cyberix.softwlc.ems.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The part of the EMS northbound stand-in ({@link NbiActions}) that serves the network summary and
 * the MES/ESR statistics of the RADIUS NBI. It keeps the access points of domains (added with
 * {@link #addAccessPoint}) and the MES and ESR devices with their measured samples ({@link #addDevice},
 * {@link #addSample}). getAllWifiNetworkInfo sums up the access points of the asked domain and its
 * subdomains; getMesAndEsrStatistic gives each device of those domains with, per task, the mean of
 * its samples in each step (seconds) from the time from (epoch ms) up to the time to, each at the
 * start of its step in epoch seconds.
 */
public class EmsNetwork {
    private final List<AccessPoint> accessPoints = new CopyOnWriteArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();

    private record AccessPoint(String domain, String name, String type, boolean online, int clients, String ssid) {
    }

    private record Device(String domain, String name, String mac, String ip, List<Sample> samples) {
    }

    private record Sample(String task, long time, double value) {
    }

    /** An access point of a domain: its type, whether it is online, and its clients on its SSID. */
    public EmsNetwork addAccessPoint(String domain, String name, String type, boolean online, int clients, String ssid) {
        accessPoints.add(new AccessPoint(domain, name, type, online, clients, ssid));
        return this;
    }

    /** A MES or ESR device of a domain. */
    public synchronized EmsNetwork addDevice(String domain, String name, String mac, String ip) {
        devices.put(name, new Device(domain, name, mac, ip, new CopyOnWriteArrayList<>()));
        return this;
    }

    /** A value of a task (e.g. cpu) of the named device at a time (epoch ms). */
    public synchronized EmsNetwork addSample(String device, String task, long time, double value) {
        devices.get(device).samples().add(new Sample(task, time, value));
        return this;
    }

    /** Adds these actions to the server. */
    void addTo(EmsStubServer server) {
        server.addAction("getAllWifiNetworkInfo", NbiActions.ROOT, this::networkInfo);
        server.addAction("getMesAndEsrStatistic", NbiActions.ROOT, this::statistic);
    }

    private Map<String, Object> networkInfo(Map<String, List<String>> params) {
        String domain = EmsAction.param(params, "domain");
        List<AccessPoint> found = accessPoints.stream().filter(ap -> in(ap.domain(), domain)).collect(Collectors.toList());
        long online = found.stream().filter(AccessPoint::online).count();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("nodeCount", found.stream().map(AccessPoint::domain).distinct().count());
        reply.put("apCount", found.size());
        reply.put("totalUsers", found.stream().mapToInt(AccessPoint::clients).sum());
        Map<String, Object> byType = new LinkedHashMap<>();
        byType.put("onlineByApTypeItems", group(found, AccessPoint::type).entrySet().stream().map(type -> Map.of(
                "nameAp", type.getKey(), "online", type.getValue().stream().filter(AccessPoint::online).count(),
                "offline", type.getValue().stream().filter(ap -> !ap.online()).count())).collect(Collectors.toList()));
        byType.put("totalOnline", online);
        byType.put("totalOffline", found.size() - online);
        reply.put("onlineByApType", Map.of("onlineByApTypes", byType));
        reply.put("ssidItem", Map.of("ssidItems", group(found, ap -> ap.ssid() + "@" + ap.domain()).values().stream()
                .map(aps -> Map.of("name", aps.get(0).ssid(), "domainName", aps.get(0).domain(), "apCount", aps.size(),
                        "apVapUpCount", aps.stream().filter(AccessPoint::online).count(),
                        "usrCount", aps.stream().mapToInt(AccessPoint::clients).sum()))
                .collect(Collectors.toList())));
        reply.put("usersCountItem", Map.of("usersCountItems", found.stream().map(ap -> Map.of("name", ap.name(),
                "type", ap.type(), "domain", ap.domain(), "clientSize", ap.clients())).collect(Collectors.toList())));
        return reply;
    }

    private synchronized Map<String, Object> statistic(Map<String, List<String>> params) {
        String domain = EmsAction.param(params, "domain");
        long from = Long.parseLong(EmsAction.param(params, "from"));
        long to = Long.parseLong(EmsAction.param(params, "to"));
        long step = Long.parseLong(EmsAction.param(params, "step")) * 1000;
        List<Object> items = devices.values().stream().filter(device -> in(device.domain(), domain)).map(device -> {
            List<Sample> samples = device.samples().stream().filter(s -> s.time() >= from && s.time() < to)
                    .collect(Collectors.toList());
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", device.name());
            item.put("domain", device.domain());
            item.put("mac", device.mac());
            item.put("ipAddress", device.ip());
            // The stand-in knows no firmware: the EMS's version of a device whose version is unknown.
            item.put("fwVersion", "-1.0.0.0");
            item.put("rrdTaskArray", Map.of("rrdTasks", group(samples, Sample::task).entrySet().stream()
                    .map(task -> Map.of("taskName", task.getKey(), "taskRrdDataArray", Map.of("rrdUnits", task.getValue()
                            .stream().collect(Collectors.groupingBy(s -> from + (s.time() - from) / step * step, TreeMap::new,
                                    Collectors.averagingDouble(Sample::value)))
                            .entrySet().stream().map(unit -> Map.of("time", unit.getKey() / 1000, "value", unit.getValue()))
                            .collect(Collectors.toList()))))
                    .collect(Collectors.toList())));
            return item;
        }).collect(Collectors.toList());
        return Map.of("mesEsrDeviceItemsArray", Map.of("mesEsrDeviceItems", items));
    }

    private static <T> Map<String, List<T>> group(List<T> items, Function<T, String> key) {
        return items.stream().collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList()));
    }

    /** The domain is the asked one (a leading dot or not) or one of its subdomains. */
    private static boolean in(String domain, String asked) {
        return EmsAction.inDomain(domain, asked.startsWith(".") ? asked.substring(1) : asked);
    }
}
