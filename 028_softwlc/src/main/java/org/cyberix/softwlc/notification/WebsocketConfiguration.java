package org.cyberix.softwlc.notification;

import org.cyberix.softwlc.notification.service.NgwWebsocketHandler;
import org.cyberix.softwlc.notification.util.Protocol;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Serves the JSON API at ws://host:port/notif_gw. The handshake agrees on the subprotocol that
 * NgwClient asks for: "cyberix-ngw-api." plus the Specification-Version of the ngw-api jar.
 */
@Configuration
@EnableWebSocket
public class WebsocketConfiguration implements WebSocketConfigurer {

    public static final String PATH = "/notif_gw";

    /**
     * The largest text frame accepted, as in NgwClient; an attachment block is about 340 KiB.
     */
    private static final int MAX_TEXT_MESSAGE_SIZE = 1024 * 1024;

    private final NgwWebsocketHandler handler;

    public WebsocketConfiguration(NgwWebsocketHandler handler) {
        this.handler = handler;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        DefaultHandshakeHandler handshakeHandler = new DefaultHandshakeHandler();
        handshakeHandler.setSupportedProtocols(
                new Protocol("cyberix-ngw-api", Protocol.class.getPackage().getSpecificationVersion()).toString());
        registry.addHandler(handler, PATH).setHandshakeHandler(handshakeHandler);
    }

    @Bean
    public ServletServerContainerFactoryBean createWebSocketContainer() {
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        container.setMaxTextMessageBufferSize(MAX_TEXT_MESSAGE_SIZE);
        return container;
    }
}
