/*
 * Acts as a Log4j2 lookup plugin under the "properties" prefix, resolving keys from one static map
 * shared by every instance and filled through putProperty; an absent key yields null.
 */
package org.cyberix.softwlc.ott.macchecker.lookup;

import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

@Plugin(name = "properties", category = "Lookup")
public class ApLookup extends AbstractLookup{

    private static HashMap<String, String> propMap = new HashMap<>();

    public static void putProperty(String key, String value){
        propMap.put(key, value);
    }

    public static String getProperty(String key){
        return propMap.get(key);
    }


    @Override
    public String lookup(final LogEvent event, final String key) {
        // The event is ignored, so only the key selects the value.
        return propMap.get(key);
    }
}
