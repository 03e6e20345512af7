// Stand-in for the asynchronous UDP RADIUS client the PCRF proxies and sends CoA through.
package io.vertx.ext.radius.client.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import net.jradius.dictionary.Attr_MessageAuthenticator;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.util.MessageAuthenticator;
import net.jradius.util.RadiusUtils;

/**
 * Sends a request to host (accounting requests to acctPort, all others to authPort) over one UDP
 * socket and waits timeoutSec for the answer with the same identifier, resending it up to retries
 * more times; the answer's authenticator is checked with the secret. The User-Password of an
 * Access-Request, given in the clear, goes hidden for the secret (RFC 2865 section 5.2), and a
 * Message-Authenticator is signed with it.
 */
public class RadiusClientAsync {

    private final Vertx vertx;
    private final String host;
    private final String secret;
    private final int authPort;
    private final int acctPort;
    private final DatagramSocket socket;
    private Handler<RadiusPacket> pending;

    public RadiusClientAsync(Vertx vertx, String host, String secret, int authPort, int acctPort) {
        this.vertx = vertx;
        this.host = host;
        this.secret = secret;
        this.authPort = authPort;
        this.acctPort = acctPort;
        this.socket = vertx.createDatagramSocket();
        socket.handler(p -> {
            try {
                RadiusPacket answer = PacketFactory.parseUDP(ByteBuffer.wrap(p.data().getBytes()), false);
                Handler<RadiusPacket> h = pending;
                if (h != null) h.handle(answer);
            } catch (Exception ignored) {
                // not a RADIUS packet: dropped
            }
        });
    }

    public void sendReceive(RadiusRequest request, int retries, int timeoutSec, Handler<AsyncResult<RadiusResponse>> handler) {
        final byte[] data;
        final byte[] authenticator;
        try {
            RadiusAttribute password = request instanceof AccessRequest ? request.findAttribute(Attr_UserPassword.TYPE) : null;
            if (password != null) {
                password.setValue(RadiusUtils.encodePapPassword(password.getValue().getBytes(),
                        request.getAuthenticator(null, 0, 0, secret), secret));
            }
            if (request.findAttribute(Attr_MessageAuthenticator.TYPE) != null) {
                MessageAuthenticator.generateRequestMessageAuthenticator(request, secret);
            }
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            RadiusFormat.getInstance().packPacket(request, secret, buffer, true);
            data = new byte[buffer.position()];
            System.arraycopy(buffer.array(), 0, data, 0, data.length);
            authenticator = request.getAuthenticator();
        } catch (Exception e) {
            handler.handle(Future.failedFuture(e));
            return;
        }
        int port = request instanceof AccountingRequest ? acctPort : authPort;
        int[] left = {retries};
        long[] timer = {0};
        boolean[] done = {false};
        Runnable[] send = new Runnable[1];
        pending = answer -> {
            if (done[0] || answer.getIdentifier() != request.getIdentifier() || !(answer instanceof RadiusResponse)) return;
            done[0] = true;
            vertx.cancelTimer(timer[0]);
            RadiusResponse response = (RadiusResponse) answer;
            if (!response.verifyAuthenticator(authenticator, secret)) {
                handler.handle(Future.failedFuture("Invalid authenticator of the answer from " + host));
            } else {
                handler.handle(Future.succeededFuture(response));
            }
        };
        send[0] = () -> {
            socket.send(Buffer.buffer(data), port, host, ar -> {
                if (ar.failed() && !done[0]) {
                    done[0] = true;
                    vertx.cancelTimer(timer[0]);
                    handler.handle(Future.failedFuture(ar.cause()));
                }
            });
            timer[0] = vertx.setTimer(Math.max(1, timeoutSec) * 1000L, t -> {
                if (done[0]) return;
                if (left[0]-- > 0) {
                    send[0].run();
                } else {
                    done[0] = true;
                    handler.handle(Future.failedFuture(new TimeoutException("No answer from " + host + ":" + port)));
                }
            });
        };
        send[0].run();
    }

    public void close(Handler<AsyncResult<Void>> handler) {
        socket.close(handler);
    }
}
