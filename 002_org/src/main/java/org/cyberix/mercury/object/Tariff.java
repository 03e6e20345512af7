/*
 * Models a tariff whose attributes are kept grouped by TariffAttributeType, with two flags derived
 * from them. setAttributes regroups a flat list and then recomputes the deactivated flag from
 * GROUPCHECK entries and the type from BRAS entries, so a tariff built only through the
 * constructor stays HOTSPOT and active. Lookups take the first attribute with a matching name in
 * one type group, and getScenarioAttributes turns PORTAL entries for a numbered scenario into
 * reply attributes.
 */
package org.cyberix.mercury.object;

import static org.cyberix.mercury.enums.Operator.EQ;
import static org.cyberix.mercury.enums.TariffAttributeType.GROUPCHECK;
import static org.cyberix.mercury.enums.TariffAttributeType.PORTAL;
import static org.cyberix.mercury.enums.TariffAttributeType.REPLY;
import static org.cyberix.mercury.object.MercuryConstants.PRT_ATTR_CYBERIX_STATE_ON;
import static org.cyberix.mercury.object.MercuryConstants.PRT_ATTR_CYBERIX_STATE_TRAFFIC_LIMIT;
import static org.cyberix.mercury.object.MercuryConstants.PRT_ATTR_CYBERIX_STATE_WORK_TIME_LIMIT;
import static org.cyberix.mercury.object.MercuryConstants.RAD_ATTR_CYBERIX_STATE_BEGIN_DATE;
import static org.cyberix.mercury.object.MercuryConstants.RAD_ATTR_CYBERIX_TRAFFIC_LIMIT;
import static org.cyberix.mercury.object.MercuryConstants.RAD_ATTR_CYBERIX_USER_STATE;
import static org.cyberix.mercury.object.MercuryConstants.RAD_ATTR_CYBERIX_WORK_TIME_LIMIT;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.cyberix.mercury.enums.TariffAttributeType;
import org.cyberix.mercury.enums.TariffType;
import org.cyberix.mercury.object.attr.TariffAttribute;
import org.jetbrains.annotations.NotNull;

public class Tariff
{
    private String code;
    private String name;
    private String domain;
    private String description;
    private Calendar createDate;
    private TariffType type = TariffType.HOTSPOT;
    private boolean isDeactivated = false;

    /**
     * A type with no attributes has no key here until getAttrsByType adds an empty list for it.
     */
    private Map<TariffAttributeType, List<TariffAttribute>> attributes = new HashMap<>();

    public Tariff(String name, String domain, String code)
    {
        this.name = name;
        this.domain = domain;
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Returns the live map, so changes made through it skip the flag recalculation that
     * setAttributes performs.
     */
    public Map<TariffAttributeType, List<TariffAttribute>> getAttributes()
    {
        return attributes;
    }

    /**
     * Replaces every group at once; a type absent from the list is read as an empty group, and the
     * derived flags are refreshed only here or by direct calls to setDeactivated and setType.
     */
    public void setAttributes(List<TariffAttribute> attrs)
    {
        this.attributes = attrs.stream().collect(Collectors.groupingBy(TariffAttribute::getType, Collectors.toList()));
        setDeactivated(attributes.getOrDefault(GROUPCHECK, new ArrayList<>()));
        setType(attributes.getOrDefault(TariffAttributeType.BRAS, new ArrayList<>()));
    }

    /**
     * Returns the first attribute of the given type whose name equals attrName, or null when the
     * group is missing or holds no such name.
     */
    public TariffAttribute getSingleAttribute(@NotNull TariffAttributeType attrType, @NotNull String attrName)
    {
        return attributes.getOrDefault(attrType, Collections.emptyList()).stream()
            .filter(attr -> attrName.equals(attr.getName()))
            .findFirst()
            .orElse(null);
    }

    public boolean isHotspot()
    {
        TariffAttribute portalOnly = getSingleAttribute(PORTAL, MercuryConstants.PRT_ATTR_PORTAL_ONLY);
        // BooleanUtils.toBoolean accepts values such as true, on or yes, ignoring case, so YES
        // counts, while a missing attribute or a null value gives false.
        return portalOnly != null && BooleanUtils.toBoolean(portalOnly.getValue());
    }

    public Calendar getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Calendar createDate)
    {
        this.createDate = createDate;
    }

