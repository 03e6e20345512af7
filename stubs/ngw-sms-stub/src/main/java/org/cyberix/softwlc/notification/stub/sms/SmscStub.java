/*
 * Plays the SMSC end of an SMPP 3.4 link on the loopback address for a single gateway login, and
 * keeps the last accepted bind in session for outgoing deliver_sm. Unlike a real SMSC it sends
 * nothing on to handsets. Each accepted submit_sm is only recorded and printed, with concatenated
 * parts joined first. Every receipt it returns is made up here rather than reported by a network.
 */
package org.cyberix.softwlc.notification.stub.sms;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliveryReceipt;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GSMSpecificFeature;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.InterfaceVersion;
import org.jsmpp.bean.MessageMode;
import org.jsmpp.bean.MessageType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitMultiResult;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.DeliveryReceiptState;
import org.jsmpp.util.MessageId;

/**
 * Stand-in for the SMSC that the notification gateway binds to over SMPP 3.4 (smpp.conf): jsmpp's
 * server side on 127.0.0.1. It accepts binds with its system id and password, gives every
 * submit_sm a new message id, joins SAR-concatenated parts into one SMS, and, where a receipt is
 * requested, sends a DELIVRD delivery receipt per part after {@code receiptDelayMillis}.
 * {@link #deliver} sends a mobile-originated SMS to the bound gateway. Arguments:
 * [port [systemId password]], defaults 2775, ngw, secret (0 takes a free port); it prints
 * "SMPP &lt;port&gt;", then each line "&lt;from&gt; &lt;text&gt;" on stdin is delivered as an
 * incoming SMS.
 */
