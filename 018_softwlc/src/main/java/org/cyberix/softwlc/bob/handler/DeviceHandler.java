package org.cyberix.softwlc.bob.handler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldMapper;
import org.cyberix.softwlc.bob.model.ServiceResponse;
import org.cyberix.softwlc.bob.model.ZabbixResponseData;
import org.cyberix.softwlc.bob.model.memory.MemoryDeviceRepository;
import org.cyberix.softwlc.bob.scheduler.MonitoringScheduler;
import org.cyberix.softwlc.utils.VersionInfo;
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
import reactor.core.scheduler.Schedulers;

/**
 * Класс для обработки всех web-controllers
 *
 * Создание объекта с помощью аннотации "бин"
 * со статическим полем логгера
 */
@Component
public class DeviceHandler {
    private static final Logger logger = LogManager.getLogger(DeviceHandler.class);

    @Value("${service.profile.id}")
    private int profileId;

    @Value("${service.profile.fields}")
    private String[] serviceProfileFields;

    private final VersionInfo expandedVersion;

    private final MonitoringScheduler monitoringScheduler;
    private final MemoryDeviceRepository memoryDeviceRepository;
    private final ResponseFieldMapper responseFieldMapper;

    /**
     * Конструктор класса
     */
    @Autowired
    public DeviceHandler(VersionInfo expandedVersion, MonitoringScheduler monitoringScheduler,
                         MemoryDeviceRepository memoryDeviceRepository, ResponseFieldMapper responseFieldMapper) {
        this.expandedVersion = expandedVersion;
        this.monitoringScheduler = monitoringScheduler;
        this.memoryDeviceRepository = memoryDeviceRepository;
        this.responseFieldMapper = responseFieldMapper;
    }

    /**
     * Функция для получения список всех устройств
     *
     * @param request входной HTTP запрос
     * @return ответ на HTTP запрос
     *
     * @see #convertToMapFromCustomParameters(MultiValueMap)
     * @see #responseFieldMapper
     */
    @Nonnull
    public Mono<ServerResponse> findAllDiscovery(final ServerRequest request) {
        MultiValueMap<String, String> queryParams = request.queryParams();
        // A set, so repeated "include" parameters collapse to one extra field each.
        Set<String> additionalFields = new HashSet<>();
        List<String> includeFields = queryParams.get("include");
        if (includeFields != null) {
            additionalFields.addAll(includeFields);
        }

        Map<String, Object> queryMap = convertToMapFromCustomParameters(queryParams);

        Map<String, Object> queryMapForDevice = new HashMap<>();
        // Devices of the latest completed scheduler update, or rewritten since, are listed, so a
        // request made mid-refresh still sees every device of the previous snapshot.
        queryMapForDevice.put("d.updated", this.monitoringScheduler.getLastUpdated());

        Mono<ZabbixResponseData<Map<String, Object>>> all =
                this.memoryDeviceRepository.findAllMemoryDevices(queryMapForDevice).flatMap((device) -> {
                    // Profile values are joined only when a profile id is set and profile fields
                    // are configured; otherwise every device is returned as read.
                    if (this.profileId > 0 && this.serviceProfileFields.length != 0) {
                        Flux<Map<String, Object>> deviceWithProfileValues =
                                this.memoryDeviceRepository.findAllMemoryProfileValuesAndFillDevice(device, queryMap);
                        // With no profile filters, a device without profile values still appears;
                        // with filters, devices that yield no matching profile values are dropped.
                        if (queryMap.size() == 0) {
                            return deviceWithProfileValues.switchIfEmpty(Flux.just(device));
                        } else {
                            return deviceWithProfileValues;
                        }
                    } else {
                        return Flux.just(device);
                    }
                }).map((device) ->
                        this.responseFieldMapper.mapDiscoveryList(device, additionalFields)).collectList().flatMap((listDevice) ->
                        Mono.just(new ZabbixResponseData<>(listDevice)));

        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(all, ZabbixResponseData.class);
    }

    /**
     * Функция для преобразования параметров запроса, совпадающих с полями профиля сервиса,
     * в карту фильтров с префиксом "pv."
     *
     * @param queryParams параметры запроса
     * @return карта фильтров по значениям профиля
     *
     * @see #findAllDiscovery(ServerRequest)
     * @see #findDetailByMac(ServerRequest)
     */
    private Map<String, Object> convertToMapFromCustomParameters(MultiValueMap<String, String> queryParams) {
        // Only parameters named exactly like a configured profile field become filters; all other
        // query parameters are ignored here.
        Map<String, Object> result = new HashMap<>();
        List<String> serviceProfileFieldsList = Arrays.asList(serviceProfileFields);
        for (Map.Entry<String, List<String>> queryParam: queryParams.entrySet()) {
            List<String> queryParamValues = queryParam.getValue();
            String key = queryParam.getKey();
            if (serviceProfileFieldsList.contains(key) && !CollectionUtils.isEmpty(queryParamValues)) {
                // Only the first value of a repeated parameter is used, e.g. "?vsp=1&vsp=2"
                // filters by "1".
                String value = queryParamValues.get(0);
                if (StringUtils.isNotBlank(value)) {
                    // The value is decoded again after the framework's own query decoding, so
                    // "%2520" ends up as a space.
                    try {
                        value = UriUtils.decode(value, StandardCharsets.UTF_8.toString());
                    } catch (IllegalArgumentException e) {
                        // A value holding a literal percent sign is kept as received.
                    }
                    // Surrounding single and double quotes are stripped, so "'abc'" and "\"abc\""
                    // both filter by abc.
                    value = StringUtils.strip(value, "\"'");

                    // The "pv." prefix marks the key as a profile-value filter for the repository
                    // query.
                    result.put("pv." + key, value);
                }
            }
        }
        return result;
    }

