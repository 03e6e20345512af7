/*
 * Tracks which remote RMI peers of a clustered Ehcache setup can be reached, using the cache it is
 * given as the probe. The constructor finds the local peer URL first and then the cluster mode,
 * because mode detection treats a missing local URL as OFF. It then registers listeners and,
 * unless clustering is off, runs collectPeers every five seconds on a single thread. Each poll
 * updates the shared peers map under the map's own lock, and getPeers copies that map into a Peers
 * snapshot under the same lock.
 */
package org.cyberix.softwlc.apb.cache;

import java.rmi.RemoteException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.sf.ehcache.Cache;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.MulticastRMICacheManagerPeerProvider;
import net.sf.ehcache.event.NotificationScope;

import org.cyberix.softwlc.apb.cache.listeners.EhcacheClusterEventListener;
import org.cyberix.softwlc.apb.cache.listeners.EhcacheEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для мониторинга состояния узлов кластера.
 * Доступность удаленных узлов определяется регулярным опросом провайдера пиров кэша.
 */
public class EhcacheClusterMonitor {
    private final static Logger logger = LoggerFactory.getLogger(EhcacheClusterMonitor.class);
    private static final Duration MONITOR_INTERVAL = Duration.ofSeconds(5);

    /**
     * Keyed by peer URL. Entries are added the first time a peer is seen and are never removed, so
     * a peer that disappears stays listed as unavailable along with the time it was last seen. The
     * poller thread writes it and getPeers callers read it, so all access synchronizes on this
     * map.
     */
    private final Map<String, PeerState> peers = new HashMap<>();
    private final net.sf.ehcache.Cache monitorCache;
    private final ClusterMode clusterMode;
    private final String self;

    /**
     * Stays null when the cluster mode is OFF, which is why shutdown checks it.
     */
    private ScheduledExecutorService monitor;

    EhcacheClusterMonitor(net.sf.ehcache.Cache monitorCache) {
        this.monitorCache = monitorCache;
        // Must run before detectClusterMode, which reads self.
        this.self = detectSelf();
        this.clusterMode = detectClusterMode();

        // Listeners and the poll thread exist as soon as the object is built; the first poll runs
        // one interval later.
        start();
    }

    private void start() {
        initLocalListeners();
        if (clusterMode != ClusterMode.OFF) {
            initRemoteListeners();
            initPool();
        }
    }

    private void initLocalListeners() {
        monitorCache.getCacheEventNotificationService().registerListener(new EhcacheEventListener(), NotificationScope.LOCAL);
    }

    private void initRemoteListeners() {
        monitorCache.getCacheEventNotificationService().registerListener(new EhcacheClusterEventListener(), NotificationScope.REMOTE);
    }

