/*
 * Keeps one shared SMPP session, bound as a transceiver to either a primary or a backup host,
 * using settings from the connection block of the "smpp.conf" gateway. A scheduled task calls
 * getConnection two seconds after each previous run ends, so a dropped session is rebuilt without
 * waiting for a caller. The session is rebuilt under a lock, and the bound state is checked again
 * once the lock is held, so concurrent callers start at most one bind at a time. Shutdown unbinds
 * the session.
 */
package org.cyberix.softwlc.notification.service.sms.smpp;

import com.typesafe.config.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.Constants;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Класс для подключения к SMPP серверу
 */

@Service
@ConditionalOnExpression("'${sms.outgoing.config}'.equals('smpp.conf')" +
        " || '${sms.incoming.config}'.equals('smpp.conf')" +
        "|| '${call.incoming.config}'.equals('smpp.conf')"
)
public class SmppService {

    private static final Logger log = LoggerFactory.getLogger(SmppService.class);
    private static final String GATEWAY_CONFIG = "smpp.conf";
    /**
     * Only the low bit is used as an index into hosts, so each bind attempt alternates between the
     * two hosts. Overflow still works: Integer.MIN_VALUE & 1 is 0.
     */
    private final AtomicInteger hostNumber = new AtomicInteger();
    private final Lock lock = new ReentrantLock();
    private final SmppMessageReceiver receiver;
    private final int port;
    private final long connectionTimeout;
    private final String[] hosts;
    private final String login;
    private final String password;
    private final int enquireLinkInterval;
    private final int transactionInterval;
    private final TypeOfNumber esmeTypeOfNumber;
    private final NumberingPlanIndicator esmeNumberingPlanIndicator;
    /**
     * Volatile so that the unlocked fast-path check in getConnection sees a session published by
     * another thread.
     */
    private volatile SMPPSession smppSession;

    public SmppService(GatewayConfigurationHolder holder, SmppMessageReceiver receiver) {
        Gateway gateway = holder.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        Config connection = config.getConfig("connection");

        port = connection.getInt("port");
        if (connection.hasPath("timeout")) {
            // The timeout is optional; for example "10s" becomes 10000 ms.
            connectionTimeout = connection.getDuration("timeout").toMillis();
        } else {
            connectionTimeout = Constants.DEFAULT_SMPP_CONNECTION_TIMEOUT_MS;
        }

        login = connection.getString("login");
        password = connection.getString("password");
        enquireLinkInterval = (int) connection.getDuration("enquire_link_interval").toMillis();
        transactionInterval = (int) connection.getDuration("transaction_interval").toMillis();

        // Index 0 is the primary host and index 1 the backup; both keys are required.
        this.hosts = new String[]{connection.getString("host"), connection.getString("backup_host")};
        // valueOf throws if the string is not an exact enum constant name, which fails bean
        // construction.
        esmeTypeOfNumber = TypeOfNumber.valueOf(connection.getString("esme_number_type"));
        esmeNumberingPlanIndicator = NumberingPlanIndicator.valueOf(connection.getString("esme_numbering_plan_indicator"));

        this.receiver = receiver;
    }

    private static boolean isBound(SMPPSession smppSession) {
        return smppSession != null && smppSession.getSessionState().isBound();
    }

    @Scheduled(fixedDelay = 2000)
    public void schedule() {
        try {
            getConnection();
        } catch (Exception e) {
            // The exception is swallowed so the schedule keeps running; its cause is not logged.
            log.error("Error while establishing connection with smpp");
        }
    }

    public SMPPSession getConnection() throws Exception {

        if (isBound(smppSession)) {
            return smppSession;
        }

        lock.lock();
        try {

            // Checked again because another thread may have bound a session while this one waited
            // for the lock.
            if (isBound(smppSession)) {
                return smppSession;
            }

            // чередование основного и резервного хоста
            int nextHost = hostNumber.getAndIncrement() & 1;
            // For example, a counter value of 5 gives 5 & 1 = 1, which selects the backup host.
            String host = hosts[nextHost];
            String addressRange = ".*";

            SMPPSession session = new SMPPSession();
            try {
                // BIND_TRX lets one session both send and receive. The address range ".*" is
                // passed with an empty system type.
                String systemId = session.connectAndBind(host, port,
                        new BindParameter(BindType.BIND_TRX, login, password, "", esmeTypeOfNumber,
                                esmeNumberingPlanIndicator, addressRange), connectionTimeout);

                session.setEnquireLinkTimer(enquireLinkInterval);
                session.setTransactionTimer(transactionInterval);
                session.setMessageReceiverListener(receiver);
                // Published only after the timers and listener are set, so other threads never get
                // a half-configured session.
                smppSession = session;

                log.debug("Connected to: {}:{}, id: {}", host, port, systemId);

            } catch (Exception exception) {
                log.error("Can't establish smpp connection with " + host + ":" + port);
                // The field keeps its old unbound value, and the counter has already advanced, so
                // the next attempt targets the other host.
                throw exception;

            }

        } finally {
            lock.unlock();
        }

        return smppSession;
    }

    @PreDestroy
    public void destroy() {
        // A session that is not bound is left as it is.
        if (isBound(smppSession)) {
            smppSession.unbindAndClose();
        }
    }
}
