/*
 * Serves the device HTTP endpoints by reading device records from an in-memory repository,
 * together with the scheduler's last update time, and passing each record through the configured
 * field mapper. Discovery and detail lookups merge profile values into a device when a positive
 * profile id and a non-empty field list are configured. In those lookups, query parameters named
 * in the field list become filters. Status and performance lookups read device rows alone. The
 * remaining endpoints report the configured filter fields or the version holder, trigger the
 * scheduler, or just answer.
 */
package org.cyberix.softwlc.bob.handler;

import static org.cyberix.softwlc.bob.constants.LiteralConstants.DEVICES_ALIAS;
import static org.cyberix.softwlc.bob.constants.LiteralConstants.JSON_MAC;
import static org.cyberix.softwlc.bob.constants.LiteralConstants.JSON_UPDATED;
import static org.cyberix.softwlc.bob.constants.LiteralConstants.PROFILE_VALUES_ALIAS;
import static org.cyberix.softwlc.bob.constants.LiteralConstants.STATUS_OK;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bob.bean.VersionHolder;
import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldMapper;
import org.cyberix.softwlc.bob.model.ServiceResponse;
import org.cyberix.softwlc.bob.model.ZabbixResponseData;
import org.cyberix.softwlc.bob.model.memory.MemoryDeviceRepository;
import org.cyberix.softwlc.bob.scheduler.MonitoringScheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class DeviceHandler {

    private static final Logger logger = LogManager.getLogger(DeviceHandler.class);

    /**
     * A value of zero or less turns off profile merging in the discovery and detail endpoints.
     */
    @Value("${service.profile.id}")
    private int profileId;
    /**
     * Names of the query parameters accepted as profile filters; an empty list also turns off
     * profile merging and filtering.
     */
    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    private final VersionHolder expandedVersion;
    private final MonitoringScheduler monitoringScheduler;
    private final MemoryDeviceRepository memoryDeviceRepository;
    private final ResponseFieldMapper responseFieldMapper;


    @Autowired
    public DeviceHandler(VersionHolder expandedVersion, MonitoringScheduler monitoringScheduler, MemoryDeviceRepository memoryDeviceRepository, ResponseFieldMapper responseFieldMapper) {
        this.expandedVersion = expandedVersion;
        this.monitoringScheduler = monitoringScheduler;
        this.memoryDeviceRepository = memoryDeviceRepository;
        this.responseFieldMapper = responseFieldMapper;
    }

    @Nonnull
    public Mono<ServerResponse> findAllDiscovery(ServerRequest request) {
        MultiValueMap<String, String> queryParams = request.queryParams();
        Map<String, Object> queryMap = convertToMapFromCustomParameters(queryParams);
        Map<String, Object> queryMapForDevice = new HashMap<>();
        // The key becomes "d.updated", which ties the scheduler's last update time to the devices
        // table alias.
        queryMapForDevice.put(DEVICES_ALIAS + JSON_UPDATED, monitoringScheduler.getLastUpdated());

        // Each device expands into zero or more maps with profile values filled in. The results
        // are mapped, gathered into one list and wrapped, so the client gets a single JSON object
        // even when no device matches.
        Mono<ZabbixResponseData<Map<String, Object>>> all = memoryDeviceRepository.findAllMemoryDevices(queryMapForDevice)
            .flatMap(device -> {
                if (profileId > 0 && (serviceProfileFields.length != 0)) {
                    Flux<Map<String, Object>> deviceWithProfileValues = memoryDeviceRepository.findAllMemoryProfileValuesAndFillDevice(device, queryMap);
                    // With no filters, a device for which the repository returns nothing is still
                    // kept unchanged. With filters, that same empty result drops the device from
                    // the list.
                    if (queryMap.size() == 0) {
                        return deviceWithProfileValues.switchIfEmpty(Flux.just(device));
                    }
                    return deviceWithProfileValues;
                } else {
                    return Flux.just(device);
                }
            })
            .map(responseFieldMapper::mapDiscoveryList)
            .collectList()
            .flatMap(listDevice -> Mono.just(new ZabbixResponseData<>(listDevice)));

        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(all, ZabbixResponseData.class);
    }

    /**
     * Keeps only query parameters whose name is in the configured field list and whose first value
     * is not blank; further values of a repeated parameter are ignored. For example, with field
     * region configured, the value %22North%22 decodes to "North" with its quotes, the strip
     * removes the quotes, and the map gets "pv.region" -> North.
     */
    private Map<String, Object> convertToMapFromCustomParameters(MultiValueMap<String, String> queryParams) {
        Map<String, Object> result = new HashMap<>();
        List<String> serviceProfileFieldsList = Arrays.asList(serviceProfileFields);
        for (Map.Entry<String, List<String>> queryParam : queryParams.entrySet()) {
            List<String> queryParamValues = queryParam.getValue();
            String key = queryParam.getKey();
            if (serviceProfileFieldsList.contains(key) && !CollectionUtils.isEmpty(queryParamValues)) {
                String value = queryParamValues.get(0);
                if (StringUtils.isNotBlank(value)) {
                    try {
                        value = UriUtils.decode(value, StandardCharsets.UTF_8.toString());
                    } catch (IllegalArgumentException e) {
                        // A value holding a literal percent sign is kept as received.
                    }
                    // Leading and trailing runs of double or single quotes are removed; quotes
                    // inside the value stay.
                    value = StringUtils.strip(value, "\"'");
                    result.put(PROFILE_VALUES_ALIAS + key, value);
                }
            }
        }
        return result;
    }

    @Nonnull
    public Mono<ServerResponse> findDetailByMac(ServerRequest request) {
        Map<String, Object> queryMap = convertToMapFromCustomParameters(request.queryParams());
        // Takes the MAC from the path and looks it up with the merged query. If nothing matches,
        // the body is empty. When filters are given, a device the profile lookup returns nothing
        // for also gives an empty body.
        Mono<Map<String, Object>> detailDevice = memoryDeviceRepository.findMemoryDevicesByMacMerged(request.pathVariable(JSON_MAC), monitoringScheduler.getLastUpdated())
            .flatMap(device -> {
                if (profileId > 0 && (serviceProfileFields.length != 0)) {
                    Mono<Map<String, Object>> deviceWithProfileValues = memoryDeviceRepository.findMemoryProfileValuesAndFillDevice(device, queryMap);
                    if (queryMap.size() == 0) {
                        return deviceWithProfileValues.switchIfEmpty(Mono.just(device));
                    }
                    return deviceWithProfileValues;
                } else {
                    return Mono.just(device);
                }
            })
            .map(responseFieldMapper::mapDetailInfo);
        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(detailDevice, Map.class);
    }

    @Nonnull
    public Mono<ServerResponse> findStatusByMac(ServerRequest request) {
        // Uses the devices-only query, so no profile values or filters take part in the status
        // answer.
        Mono<Map<String, Object>> detailDevice = memoryDeviceRepository.findMemoryDevicesByMacInDevices(request.pathVariable(JSON_MAC), monitoringScheduler.getLastUpdated())
            .map(responseFieldMapper::mapStatusInfo);
        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(detailDevice, Map.class);
    }

    @Nonnull
    public Mono<ServerResponse> findPerformanceByMac(ServerRequest request) {
        // Same lookup as the status endpoint; only the mapper method differs.
        Mono<Map<String, Object>> detailDevice = memoryDeviceRepository.findMemoryDevicesByMacInDevices(request.pathVariable(JSON_MAC), monitoringScheduler.getLastUpdated())
            .map(responseFieldMapper::mapPerformanceInfo);
        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(detailDevice, Map.class);
    }

    @Nonnull
    public Mono<ServerResponse> getAllFilterFields(ServerRequest request) {
        // Returns the configured field names as they are; these are the only parameter names that
        // convertToMapFromCustomParameters accepts.
        Mono<List<String>> filterFields = Mono.just(Arrays.asList(serviceProfileFields));
        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(filterFields, List.class);
    }

    @Nonnull
    public Mono<ServerResponse> getIco(ServerRequest request) {
        // Answers 200 with no body and no content type.
        return ServerResponse.ok().build();
    }

    @Nonnull
    public Mono<ServerResponse> forceReadFromDatabase(ServerRequest request) {
        // schedule is called directly, before the reply is built; the answer is "ok" whenever that
        // call returns without throwing.
        monitoringScheduler.schedule();
        Mono<ServiceResponse> serviceResponse = Mono.just(new ServiceResponse(STATUS_OK));
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).body(serviceResponse, ServiceResponse.class);
    }

    @Nonnull
    public Mono<ServerResponse> getVersion(ServerRequest request) {
        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(Mono.just(expandedVersion), VersionHolder.class);
    }

    @Nonnull
    public Mono<ServerResponse> reloadConfig(ServerRequest request) {
        // Does nothing but log a warning and answer "ok"; no configuration is reread here.
        logger.warn("deprecated api called - reloadConfig");
        return ServerResponse
            .ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(Mono.just(new ServiceResponse(STATUS_OK)), ServiceResponse.class);
    }

}
