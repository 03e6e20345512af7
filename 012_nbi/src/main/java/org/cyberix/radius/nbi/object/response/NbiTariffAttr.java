package org.cyberix.radius.nbi.object.response;

/**
 * A tariff attribute the service knows: its name (%d for a scenario index), where it goes and the kinds of tariffs it applies to.
 */
public class NbiTariffAttr {
    private String name;
    private String type;
    private String[] groups;

    public NbiTariffAttr() {
    }

    public NbiTariffAttr(String name, String type, String[] groups) {
        this.name = name;
        this.type = type;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }
}
