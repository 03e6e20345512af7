/*
 * Writes managed devices into the device table and reads them back as the view interfaces.
 * updateReactiveDevice upserts each device by pid, stamps every row with one timestamp and records
 * that timestamp in lastUpdated. Each read method then hides rows whose updated value is older, so
 * only devices touched by the most recent update pass are returned. Single-device reads use the
 * @Query on the view interface and are keyed by MAC.
 */
package org.cyberix.softwlc.bob.repository;

import io.reactivex.Flowable;

import java.util.Optional;

import org.davidmoten.rx.jdbc.Database;
import org.davidmoten.rx.jdbc.UpdateBuilder;
import org.cyberix.softwlc.bob.model.DetailDevice;
import org.cyberix.softwlc.bob.model.DiscoveryDevice;
import org.cyberix.softwlc.bob.model.ManagedDevice;
import org.cyberix.softwlc.bob.model.PerformanceDevice;
import org.cyberix.softwlc.bob.model.StatusDevice;
import org.cyberix.softwlc.bob.model.ZabbixResponseData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class H2DeviceRepository {
    private final Database db;

    /**
     * Starts at 0, so before any update every row passes the freshness filter. It is volatile so
     * that a write from one thread is seen by reads on other threads.
     */
    private volatile long lastUpdated = 0;

    @Autowired
    public H2DeviceRepository(@Qualifier("h2DatabaseConnector") Database db) {
        this.db = db;
    }

    /**
     * Sets lastUpdated at call time, before any SQL runs. The Flux and each inner Flowable are
     * lazy, so the caller must subscribe to both for any row to be written. For a new pid, the
     * insert's generated key flows into the update, so the row is written twice with the same
     * values. For an existing pid, only the update runs, once per row the select returns.
     */
    public Flux<Flowable<Long>> updateReactiveDevice(Flux<ManagedDevice> deviceCommonFlux, final long timestamp) {
        this.lastUpdated = timestamp;

        // insert the device if its pid is not yet stored, then update its row
        return deviceCommonFlux
                .map(managedDevice -> db.select("select pid from device where pid = ?")
                        .parameters(managedDevice.getPid())
                        .getAs(Long.class)
                        .switchIfEmpty(Flowable.just(managedDevice.getPid())
                                .flatMap(id -> fillParameters(db.update( "insert into device (name, mac, fwVersion, serialNumber, domain, available, uptime, wifiUsers, office, city, region, bank, vsp, ip, realDomain, fullAddress, updated, pid) values (:name, :mac, :fwVersion, :serialNumber, :domain, :available, :uptime, :wifiUsers, :office, :city, :region, :bank, :vsp, :ip, :realDomain, :fullAddress, :updated, :pid)"),
                                        managedDevice, timestamp).returnGeneratedKeys().getAs(Long.class)))
                        .flatMap(id -> fillParameters(db.update(
                                "update device set name = :name, mac = :mac, fwVersion = :fwVersion, serialNumber = :serialNumber, domain = :domain, available = :available, uptime = :uptime, wifiUsers = :wifiUsers, office = :office, city = :city, region = :region, bank = :bank, vsp = :vsp, ip = :ip, realDomain = :realDomain, fullAddress = :fullAddress, updated = :updated where pid = :pid"),
                                managedDevice, timestamp)
                                .returnGeneratedKeys().getAs(Long.class)));
    }

    /**
     * Binds the same 18 named parameters for both the insert and the update, so a new column must
     * be added to both SQL strings and here.
     */
    private UpdateBuilder fillParameters(UpdateBuilder updateBuilder, ManagedDevice managedDevice, long timestamp) {
        updateBuilder.parameter("name", managedDevice.getName());
        updateBuilder.parameter("mac", managedDevice.getMac());
        updateBuilder.parameter("fwVersion", managedDevice.getFwVersion());
        updateBuilder.parameter("serialNumber", managedDevice.getSerialNumber());
        updateBuilder.parameter("domain", managedDevice.getDomain());
        updateBuilder.parameter("available", managedDevice.getAvailable());
        updateBuilder.parameter("uptime", managedDevice.getUptime());
        updateBuilder.parameter("wifiUsers", managedDevice.getWifiUsers());
        updateBuilder.parameter("office", managedDevice.getOffice());
        updateBuilder.parameter("city", managedDevice.getCity());
        updateBuilder.parameter("region", managedDevice.getRegion());
        updateBuilder.parameter("bank", managedDevice.getBank());
        updateBuilder.parameter("vsp", managedDevice.getVsp());
        updateBuilder.parameter("ip", managedDevice.getIp());
        updateBuilder.parameter("realDomain", managedDevice.getRealDomain());
        updateBuilder.parameter("fullAddress", managedDevice.getFullAddress());
        updateBuilder.parameter("pid", managedDevice.getPid());
        updateBuilder.parameter("updated", timestamp);
        return updateBuilder;
    }

    /**
     * When a bank is given, only that bank's rows are read; otherwise every row is read. Stale
     * rows are then dropped and the rest are wrapped in one response, which holds an empty list
     * when nothing matches.
     */
    public Mono<ZabbixResponseData<DiscoveryDevice>> getDiscoveryDevices(Optional<String> bank) {
        return Flux.from(bank
                .map(bankVAriable -> db.select("select * from device where bank = :bank").parameter("bank", bankVAriable))
                .orElse(db.select("select * from device"))
                .autoMap(DiscoveryDevice.class))
                .filter(discoveryDevice -> discoveryDevice.getUpdated() >= lastUpdated)
                .collectList()
                .flatMap(listDevice -> Mono.just(new ZabbixResponseData<>(listDevice)));
    }

    /**
     * Emits the row for this MAC. It completes empty when there is no such row or the row predates
     * lastUpdated; Mono.from keeps only the first row.
     */
    public Mono<StatusDevice> getStatusDevice(String mac) {
        return Mono.from(db.select(StatusDevice.class).parameters(mac).get())
                .filter(statusDevice -> statusDevice.getUpdated() >= lastUpdated);
    }

    /**
     * Same lookup and freshness rule as getStatusDevice, mapped to the detail view.
     */
    public Mono<DetailDevice> getDetailDevice(String mac) {
        return Mono.from(db.select(DetailDevice.class).parameters(mac).get())
                .filter(detailDevice -> detailDevice.getUpdated() >= lastUpdated);
    }

    /**
     * Same lookup and freshness rule as getStatusDevice, mapped to the performance view.
     */
    public Mono<PerformanceDevice> getPerformanceDevice(String mac) {
        return Mono.from(db.select(PerformanceDevice.class).parameters(mac).get())
                .filter(performanceDevice -> performanceDevice.getUpdated() >= lastUpdated);
    }
}
