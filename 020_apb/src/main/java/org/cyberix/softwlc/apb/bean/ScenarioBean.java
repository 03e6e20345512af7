package org.cyberix.softwlc.apb.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описывает набор правил, по которым функционирует АПБ
 *
 */
@AllArgsConstructor
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
public class ScenarioBean implements Serializable, Cloneable {

    /** id сценария по умолчанию */
    public static final int DEFAULT_SCENARIO_ID = 1;

    /** id сценария */
    private int id;
    /** Внешняя ссылка, по которой перенаправляется пользователь с этого сценария */
    private String externalUrl;
    /** Стартовать сессию при входе в этот сценарий */
    private boolean startSession;
    /** Доступные (белые) ip, к которым возможно обратиться с этого сценария */
    private String permittedIp;
    /** Таймаут отключения пользователя при отсутствии активности */
    private int awayTimeout;
    /** Таймаут завершения сессии */
    private int sessionTimeout;
    /** Лимит времени сессии пользователя */
    private int timeLimit;
    /** Лимит трафика сессии пользователя */
    private long trafficLimit;
    /** Максимальная скорость входящего трафика сессии пользователя */
    private int bandwidthMaxDown;
    /** Максимальная скорость исходящего трафика сессии пользователя */
    private int bandwidthMaxUp;
    /** Политика маршрутизации исходящего трафика сессии пользователя */
    private String policyUp;
    /** Политика маршрутизации входящего трафика сессии пользователя */
    private String policyDown;

    @Override
    public String toString() {
        // Field order here differs from declaration order; log parsers depending on this format
        // must be updated together with it.
        return "[id: " + id + ", external-url: " + externalUrl + ", start-session: " + startSession + ", permitted-ip: " + permittedIp +
            ", away-timeout: " + awayTimeout + ", session-timeout: " + sessionTimeout + ", time-limit: " + timeLimit +
            ", traffic-limit: " + trafficLimit + ", bandwidth-max-down: " + bandwidthMaxDown + ", bandwidth-max-up: " +
            bandwidthMaxUp + ", policy-up: " + policyUp + ", policy-down: " + policyDown + "]";
    }

    /**
     * Copies every field through the builder; all fields are primitives or strings, so the copy
     * shares no mutable state with the original.
     */
    @Override
    public ScenarioBean clone() {
        return toBuilder().build();
    }
}
