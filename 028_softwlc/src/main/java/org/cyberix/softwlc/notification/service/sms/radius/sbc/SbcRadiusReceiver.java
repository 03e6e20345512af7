/*
 * Listens for RADIUS accounting requests on a UDP port and reports the caller's phone number for
 * each call start or stop. start binds the socket and runs receiveLoop on a new thread. Each
 * packet is parsed, checked against the shared secret and passed to processRequest, which hands
 * the extracted number to the callback on that thread. The packet is then answered with an
 * Accounting-Response signed with the same secret. stop clears the active flag, closes the socket
 * to unblock the loop, and waits for the thread to end.
 */
package org.cyberix.softwlc.notification.service.sms.radius.sbc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.dictionary.Attr_MessageAuthenticator;
import net.jradius.exception.RadiusException;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.util.MessageAuthenticator;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SbcRadiusReceiver {

  static {
    // Loads the attribute dictionary once per class load, before any packet is parsed, so
    // attribute types such as Calling-Station-Id can be resolved.
    AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
  }

  private static final Logger log = LoggerFactory.getLogger(SbcRadiusReceiver.class);

  /**
   * 4096 bytes is the largest packet RADIUS allows.
   */
  private static final int MAX_PACKET_SIZE = 4096;
  /**
   * Tried in order with full-string matching. "<sip:+79001234567;user=phone@sbc>" yields
   * "+79001234567", a bare "79001234567" yields itself, and anything else yields null.
   */
  private static final List<Pattern> PHONE_PATTERNS = Arrays.asList(
      Pattern.compile("(?:\"?.*?\"?\\s?)?<sip:(\\+?\\d+)(?:;.+?)?@.+?>.*"),
      Pattern.compile("(\\d+)")
  );

  private final String secret;
  private final int port;
  private final Consumer<String> callback;

  /**
   * Written by start and stop on the caller's thread and read by the loop thread, hence volatile.
   */
  private volatile boolean active;
  private Thread thread;
  private DatagramSocket socket;


  public SbcRadiusReceiver(int port, String secret, Consumer<String> callback) {
    this.port = port;
    this.secret = secret;
    this.callback = callback;
  }

  public void start() throws SocketException {
    if (active) {
      throw new IllegalStateException("Already started");
    }

    // The socket is bound before active is set, so a bind failure leaves the receiver stopped and
    // start can be called again.
    socket = new DatagramSocket(port);
    thread = new Thread(this::receiveLoop, getClass().getSimpleName());

    // Set before the thread starts; otherwise the loop could see false and exit at once.
    this.active = true;
    thread.start();
  }

  public void stop() throws InterruptedException {
    if (active) {
      // Cleared first so that the exception raised by closing the socket under a blocked receive
      // is not logged as an error.
      active = false;
      socket.close();
      socket = null;
      thread.interrupt();
      thread.join();
      thread = null;
    }
  }

  private void receiveLoop() {
    DatagramPacket reqPacket = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
    DatagramPacket replyPacket = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
    // Wraps the reply packet's own array, so packing writes straight into the bytes that are sent.
    ByteBuffer replyBuffer = ByteBuffer.wrap(replyPacket.getData());

    while (active) {
      // Get packet from socket (fill packet with data from network)
      try {
        socket.receive(reqPacket);
      } catch (IOException ex) {
        // After stop, the closed socket throws here and the loop returns silently; while active,
        // any receive failure also ends the loop.
        if (active) {
          log.error("Failed to receive packet", ex);
        }
        return;
      }

      // Parse packet
      AccountingRequest request;
      try {
        RadiusPacket radiusPacket = PacketFactory.parse(reqPacket, false);
        // Packets other than accounting requests, and malformed ones below, get no reply.
        if (!(radiusPacket instanceof AccountingRequest)) {
          log.warn("Received {}; ignoring", radiusPacket.getClass().getSimpleName());
          continue;
        }
        request = (AccountingRequest) radiusPacket;
      } catch (RadiusException ex) {
        log.warn("Received malformed packet from {}: {}",
            reqPacket.getAddress().getHostAddress(), ex.getMessage());
        continue;
      }

      // Verify request authenticator against the shared secret
      if (!isAuthenticated(request)) {
        log.warn("Received packet with invalid authenticator from {}; ignoring",
            reqPacket.getAddress().getHostAddress());
        continue;
      }

      // Process packet
      processRequest(request);

      // Generate response packet
      AccountingResponse reply = new AccountingResponse();
      // Copying the identifier lets the sender match the reply to its request.
      reply.setIdentifier(request.getIdentifier());

      // Generate response authenticator
      try {
        // A Message-Authenticator is added to the reply only when the request carried one.
        if (request.getAttributeValue(Attr_MessageAuthenticator.TYPE) != null) {
          MessageAuthenticator.generateResponseMessageAuthenticator(request, reply, secret);
        }
        // Computed from the request authenticator and the secret; if this fails, the request goes
        // unanswered.
        reply.generateAuthenticator(request.getAuthenticator(), secret);
      } catch (Exception ex) {
        log.error("Failed to generate response authenticator", ex);
        continue;
      }

      // Pack response packet into buffer
      try {
        RadiusFormat.getInstance().packPacket(reply, secret, replyBuffer, true);
      } catch (IOException ex) {
        log.error("Unexpected error", ex);
        continue;
      }

      // Send response packet
      replyPacket.setLength(replyBuffer.position());
      // The reply goes to the address and port the request came from, and its length is the
      // position that packing left in the buffer.
      replyPacket.setSocketAddress(reqPacket.getSocketAddress());
      replyBuffer.clear();
      try {
        socket.send(replyPacket);
      } catch (IOException ex) {
        log.error("Failed to send response to {}", replyPacket.getAddress());
      }
    }
  }

  /**
   * Any exception during verification counts as not authenticated.
   */
  private boolean isAuthenticated(AccountingRequest request) {
    try {
      return request.verifyAuthenticator(secret);
    } catch (Exception ex) {
      log.warn("Failed to verify request authenticator: {}", ex.getMessage());
      return false;
    }
  }

  private void processRequest(AccountingRequest request) {
    // A missing Acct-Status-Type becomes 0. Only Start and Stop go on, so Interim-Update and other
    // types are ignored.
    long acctStatusType = ObjectUtils.defaultIfNull(
        (Long) request.getAttributeValue(Attr_AcctStatusType.TYPE), 0L);
    if ((acctStatusType != Attr_AcctStatusType.Start.longValue())
        && (acctStatusType != Attr_AcctStatusType.Stop.longValue())) {
      return;
    }

    String callingStationId = (String) request.getAttributeValue(Attr_CallingStationId.TYPE);
    if (callingStationId == null) {
      log.warn("Received packet without Calling-Station-Id (ID: {})", request.getIdentifier());
      return;
    }

    // null when neither pattern matches the whole value.
    String phone = extractPhoneNumber(callingStationId);
    if (phone != null) {
      log.debug("Got a call from {}", phone);
      callback.accept(phone);
    } else {
      log.warn("Could not extract phone from Calling-Station-Id. Request: \"{}\"", request.getAttributes());
    }
  }

  @Nullable
  public static String extractPhoneNumber(String callingStationId) {
    for (Pattern pattern : PHONE_PATTERNS) {
      Matcher phoneMatcher = pattern.matcher(callingStationId);
      if (phoneMatcher.matches()) {
        return phoneMatcher.group(1);
      }
    }
    return null;
  }

  /**
   * Reports the port actually bound, which differs from the configured one when that was 0; throws
   * if the receiver is not started.
   */
  public int getPort() {
    if (!active) {
      throw new IllegalStateException("not started");
    }
    return socket.getLocalPort();
  }

}
