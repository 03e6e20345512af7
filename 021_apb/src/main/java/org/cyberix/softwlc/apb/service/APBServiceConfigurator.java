/*
 * Hands every connection the one shared endpoint instance. During the handshake it turns the first
 * X-Forwarded-For and X-Forwarded-Port header values into a socket address. It stores that address
 * under the remote-address user property, which ServiceSession and the endpoint's close handler
 * later read.
 */
package org.cyberix.softwlc.apb.service;

import java.net.InetSocketAddress;
import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for WebSocket endpoint configuration.
 */
public class APBServiceConfigurator extends ServerEndpointConfig.Configurator {
  private final APBServiceEndpoint endpoint;

  public APBServiceConfigurator(int maxTextMessageBufferSize) {
    endpoint = new APBServiceEndpoint(maxTextMessageBufferSize);
  }

  /**
   * The same endpoint object is returned whatever endpointClass is, so all sessions share it and
   * per-connection state must live in the Session rather than in endpoint fields.
   */
  @Override
  public <T> T getEndpointInstance(Class<T> endpointClass) {
    //noinspection unchecked
    return (T) endpoint;
  }

  @Override
  public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
    final String clientIp = getHeader("X-Forwarded-For", request);
    final String clientPort = getHeader("X-Forwarded-Port", request);

    if (clientIp != null) {
      // A missing or non-numeric port header falls back to 0; for example "abc" or null gives port
      // 0.
      InetSocketAddress remote = new InetSocketAddress(clientIp, NumberUtils.toInt(clientPort, 0));
      sec.getUserProperties().put("javax.websocket.endpoint.remoteAddress", remote);
    }

    super.modifyHandshake(sec, request, response);
  }

  @Nullable
  private static String getHeader(String headerName, HandshakeRequest request) {
    List<String> values = request.getHeaders().get(headerName);

    // Only the first header value is used and it is trimmed; an absent, empty or whitespace-only
    // header yields null.
    return values != null && !values.isEmpty()
        ? StringUtils.trimToNull(values.get(0))
        : null;
  }
}