    private void initPool() {
        monitor = new ScheduledThreadPoolExecutor(1);
        // With a fixed delay, the next poll starts five seconds after the previous one ends, so a
        // slow RMI listing never overlaps itself. If an exception escapes collectPeers, the
        // executor runs no further polls.
        monitor.scheduleWithFixedDelay(this::collectPeers, MONITOR_INTERVAL.toMillis(), MONITOR_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
    }

    public ClusterMode getClusterMode() {
        return clusterMode;
    }

    /**
     * Returns null when clustering is OFF, so callers must handle that case.
     */
    public Peers getPeers() {
        if (clusterMode != ClusterMode.OFF) {
            final Peers peers;
            synchronized (this.peers) {
                // Both views are built inside the lock, so available and unavailable always come
                // from the same poll.
                peers = new Peers(self, getAvailablePeers(), getUnavailablePeers());
            }
            return peers;
        }
        return null;
    }

    /**
     * A peer whose URL lookup throws is logged and left out, so that round counts it as
     * unavailable if it was known before.
     */
    private void collectPeers() {
        List<String> peers = new ArrayList<>();
        CacheManagerPeerProvider peerProvider = monitorCache.getCacheManager().getCacheManagerPeerProvider("RMI");
        List<CachePeer> cachePeers = peerProvider.listRemoteCachePeers(monitorCache);
        cachePeers.forEach(peer -> {
            try {
                peers.add(peer.getUrl());
            } catch (RemoteException e) {
                logger.warn("Failed to get remote peer URL", e);
            }
        });
        setPeers(peers);
    }

    /**
     * Example: the map holds A and B and the poll returns B and C. Then unavailable is [A], B is
     * stamped available now, C is added as available, and A is marked unavailable while keeping
     * its last timestamp.
     */
    private void setPeers(List<String> availablePeers) {
        synchronized (peers) {
            List<String> unavailablePeers = new ArrayList<>(peers.keySet());
            unavailablePeers.removeAll(availablePeers);
            // For an unseen URL, merge inserts the new PeerState. For a known URL, the remapping
            // function returns that new state marked available. Either way the entry ends up
            // available, with lastAvailable set to now.
            availablePeers.forEach(peer -> peers.merge(peer, new PeerState(), (u, state) -> state.setAvailable(true)));
            if (!unavailablePeers.isEmpty()) {
                // get cannot return null here, because these URLs were taken from the map's own
                // keys under the same lock.
                unavailablePeers.forEach(peer -> peers.get(peer).setAvailable(false));
            }
        }
    }

    /**
     * A multicast RMI provider gives MULTICAST and any other RMI provider gives UNICAST. A missing
     * provider or a missing local URL gives OFF.
     */
    private ClusterMode detectClusterMode() {
        CacheManagerPeerProvider peerProvider = monitorCache.getCacheManager().getCacheManagerPeerProvider("RMI");
        if (self == null || peerProvider == null) {
            return ClusterMode.OFF;
        }
        return (peerProvider instanceof MulticastRMICacheManagerPeerProvider)
                ? ClusterMode.MULTICAST
                : ClusterMode.UNICAST;
    }

    /**
     * Uses the URL of the first peer bound by the RMI listener. No listener, no bound peers, or a
     * RemoteException each give null.
     */
    private String detectSelf() {
        CacheManagerPeerListener peerListener = monitorCache.getCacheManager().getCachePeerListener("RMI");
        if (peerListener != null) {
            try {
                List<CachePeer> peers = peerListener.getBoundCachePeers();
                if (peers.isEmpty()) {
                    return null;
                }
                return peers.get(0).getUrl();
            } catch (RemoteException e) {
                logger.warn("Failed to get local peer URL", e);
            }
        }
        return null;
    }

    private List<String> getAvailablePeers() {
        return peers.entrySet().stream()
                .filter(e -> e.getValue().isAvailable())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * lastAvailable is never null, because the PeerState constructor stamps it, so toMap does not
     * meet a null value.
     */
    private Map<String, LocalDateTime> getUnavailablePeers() {
        return peers.entrySet().stream()
                .filter(e -> !e.getValue().isAvailable())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getLastAvailable()));
    }

    void shutdown() {
        if (monitor != null) {
            monitor.shutdownNow();
        }
    }

    public enum ClusterMode {
        UNICAST,
        MULTICAST,
        OFF
    }

    /**
     * Snapshot returned by getPeers. Its list and map are built fresh on each call, so later polls
     * do not change them.
     */
    public static class Peers {
        private final String self;
        private final List<String> available;
        private final Map<String, LocalDateTime> unavailable;

        Peers(String self, List<String> available, Map<String, LocalDateTime> unavailable) {
            this.self = self;
            this.available = available;
            this.unavailable = unavailable;
        }

        public String getSelf() {
            return self;
        }

        public List<String> getAvailable() {
            return available;
        }

        public Map<String, LocalDateTime> getUnavailable() {
            return unavailable;
        }
    }

    /**
     * lastAvailable is refreshed each time the peer is marked available and is kept when it is
     * marked unavailable.
     */
    private static class PeerState {
        private boolean available;
        private LocalDateTime lastAvailable;

        PeerState() {
            setAvailable(true);
        }

        PeerState setAvailable(boolean available) {
            if (available) {
                lastAvailable = LocalDateTime.now();
            }
            this.available = available;
            // Returning this lets the call serve directly as the result of merge.
            return this;
        }

        boolean isAvailable() {
            return available;
        }

        LocalDateTime getLastAvailable() {
            return lastAvailable;
        }
    }
}
