package org.cyberix.softwlc.bob.handler.mapper;

import java.util.Map;

/**
 * Интерфейс класса {@link ResponseFieldMapper} определяет
 * контракт для классов, реализующих алгоритм маппинга для полей из базы данных
 * в поля бизнес логики
 */
public interface ResponseFieldMapper {
    /**
     * Every implementation receives one database row keyed by upper-case column names and returns
     * a new map keyed by business field names; the input is only read.
     */
    Map<String, Object> mapDiscoveryList(Map<String, Object> objectCollection);

    Map<String, Object> mapDetailInfo(Map<String, Object> objectCollection);

    Map<String, Object> mapStatusInfo(Map<String, Object> objectCollection);

    Map<String, Object> mapPerformanceInfo(Map<String, Object> objectCollection);
}
