/*
 * Serves a read-only map of permitted host sets, keyed by mobility-domain lists, from a hosts file
 * parsed by Parser. loadAllKeys and loadAll read the file into a local copy, which load and the
 * delete methods then use. If the path is unset or the parse fails, the previous copy stays in
 * place. Each key looked up records a miss through MapLoaderMetrics.
 */
package org.cyberix.softwlc.apb.cache.hazelcast.loaders;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.MapLoaderLifecycleSupport;
import com.hazelcast.map.MapStore;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.MobilityDomainBeanList;
import org.cyberix.softwlc.apb.cache.hazelcast.loaders.metrics.MapLoaderMetrics;
import org.cyberix.softwlc.apb.json.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostsLoader implements MapStore<MobilityDomainBeanList, Set<String>>,
    MapLoaderLifecycleSupport, MapLoaderMetrics {
    private static final Logger logger = LoggerFactory.getLogger(HostsLoader.class);
    private final String hostsFile;
    /**
     * Holds the last successful parse. It starts empty, so load returns null for every key until
     * loadAllKeys or loadAll has read the file.
     */
    private Map<MobilityDomainBeanList, Set<String>> localLoadedHostsCache = new HashMap<>();
    private String mapName;

    public HostsLoader(String hostsFile) {
        this.hostsFile = hostsFile;
    }

    @Override
    public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
        logger.info("Hosts loader initialized");
        // The map name is kept only so that getMapName can report it.
        this.mapName = mapName;
    }

    @Override
    public Set<String> load(MobilityDomainBeanList key) {
        metricMiss();
        // This is served from the local copy, not the file, so it returns null for any key that
        // the last parse did not contain.
        return localLoadedHostsCache.get(key);
    }

    @Override
    public Map<MobilityDomainBeanList, Set<String>> loadAll(Collection<MobilityDomainBeanList> keys) {
        // In a cluster loadAllKeys may have run on another member, while this member answers for
        // its own partitions, so its local copy is read again from the file first.
        Map<MobilityDomainBeanList, Set<String>> hosts = loadAllHosts();
        if (hosts != null) {
            localLoadedHostsCache = hosts;
        }
        Map<MobilityDomainBeanList, Set<String>> result = new HashMap<>();
        // Keys not found in the file are left out of the result rather than mapped to null. One
        // miss is recorded for each requested key, whether found or not.
        for (MobilityDomainBeanList key: keys) {
            metricMiss();
            if (localLoadedHostsCache.containsKey(key)) {
                result.put(key, localLoadedHostsCache.get(key));
            }
        }
        return result;
    }

    @Override
    public Iterable<MobilityDomainBeanList> loadAllKeys() {
        Map<MobilityDomainBeanList, Set<String>> hosts = loadAllHosts();
        // When the file is unset or unreadable, the previous local copy is kept and null is
        // returned in place of keys.
        if (hosts != null) {
            localLoadedHostsCache = hosts;
            return hosts.keySet();
        } else {
            return null;
        }
    }

    private Map<MobilityDomainBeanList, Set<String>> loadAllHosts() {
        logger.info("Loading permitted hosts list from file %s".formatted(hostsFile));
        try {
            // A null path is handled like a failed parse: null is returned and callers keep their
            // current copy.
            if (hostsFile == null)  {
                return null;
            }
            File file = new File(hostsFile);
            return Parser.parsePermittedHosts(file);
        } catch (IOException e) {
            logger.error("Failed to parse hosts file %s".formatted(hostsFile), e);
            return null;
        }
    }

    @Override
    public void store(MobilityDomainBeanList key, Set<String> value) {
    }

    @Override
    public void storeAll(Map<MobilityDomainBeanList, Set<String>> map) {
    }

    @Override
    public void delete(MobilityDomainBeanList key) {
        // Only the local copy changes; the hosts file is never written.
        localLoadedHostsCache.remove(key);
    }

    @Override
    public void deleteAll(Collection<MobilityDomainBeanList> keys) {
        // Removes only the keys passed in from the local copy.
        localLoadedHostsCache.keySet().removeAll(keys);
    }

    @Override
    public void destroy() {
        logger.info("Hosts loader destroyed");
    }

    @Override
    public String getMapName() {
        return mapName;
    }
}
