// Stand-in: JRadius dictionary of the Cyberix vendor attributes (the JRadius dictionary jar has no Cyberix vendor).
package net.jradius.dictionary.vsa_cyberix;

import java.util.Map;

import net.jradius.packet.attribute.VSADictionary;

public class VSADictionaryImpl implements VSADictionary {

    @Override
    public String getVendorName() {
        return "Cyberix";
    }

    @Override
    public void loadAttributes(Map<Long, Class<?>> map) {
        map.put((long) Attr_CyberixDomain.VSA_TYPE, Attr_CyberixDomain.class);
        map.put((long) Attr_CyberixAPDomain.VSA_TYPE, Attr_CyberixAPDomain.class);
        map.put((long) Attr_CyberixGroup.VSA_TYPE, Attr_CyberixGroup.class);
        map.put((long) Attr_CyberixPortalAuthentication.VSA_TYPE, Attr_CyberixPortalAuthentication.class);
        map.put((long) Attr_CyberixSsidSecurity.VSA_TYPE, Attr_CyberixSsidSecurity.class);
        map.put((long) Attr_CyberixSsidType.VSA_TYPE, Attr_CyberixSsidType.class);
        map.put((long) Attr_CyberixUserCategory.VSA_TYPE, Attr_CyberixUserCategory.class);
        map.put((long) Attr_CyberixUserExpires.VSA_TYPE, Attr_CyberixUserExpires.class);
        map.put((long) Attr_CyberixUserDeactivated.VSA_TYPE, Attr_CyberixUserDeactivated.class);
        map.put((long) Attr_CyberixUserDeactivationExpires.VSA_TYPE, Attr_CyberixUserDeactivationExpires.class);
        map.put((long) Attr_CyberixUserState.VSA_TYPE, Attr_CyberixUserState.class);
        map.put((long) Attr_CyberixTrafficLimit.VSA_TYPE, Attr_CyberixTrafficLimit.class);
        map.put((long) Attr_CyberixWorkTimeLimit.VSA_TYPE, Attr_CyberixWorkTimeLimit.class);
    }

    @Override
    public void loadAttributesNames(Map<String, Class<?>> map) {
        map.put(Attr_CyberixDomain.NAME, Attr_CyberixDomain.class);
        map.put(Attr_CyberixAPDomain.NAME, Attr_CyberixAPDomain.class);
        map.put(Attr_CyberixGroup.NAME, Attr_CyberixGroup.class);
        map.put(Attr_CyberixPortalAuthentication.NAME, Attr_CyberixPortalAuthentication.class);
        map.put(Attr_CyberixSsidSecurity.NAME, Attr_CyberixSsidSecurity.class);
        map.put(Attr_CyberixSsidType.NAME, Attr_CyberixSsidType.class);
        map.put(Attr_CyberixUserCategory.NAME, Attr_CyberixUserCategory.class);
        map.put(Attr_CyberixUserExpires.NAME, Attr_CyberixUserExpires.class);
        map.put(Attr_CyberixUserDeactivated.NAME, Attr_CyberixUserDeactivated.class);
        map.put(Attr_CyberixUserDeactivationExpires.NAME, Attr_CyberixUserDeactivationExpires.class);
        map.put(Attr_CyberixUserState.NAME, Attr_CyberixUserState.class);
        map.put(Attr_CyberixTrafficLimit.NAME, Attr_CyberixTrafficLimit.class);
        map.put(Attr_CyberixWorkTimeLimit.NAME, Attr_CyberixWorkTimeLimit.class);
    }
}
