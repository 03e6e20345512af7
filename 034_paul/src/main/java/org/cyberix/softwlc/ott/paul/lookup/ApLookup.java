/*
 * Acts as a log4j lookup plugin named "properties" that serves values from a static map shared by
 * the whole process. Main writes to the map before loading the log4j configuration, which can then
 * resolve those keys.
 */
package org.cyberix.softwlc.ott.paul.lookup;

import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

/**
 * extension to LOG4J
 */
@Plugin(name = "properties", category = "Lookup")
public class ApLookup extends AbstractLookup {

    /**
     * The map is static, so entries written through putProperty are visible to every lookup
     * instance that log4j creates.
     */
    private static HashMap<String, String> propMap = new HashMap<String, String>();

    public static void putProperty(String key, String value) {
        propMap.put(key, value);
    }

    public static String getProperty(String key) {
        return propMap.get(key);
    }

    @Override
    public String lookup(LogEvent event, String key) {
        // Ignores the event and returns null for a key that was never put.
        return propMap.get(key);
    }
}
