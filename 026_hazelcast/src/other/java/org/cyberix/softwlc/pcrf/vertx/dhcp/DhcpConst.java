package org.cyberix.softwlc.pcrf.vertx.dhcp;

/**
 * Константы для запуска PCRF DHCP сервиса
 */
public interface DhcpConst {
}