public final class SmscStub implements ServerMessageReceiverListener, Closeable {
    private final ServerSocket socket;
    private final SMPPServerSessionListener listener;
    private final String systemId;
    private final String password;
    private final long receiptDelayMillis;
    private final List<Sms> received = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> parts = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "smsc-stub");
        thread.setDaemon(true);
        return thread;
    });
    private volatile SMPPServerSession session;

    public SmscStub(int port, String systemId, String password, long receiptDelayMillis) throws IOException {
        this.systemId = systemId;
        this.password = password;
        this.receiptDelayMillis = receiptDelayMillis;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener = new SMPPServerSessionListener(port, new ServerConnectionFactory() {
            public ServerConnection listen(int p) {
                return new ServerSocketConnection(socket);
            }

            public ServerConnection listen(int p, int timeout) {
                return listen(p);
            }

            public ServerConnection listen(int p, int timeout, int backlog) {
                return listen(p);
            }
        });
        listener.setMessageReceiverListener(this);
        Thread acceptor = new Thread(this::acceptLoop, "smsc-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public List<Sms> received() {
        return received;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                SMPPServerSession accepted = listener.accept();
                BindRequest bind = accepted.waitForBind(5000);
                if (systemId.equals(bind.getSystemId()) && password.equals(bind.getPassword())) {
                    bind.accept("smsc-stub", InterfaceVersion.IF_34);
                    session = accepted;
                } else {
                    bind.reject(SMPPConstant.STAT_ESME_RINVPASWD);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("SMSC stub: " + e);
                }
            }
        }
    }

    @Override
    public MessageId onAcceptSubmitSm(SubmitSm submit, SMPPServerSession source) throws ProcessRequestException {
        String phone = submit.getDestAddress();
        if (phone == null || !phone.matches("\\+?\\d{5,15}")) {
            throw new ProcessRequestException("Invalid destination " + phone, SMPPConstant.STAT_ESME_RINVDSTADR);
        }
        // SMPP 3.4 reads data_coding 0 in the SMSC's default alphabet, but this stub decodes every
        // coding other than UCS2 as UTF-8.
        byte[] data = submit.getShortMessage();
        // Bits 2-3 of data_coding name the alphabet; UCS2 is big-endian UTF-16, the rest 8-bit text.
        String text = (submit.getDataCoding() & 0x0C) == 0x08
                ? new String(data, StandardCharsets.UTF_16BE) : new String(data, StandardCharsets.UTF_8);
        OptionalParameter.Short ref = (OptionalParameter.Short) submit.getOptionalParameter(OptionalParameter.Tag.SAR_MSG_REF_NUM);
        if (ref == null) {
            accept(phone, text);
        } else {
            int total = ((OptionalParameter.Byte) submit.getOptionalParameter(OptionalParameter.Tag.SAR_TOTAL_SEGMENTS)).getValue();
            int seq = ((OptionalParameter.Byte) submit.getOptionalParameter(OptionalParameter.Tag.SAR_SEGMENT_SEQNUM)).getValue();
            String key = phone + "/" + ref.getValue();
            String[] joined = parts.computeIfAbsent(key, k -> new String[total]);
            joined[seq - 1] = text;
            if (Arrays.stream(joined).allMatch(Objects::nonNull)) {
                parts.remove(key);
                accept(phone, String.join("", joined));
            }
        }
        String id = Long.toString(ids.incrementAndGet());
        // In SMPP 3.4, registered_delivery 2 asks for a receipt only on failure, yet this stub
        // schedules one for it too. Every receipt it sends reports DELIVRD with error 000 after
        // the fixed delay, whatever the destination.
        if ((submit.getRegisteredDelivery() & 0x03) != 0) {
            Date submitted = new Date();
            timer.schedule(() -> sendReceipt(source, submit, id, submitted, text), receiptDelayMillis, TimeUnit.MILLISECONDS);
        }
        try {
            return new MessageId(id);
        } catch (Exception e) {
            throw new ProcessRequestException(e.getMessage(), SMPPConstant.STAT_ESME_RSYSERR);
        }
    }

    private void accept(String phone, String text) {
        received.add(new Sms("smpp", phone, text));
        System.out.println("SMS smpp " + phone + " " + text);
    }

    private void sendReceipt(SMPPServerSession source, SubmitSm submit, String id, Date submitted, String text) {
        DeliveryReceipt receipt = new DeliveryReceipt(id, 1, 1, submitted, new Date(), DeliveryReceiptState.DELIVRD,
                "000", text.substring(0, Math.min(20, text.length())));
        try {
            // A receipt comes from the recipient: its source is the submit's destination.
            source.deliverShortMessage("", TypeOfNumber.valueOf(submit.getDestAddrTon()),
                    NumberingPlanIndicator.valueOf(submit.getDestAddrNpi()), submit.getDestAddress(),
                    TypeOfNumber.valueOf(submit.getSourceAddrTon()), NumberingPlanIndicator.valueOf(submit.getSourceAddrNpi()),
                    submit.getSourceAddr(), new ESMClass(MessageMode.DEFAULT, MessageType.SMSC_DEL_RECEIPT, GSMSpecificFeature.DEFAULT),
                    (byte) 0, (byte) 0, new RegisteredDelivery(0), new GeneralDataCoding(Alphabet.ALPHA_8_BIT),
                    receipt.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("SMSC stub: receipt " + id + " not delivered: " + e);
        }
    }

    /**
     * Sends a mobile-originated SMS in UCS2 from {@code from} to {@code to} over the bound session.
     */
    public void deliver(String from, String to, String text) throws Exception {
        SMPPServerSession bound = Objects.requireNonNull(session, "No gateway is bound");
        bound.deliverShortMessage("", TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, from,
                TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, to, new ESMClass(), (byte) 0, (byte) 0,
                new RegisteredDelivery(0), new GeneralDataCoding(Alphabet.ALPHA_UCS2), text.getBytes(StandardCharsets.UTF_16BE));
    }

    public boolean isBound() {
        SMPPServerSession bound = session;
        return bound != null && bound.getSessionState().isBound();
    }

    @Override
    public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) throws ProcessRequestException {
        // SMPP 3.4 defines submit_multi, query_sm, replace_sm, cancel_sm and data_sm, but this
        // stub refuses each of them with status ESME_RINVCMDID.
        throw new ProcessRequestException("submit_multi is not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    @Override
    public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) throws ProcessRequestException {
        throw new ProcessRequestException("query_sm is not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    @Override
    public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) throws ProcessRequestException {
        throw new ProcessRequestException("replace_sm is not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    @Override
    public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) throws ProcessRequestException {
        throw new ProcessRequestException("cancel_sm is not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    @Override
    public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
        throw new ProcessRequestException("data_sm is not supported", SMPPConstant.STAT_ESME_RINVCMDID);
    }

    @Override
    public void close() throws IOException {
        SMPPServerSession bound = session;
        if (bound != null) {
            bound.unbindAndClose();
        }
        listener.close();
        socket.close();
        timer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2775;
        SmscStub smsc = new SmscStub(port, args.length > 2 ? args[1] : "ngw", args.length > 2 ? args[2] : "secret", 1000);
        System.out.println("SMPP " + smsc.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] fields = line.trim().split(" ", 2);
            if (fields.length == 2) {
                smsc.deliver(fields[0], "", fields[1]);
            }
        }
        Thread.currentThread().join();
    }
}