    public void setDeactivated(List<TariffAttribute> groupCheckAttrs)
    {
        // Matches the exact, case-sensitive string true, so TRUE or yes leave the tariff active;
        // with repeated entries, any single true copy is enough.
        isDeactivated = groupCheckAttrs.stream()
            .filter(e -> e.getName().equals(MercuryConstants.USER_BLOCKED))
            .anyMatch(e -> e.getValue().equals(Boolean.TRUE.toString()));
    }

    public boolean isDeactivated()
    {
        return isDeactivated;
    }

    public TariffType getType()
    {
        return type;
    }

    public void setType(List<TariffAttribute> brasAttrs)
    {
        boolean isBras = brasAttrs.stream()
            .filter(e -> e.getName().equals(MercuryConstants.TARIFF_ATTR_BRAS))
            .anyMatch(e -> e.getValue().equals(Boolean.TRUE.toString()));
        // Example: a BRAS group containing Cyberix-Tariff-Bras with value true gives PCRF; an
        // empty group, or the value false, gives HOTSPOT.
        this.type = isBras ? TariffType.PCRF : TariffType.HOTSPOT;
    }

    public List<TariffAttribute> getAttrsByType(TariffAttributeType type)
    {
        // Inserts an empty list for a missing type and returns the stored list, so callers'
        // additions land in the tariff.
        return this.attributes.computeIfAbsent(type, k -> new ArrayList<>());
    }

    /**
     * Scenario 0 always gets a reply; any other scenario gets an empty list unless its
     * Cyberix-State-On-N portal attribute exists.
     */
    public List<TariffAttribute> getScenarioAttributes(int scenarioId)
    {
        // Worked example: scenario 3 with PORTAL attributes Cyberix-State-On-3 and
        // Cyberix-State-Traffic-Limit-3 = 500 yields user state 3, the current time in seconds,
        // and Cyberix-Traffic-Limit = 500, with no work-time entry.
        String stateAttributeName = String.format(PRT_ATTR_CYBERIX_STATE_ON, scenarioId);
        TariffAttribute tariffAttr;
        tariffAttr = getSingleAttribute(PORTAL, stateAttributeName);
        // Scenario 0 bypasses this check and later the limit lookups, returning just the two state
        // entries; the On-N attribute is only tested for presence, not for its value.
        if (scenarioId != 0 && tariffAttr == null)
        {
            return new ArrayList<>();
        }

        List<TariffAttribute> attrs = new ArrayList<>();
        attrs.add(new TariffAttribute(RAD_ATTR_CYBERIX_USER_STATE, EQ.getOp(), String.valueOf(scenarioId), REPLY));
        // The begin date is Unix time in whole seconds taken at call time, so two calls can
        // differ.
        attrs.add(new TariffAttribute(
            RAD_ATTR_CYBERIX_STATE_BEGIN_DATE, EQ.getOp(), String.valueOf(System.currentTimeMillis() / 1000), REPLY));

        if (scenarioId != 0)
        {
            stateAttributeName = String.format(PRT_ATTR_CYBERIX_STATE_TRAFFIC_LIMIT, scenarioId);
            // Returns a renamed copy of the tariff's stored attribute; the stored one keeps its
            // per-scenario name, so a later call for the same scenario still finds it.
            tariffAttr = getSingleAttributeWithRenameAttr(PORTAL, stateAttributeName, RAD_ATTR_CYBERIX_TRAFFIC_LIMIT);
            if (tariffAttr != null)
            {
                attrs.add(tariffAttr);
            }

            stateAttributeName = String.format(PRT_ATTR_CYBERIX_STATE_WORK_TIME_LIMIT, scenarioId);
            tariffAttr = getSingleAttributeWithRenameAttr(PORTAL, stateAttributeName, RAD_ATTR_CYBERIX_WORK_TIME_LIMIT);
            if (tariffAttr != null)
            {
                attrs.add(tariffAttr);
            }
        }
        return attrs;
    }

    private TariffAttribute getSingleAttributeWithRenameAttr(@NotNull TariffAttributeType attrType, @NotNull String attrName,
        @NotNull String newName)
    {
        TariffAttribute attr = getSingleAttribute(attrType, attrName);
        if (attr == null)
        {
            return null;
        }
        return new TariffAttribute(newName, attr.getOper(), attr.getValue(), attr.getType());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tariff tariff = (Tariff) o;

        // Two tariffs with the same code are equal whatever their names or attributes; null codes
        // match each other.
        return Objects.equals(code, tariff.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }
}
