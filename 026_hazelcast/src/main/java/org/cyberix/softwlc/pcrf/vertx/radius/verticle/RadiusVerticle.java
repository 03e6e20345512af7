/*
 * Base class for the RADIUS verticles, holding the shared steps of answering a RADIUS request.
 * Subclasses build a reply with the accept and reject helpers. packResponse then signs it with
 * prepareResponse and packs it, and swaps in a reject when signing fails or an attribute
 * overflows. The packed bytes go out over UDP through sendPacket or sendBuffer, or back over the
 * event bus. It also forwards requests to the proxy address with delivery timeouts taken from
 * config, and checks the User-Name and Cyberix-AP-Domain attributes of incoming packets. start
 * only sets proxyDeliveryOptions, so a subclass whose start does not call super leaves it null.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.net.SocketAddress;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.util.MessageAuthenticator;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.ResponsePack;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;

public class RadiusVerticle extends AbstractVerticle {

  /**
   * Set in start; proxyPacket's two-argument form uses it, so it must be set before that form is
   * called.
   */
  protected DeliveryOptions proxyDeliveryOptions = null;

  /**
   * Packs the packet into a scratch buffer to check it fits. The attributes go first, after a
   * 20-byte header slot, and then the header is written with the attribute length. Returns false
   * on buffer overflow, an IO error or any attribute flagged as overflowing, and throws on a null
   * packet.
   */
  public static boolean validatePacketSize(final RadiusPacket packet, final String secret) {
    if (packet == null) {
      throw new IllegalArgumentException("Packet is null.");
    }

    // 4096 bytes is the largest packet RADIUS allows, so anything that overflows this buffer is
    // too big to send.
    ByteBuffer buffer = ByteBuffer.allocate(4096);
    try {
      buffer.clear();
      final int initialPosition = buffer.position();
      // Code (1) + identifier (1) + length (2) + authenticator (16) bytes.
      final int headerLength = 20;
      buffer.position(initialPosition + headerLength);
      RadiusFormat.getInstance().packAttributeList(packet.getAttributes(), buffer, true);
      // For example, 100 bytes of attributes leave the position at 120, giving totalLength 120 and
      // attributesLength 100.
      final int totalLength = buffer.position() - initialPosition;
      final int attributesLength = totalLength - headerLength;

      buffer.position(initialPosition);
      // The header is written at the start, given the packed attribute bytes and the secret, so
      // the authenticator and length can be computed from them.
      RadiusFormat.getInstance().packHeader(buffer, packet, buffer.array(),
          initialPosition + headerLength, attributesLength, secret);

      buffer.position(totalLength + initialPosition);

      return packet.getAttributes().getAttributeList().stream().noneMatch(RadiusAttribute::isOverflow);
    } catch (BufferOverflowException | IOException e) {
      return false;
    }
  }

  @Override
  public void start(final Promise<Void> startFuture) throws Exception {
    int aaaTimeoutSec = config().getInteger("aaa.timeout", 10);
    long aaaTimeout = TimeUnit.SECONDS.toMillis(aaaTimeoutSec);
    int aaaRetries = config().getInteger("aaa.attempts", 1);

    // Total time of all attempts plus a 30 second safety margin
    proxyDeliveryOptions = new DeliveryOptions(VertxRadiusC.RADIUS_DELIV)
        .setSendTimeout(aaaTimeout * aaaRetries + 30000);
  }

  /**
   * Chooses the reply type from the request code: Accounting-Request gets an AccountingResponse,
   * CoA-Request gets a CoA-NAK, and any other code gets an Access-Reject.
   */
  protected RadiusResponse createRejectPacket(final RadiusPacket pack) {
    final RadiusResponse response;
    switch (pack.getCode()) {
      // Accounting-Request
      case 4: {
        response = new AccountingResponse();
        break;
      }
      // CoA-Request
      case 43: {
        response = new CoANAK();
        break;
      }
      default: {
        response = new AccessReject();
        break;
      }
    }
    // The identifier is copied so the NAS can match the reply to its request.
    response.setIdentifier(pack.getIdentifier());
    return response;
  }

  /**
   * Uses the same code switch as createRejectPacket, but returns a CoA-ACK or Access-Accept
   * instead of a NAK or reject.
   */
  protected RadiusResponse createAcceptPacket(final RadiusPacket request) {
    final RadiusResponse response;
    switch (request.getCode()) {
      // Accounting-Request
      case 4: {
        response = new AccountingResponse();
        break;
      }
      // CoA-Request
      case 43: {
        response = new CoAACK();
        break;
      }
      default: {
        response = new AccessAccept();
        break;
      }
    }

    response.setIdentifier(request.getIdentifier());
    return response;
  }

  /**
   * Unlike createRejectPacket, ignores the request code and always builds an Access-Reject
   * carrying only the identifier.
   */
  protected RadiusResponse createRawRejectPacket(final RadiusPacket pack) {
    return new AccessReject(pack.getIdentifier(), null);
  }

  protected RadiusResponse createRawAcceptPacket(final RadiusPacket pack) {
    return new AccessAccept(pack.getIdentifier(), null);
  }

  protected RadiusPacket parseRadiusPacket(final Buffer buffer) throws Exception {
    // Parses a copy of the buffer's bytes.
    return PacketFactory.parseUDP(ByteBuffer.wrap(buffer.getBytes()), false);
  }

  /**
   * Used for logging: returns the parsed packet as text, or the exception message if the datagram
   * does not parse.
   */
  protected String printRadius(final DatagramPacket event) {
    try {
      return Objects.toString(PacketFactory.parse(new java.net.DatagramPacket(event.data().getBytes(),
          event.data().length()), false));
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  protected void proxyPacket(final RadiusPacket request,
                             final Handler<AsyncResult<Message<RadiusResponse>>> handler) {
    proxyPacket(request, "proxy.verticle", proxyDeliveryOptions, handler);
  }

  /**
   * Sends an event-bus request; the handler gets the reply message or the failure, including a
   * timeout set by options.
   */
  protected void proxyPacket(final RadiusPacket request, final String address,
                             final DeliveryOptions options,
                             final Handler<AsyncResult<Message<RadiusResponse>>> handler) {
    vertx.eventBus().request(address, request, options, handler);
  }

  /**
   * Message-Authenticator (attribute 80) is computed only when the request had one, and before the
   * Response Authenticator, which covers the whole packet. Any exception is logged and returns
   * false, which makes packResponse send a reject instead.
   */
  protected boolean prepareResponse(final RadiusPacket request,
                                    final RadiusResponse response,
                                    final String nasSecret,
                                    final Logger logger) {
    boolean valid = true;
    try {
      // Message-Authenticator attribute
      if (request.getAttributeValue(80L) != null) {
        MessageAuthenticator.generateResponseMessageAuthenticator(request, response, nasSecret);
      }

      response.generateAuthenticator(request.getAuthenticator(), nasSecret);
    } catch (Exception e) {
      logger.error("Error while preparing response: {}", e, e.getMessage());
      valid = false;
    }
    return valid;
  }

  /**
   * The handler, when given, is attached before any work starts so it sees the outcome. The future
   * completes with the code that was actually sent, which is the reject code when packResponse
   * swapped the reply.
   */
  protected Future<Integer> sendPacket(final RadiusPacket request,
                                       final RadiusResponse response,
                                       final SocketAddress destination,
                                       final DatagramSocket socket,
                                       final String secret,
                                       final Logger logger,
                                       Handler<AsyncResult<Integer>> handler) {
    return Future.future(promise -> {
      if (handler != null) {
        promise.future().onComplete(handler);
      }

      try {
        final var pack = packResponse(request, response, secret, destination.host(), logger);
        final var res = pack.getBuffer();
        socket.send(res, destination.port(), destination.host(),
            a -> {
              if (a.succeeded()) {
                promise.complete(pack.getCode());
              } else {
                promise.fail(a.cause());
                logger.error("Error while send response to {}", a.cause(), destination);
              }
            });
      } catch (Exception e) {
        final PcrfErrorCode err = PcrfErrorCode.sendRadiusError;
        // The message is built from the error code with the destination as its argument.
        final var errs = err.getMsg(null, destination);
        logger.error(errs, e);
        promise.fail(e);
      }
    });
  }

  protected Future<Integer> sendPacket(final RadiusPacket request,
                                       final RadiusResponse response,
                                       final SocketAddress destination,
                                       final DatagramSocket socket,
                                       final String secret,
                                       final Logger logger) {
    return sendPacket(request, response, destination, socket, secret, logger, null);
  }

  /**
   * Returns the code and bytes that will go on the wire. If signing failed or any attribute
   * overflowed while packing, the buffer is cleared and a reject from createRejectPacket is signed
   * and packed instead, and its code is returned. The buffer holds bytes 0 up to the packed
   * position.
   */
  protected ResponsePack packResponse(final RadiusPacket request,
                                      final RadiusResponse response,
                                      final String secret,
                                      final String destination, final Logger logger) throws IOException {

    final var rbuffer = ByteBuffer.allocate(4096);
    rbuffer.clear();

    boolean valid = prepareResponse(request, response, secret, logger);

    var code = response.getCode();
    RadiusFormat.getInstance().packPacket(response, secret, rbuffer, true);
    // &= keeps a failure already reported by prepareResponse.
    valid &= response.getAttributes().getAttributeList().stream().noneMatch(RadiusAttribute::isOverflow);

    if (!valid) {
      final var reject = createRejectPacket(request);
      // The reject's own signing result is not checked; it is packed whatever it returns.
      prepareResponse(request, reject, secret, logger);
      code = reject.getCode();
      rbuffer.clear();
      RadiusFormat.getInstance().packPacket(reject, secret, rbuffer, true);
    }

    if (!valid) {
      logger.debug("Invalid RADIUS packet! Maybe its too big PDU. Reject to '{}'", destination);
    }

    return new ResponsePack(code, Buffer.buffer().appendBytes(rbuffer.array(), 0, rbuffer.position()));
  }

  /**
   * Sends an already packed buffer and reports the result only through handler, which must not be
   * null.
   */
  protected void sendBuffer(final Buffer res, final SocketAddress destination,
                                DatagramSocket socket,
                                final Logger logger,
                                Handler<AsyncResult<Void>> handler) {
    try {
      socket.send(res, destination.port(), destination.host(),
          a -> {
            if (a.succeeded()) {
              handler.handle(Future.succeededFuture());
            } else {
              handler.handle(Future.failedFuture(a.cause()));
              logger.error("Error while send response to {}", a.cause(), destination);
            }
          });
    } catch (Exception e) {
      final PcrfErrorCode err = PcrfErrorCode.sendRadiusError;
      final var errs = err.getMsg(null, destination);
      logger.error(errs, e);
      handler.handle(Future.failedFuture(e));
    }
  }

  /**
   * A User-Name with a null or empty value passes; any other value must fully match
   * PcrfConst.USER_NAME_PATTERN.
   */
  protected boolean checkUserName(final RadiusPacket packet) throws UnknownAttributeException {
    final RadiusAttribute attr = packet.getAttributes().get("User-Name");
    if (attr != null) {
      final String val = attr.getValue() != null ? attr.getValue().toString() : null;
      return val == null || val.isEmpty() || PcrfConst.USER_NAME_PATTERN.matcher(val).matches();
    } else {
      // Only accounting requests are accepted without User-Name
      return packet instanceof AccountingRequest;
    }
  }

  /**
   * A longer value must end in "." + root, and a value no longer than root must end with it, which
   * means it must equal root. For example, with root "lab", "ap.lab" and "lab" pass but "xlab"
   * fails. When the attribute is absent, only accounting requests pass.
   */
  protected boolean checkDomain(final RadiusPacket packet, final String root)
      throws UnknownAttributeException {
    final RadiusAttribute attr = packet.getAttributes().get("Cyberix-AP-Domain");
    if (attr != null) {
      final String value = attr.getValue() != null ? attr.getValue().toString() : null;
      if (value == null) {
        return false;
      } else {
        if (value.length() > root.length()) {
          return value.endsWith("." + root);
        } else {
          return value.endsWith(root);
        }
      }
    } else {
      return packet instanceof AccountingRequest;
    }
  }

  /**
   * Checks the User-Name before the domain; the first check that fails is logged with the sender
   * and stops the check with false.
   */
  protected boolean checkPacket(final RadiusPacket packet, final String root,
                                final DatagramPacket event,
                                final Logger logger)
      throws UnknownAttributeException {
    if (!checkUserName(packet)) {
      logger.debug("Unexpected characters in userName at packet from '{}':{}. Reject!",
          event.sender(), packet);
      return false;
    }

    if (!checkDomain(packet, root)) {
      logger.debug("Incorrect acctapdomain at packet from '{}':{}. Reject!",
          event.sender(), packet);
      return false;
    }

    return true;
  }
}
