/*
 * Stand-in for the RTK-UGW charge API (the hotel PMS gateway), a third-party server that is not in
 * this repo. POST /charge reads a ChargeRequest and answers {"code": n}: 9 when a mandatory field is
 * missing, 1 for a hotel it does not serve, 2 for a room with no guest checked in, otherwise 0 and
 * the charge is posted. Start: UgwStub [port] [hotelId:room,room ...] (default port 8095, loopback
 * only; port 0 picks a free one).
 */
package org.cyberix.softwlc.ugw.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.cyberix.softwlc.ugw.client.entity.request.ChargeRequest;
import org.cyberix.softwlc.ugw.client.entity.response.ChargeResponse;

public final class UgwStub implements AutoCloseable {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Set<String>> rooms = new ConcurrentHashMap<>();
    private final List<ChargeRequest> charges = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private UgwStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/charge", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        UgwStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        for (int i = 1; i < args.length; i++) {
            String[] hotelRooms = args[i].split(":", 2);
            Stream.of(hotelRooms[1].split(",")).forEach(room -> stub.checkIn(hotelRooms[0], room));
        }
        System.out.println("UGW stub listening on 127.0.0.1:" + stub.getPort());
    }

    public static UgwStub start(int port) throws IOException {
        return new UgwStub(port);
    }

    /** The PMS side: a guest now occupies this room of this hotel. */
    public void checkIn(String hotelId, String roomNumber) {
        rooms.computeIfAbsent(hotelId, h -> ConcurrentHashMap.newKeySet()).add(roomNumber);
    }

    /** Charges posted so far, oldest first. */
    public List<ChargeRequest> getCharges() {
        return charges;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        try {
            code = charge(mapper.readValue(exchange.getRequestBody(), ChargeRequest.class));
        } catch (IOException e) {
            code = 9;
        }
        byte[] body = mapper.writeValueAsBytes(new ChargeResponse(code));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private int charge(ChargeRequest request) {
        if (Stream.of(request.getHotelId(), request.getRoomNumber(), request.getPosId(), request.getCheckNum(),
                request.getType(), request.getTotal()).anyMatch(value -> value == null)) {
            return 9;
        }
        Set<String> hotelRooms = rooms.get(request.getHotelId());
        if (hotelRooms == null) {
            return 1;
        }
        if (!hotelRooms.contains(request.getRoomNumber())) {
            return 2;
        }
        charges.add(request);
        return 0;
    }
}
