package org.cyberix.radius.nbi.service.portal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.portal.core.property.Module;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;

/**
 * The portal settings the NBI may read and edit (bean portalConfigManager): each named
 * MODULE.property after the module of the portal database that keeps it, with its description.
 */
public class PortalConfigManager {
    private final Map<String, String> params;

    public PortalConfigManager(Map<String, String> params) {
        this.params = new LinkedHashMap<>(params);
    }

    public boolean isAvailable(String param) {
        return params.containsKey(param);
    }

    /** The module that keeps the setting. */
    public Module getModule(String param) {
        return Module.valueOf(param.substring(0, param.indexOf('.')));
    }

    /** The setting's name inside its module. */
    public String getProperty(String param) {
        return param.substring(param.indexOf('.') + 1);
    }

    public NbiEntryDescr[] getAvailableParams() {
        return params.entrySet().stream().map(e -> {
            NbiEntryDescr entry = new NbiEntryDescr();
            entry.setEntry(e.getKey());
            entry.setDescr(e.getValue());
            return entry;
        }).toArray(NbiEntryDescr[]::new);
    }
}