    /**
     * Функция для получения информации об устройстве
     *
     * @param request поиск устройства по MAC-адресу
     * @return полная информациях об устройстве
     *
     * @see #convertToMapFromCustomParameters(MultiValueMap)
     */
    @Nonnull
    public Mono<ServerResponse> findDetailByMac(final ServerRequest request) {
        Map<String, Object> queryMap = convertToMapFromCustomParameters(request.queryParams());

        Mono<Map<String, Object>> detailDevice =
                this.memoryDeviceRepository.findMemoryDevicesByMacInDevices(request.pathVariable("mac"),
                        this.monitoringScheduler.getLastUpdated()).flatMap((device) -> {

                            if (this.profileId > 0 && this.serviceProfileFields.length != 0) {
                                Mono<Map<String, Object>> deviceWithProfileValues =
                                        this.memoryDeviceRepository.findMemoryProfileValuesAndFillDevice(device, queryMap);
                                // Without filters a device lacking profile values is still
                                // returned; with filters a non-matching device gives an empty
                                // body.
                                if (queryMap.size() == 0) {
                                    return deviceWithProfileValues.switchIfEmpty(Mono.just(device));
                                } else {
                                    return deviceWithProfileValues;
                                }
                            } else {
                                return Mono.just(device);
                            }

                        }).map(this.responseFieldMapper::mapDetailInfo);
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(detailDevice, Map.class);
    }

    /**
     * Функция для получения информации о статусе от устройства
     *
     * @param request данные запроса в HTTP-формате
     * @return ответ на HTTP запрос с информацией о статусе устройства
     */
    @Nonnull
    public Mono<ServerResponse> findStatusByMac(final ServerRequest request) {
        Mono<Map<String, Object>> detailDevice =
                this.memoryDeviceRepository.findMemoryDevicesByMacInDevices(request.pathVariable("mac"),
                        this.monitoringScheduler.getLastUpdated()).map(this.responseFieldMapper::mapStatusInfo);
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(detailDevice, Map.class);
    }

    /**
     * Функция для получения информации об устройстве
     *
     * @param request данные запроса в HTTP-формате
     * @return информация об устройстве о ходе работы
     */
    @Nonnull
    public Mono<ServerResponse> findPerformanceByMac(final ServerRequest request) {
        Mono<Map<String, Object>> detailDevice =
                this.memoryDeviceRepository.findMemoryDevicesByMacInDevices(request.pathVariable("mac"),
                        this.monitoringScheduler.getLastUpdated()).map(this.responseFieldMapper::mapPerformanceInfo);
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(detailDevice, Map.class);
    }

    /**
     * Функция для получения всех полей, по которым можно фильтровать
     *
     * @param request данные запроса в HTTP-формате
     * @return список всех полей, которые можно отфильтровать
     */
    @Nonnull
    public Mono<ServerResponse> getAllFilterFields(final ServerRequest request) {
        // Returns exactly the configured profile fields, the same list that
        // convertToMapFromCustomParameters accepts as filters.
        Mono<List<String>> filterFields = Mono.just(Arrays.asList(serviceProfileFields));
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(filterFields, List.class);
    }

    /**
     * Обработчик запроса иконки
     *
     * @param request данные запроса в HTTP-формате
     * @return пустой успешный ответ
     */
    @Nonnull
    public Mono<ServerResponse> getIco(final ServerRequest request) {
        return ServerResponse.ok().build();
    }

    /**
     * Функция для принудительного чтения устройств из БД
     *
     * @param request данные запроса в HTTP-формате
     * @return ответ сервера "ok"
     */
    @Nonnull
    public Mono<ServerResponse> forceReadFromDatabase(final ServerRequest request) {
        // The refresh is triggered before replying, and the reply "ok" does not wait for the read
        // to finish. It starts off the event loop, since it blocks while it recreates the tables.
        Schedulers.boundedElastic().schedule(this.monitoringScheduler::schedule);
        Mono<ServiceResponse> serviceResponse = Mono.just(new ServiceResponse("ok"));
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(serviceResponse, ServiceResponse.class);
    }

    /**
     * Функция для получения версии даного продукта
     *
     * @param request данные запроса в HTTP-формате
     * @return текущая версия продукта
     */
    @Nonnull
    public Mono<ServerResponse> getVersion(final ServerRequest request) {
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(Mono.just(expandedVersion), VersionInfo.class);
    }

    /**
     * Устаревший метод перезагрузки конфигурации, только пишет предупреждение в лог
     *
     * @param request данные запроса в HTTP-формате
     * @return ответ сервера "ok"
     */
    @Nonnull
    public Mono<ServerResponse> reloadConfig(final ServerRequest request) {
        logger.warn("deprecated api called - reloadConfig");
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .body(Mono.just(new ServiceResponse("ok")), ServiceResponse.class);
    }

}
