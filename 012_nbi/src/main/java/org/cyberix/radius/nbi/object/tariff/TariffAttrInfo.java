package org.cyberix.radius.nbi.object.tariff;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description of a tariff attribute (from the tariff attribute file): its name, or for a portal
 * scenario attribute a name with %d for the scenario index; where it goes (ParamType); and the
 * tariff groups (hotspot, enterprise, bras) it applies to.
 */
public class TariffAttrInfo {
    private final String name;
    private final ParamType type;
    private final Set<String> groups;
    private final Pattern pattern;

    public TariffAttrInfo(String name, ParamType type, Set<String> groups) {
        this.name = name;
        this.type = type;
        this.groups = groups;
        this.pattern = Pattern.compile("^" + Pattern.quote(name).replace("%d", "\\E(\\d+)\\Q") + "$",
                Pattern.CASE_INSENSITIVE);
    }

    public String getName() {
        return name;
    }

    public ParamType getType() {
        return type;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public boolean isScenario() {
        return name.contains("%d");
    }

    public boolean matches(String attrName) {
        return attrName != null && pattern.matcher(attrName).matches();
    }

    /** The scenario index in the attribute name (2 for Cyberix-State-On-2); 0 for no index. */
    public int getScenarioIdx(String attrName) {
        Matcher matcher = pattern.matcher(attrName);
        return isScenario() && matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    public boolean matchesGroup(String group) {
        return groups.contains(group);
    }
}
