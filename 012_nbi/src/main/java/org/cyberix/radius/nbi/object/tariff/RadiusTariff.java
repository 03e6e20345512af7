/*
 * Holds one tariff: its identity (code, name, description, domain), pending replacement values, a
 * user count, a portal list and its attributes, kept both as a flat list and grouped by ParamType.
 * addAttribute, removeAttribute and validate change both collections together, so a maintainer
 * touching one must keep the other in step. The attributes are turned into RADIUS user attributes
 * (check, reply and scenario state), into a RadiusGroup (groupcheck and groupreply) and into NBI
 * response objects. validate chooses an attribute group from the portal-only and BRAS flags,
 * checks the scenario chain of portal-only tariffs, and then drops attributes outside that group.
 * Equality, hashing and ordering use only the code.
 */
package org.cyberix.radius.nbi.object.tariff;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.IAttribute;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiAttrArray;
import org.cyberix.radius.nbi.object.response.NbiSingleTariff;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffExtended;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithBrasAttrs;
import org.cyberix.radius.nbi.object.response.NbiSingleTariffWithPortals;
import org.cyberix.radius.nbi.service.tariff.TariffAttrManager;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.CronUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;

public class RadiusTariff implements Serializable, Comparable<RadiusTariff> {

    private int id;
    private String code;
    /**
     * When set, generateRadiusGroup names the group with this value instead of code.
     */
    private String newCode;

    private String name;

    private String newName;

    private String descr;
    private String newDescr;

    private String domain;
    /**
     * When set, generateRadiusGroup uses this value as the group domain instead of domain.
     */
    private String newDomain;

    private Calendar createDate;

    /**
     * Every attribute in insertion order; getParam and the flag methods scan it. It stays null
     * until the first addAttribute call.
     */
    private List<IAttribute> params;

    /**
     * The same attributes grouped by ParamType; an attribute added with a null type is only in
     * params. It is created lazily by addAttribute.
     */
    private Map<ParamType, List<IAttribute>> paramMap;

    /**
     * Copied as-is into the NBI responses and printed by toString.
     */
    private int userCount;

    private List<String> portalList;

    public RadiusTariff() {
    }

    public RadiusTariff(String code) {
        this.code = code;
    }

    /**
     * Orders by code, so both tariffs need a non-null code.
     */
    @Override
    public int compareTo(RadiusTariff o) {
        return getCode().compareTo(o.getCode());
    }

    /**
     * Two tariffs match when their codes match; that branch needs this tariff's code to be
     * non-null. For any other type, super.equals is an identity check already ruled out above, so
     * it returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RadiusTariff) {
            return getCode().equals(((RadiusTariff) obj).getCode());
        }
        return super.equals(obj);
    }

    /**
     * Objects.hashCode gives 0 for a null code, and like equals it depends on the code alone.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getCode());
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getNewCode() {
        return newCode;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public String getNewDescr() {
        return newDescr;
    }

    public void setNewDescr(String newDescr) {
        this.newDescr = newDescr;
    }

    public String getNewDomain() {
        return newDomain;
    }

    public void setNewDomain(String newDomain) {
        this.newDomain = newDomain;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    /**
     * Returns the live map, not a copy, and null before the first addAttribute.
     */
    public Map<ParamType, List<IAttribute>> getParamMap() {
        return paramMap;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the live list, not a copy, and null before the first addAttribute.
     */
    public List<IAttribute> getParams() {
        return params;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Calendar getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Calendar createDate) {
        this.createDate = createDate;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPortalList() {
        return portalList;
    }

    public void setPortalList(List<String> portalList) {
        this.portalList = portalList;
    }

    /**
     * Returns the first attribute whose name matches exactly, so when same-name OP4 attributes
     * coexist only the earliest is seen. It returns null when there are no params or no match.
     */
    public IAttribute getParam(String paramName) {
        if (params != null && !params.isEmpty()) {
            for (IAttribute attr : params) {
                if (attr.getName().equals(paramName)) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Removes every attribute with this name from params and from paramMap. params must already
     * exist, so at least one addAttribute call has to come first.
     */
    public void removeAttribute(String attributeName) {
        Iterator<IAttribute> iterator = params.iterator();
        while (iterator.hasNext()) {
            IAttribute existingAttribute = iterator.next();
            if (StringUtils.equals(existingAttribute.getName(), attributeName)) {
                iterator.remove();
                removeFromParamMap(existingAttribute);
            }
        }
    }

    /**
     * For a TariffAttribute, it first removes it from the list of its declared type, by equals and
     * then by name as a fallback. That step expects paramMap and the list for that type to exist.
     */
    private void removeFromParamMap(IAttribute attribute) {
        if (attribute instanceof TariffAttribute) {
            List<IAttribute> attributesByType = paramMap.get(((TariffAttribute) attribute).getAttrInfo().getType());
            boolean removed = attributesByType.remove(attribute);
            if (!removed) {
                attributesByType.removeIf(checkingAttribute -> Objects.equals(attribute.getName(),
                        checkingAttribute.getName()));
            }
        }
        // This sweep then removes every same-name entry from every type list, which also covers
        // attributes that are not TariffAttribute or were stored under another type. As a result,
        // all namesakes leave the map, including OP4 duplicates kept by addAttribute.
        for (List<IAttribute> attributesByType : paramMap.values()) {
            attributesByType.removeIf(checkingAttribute -> StringUtils.equals(attribute.getName(),
                    checkingAttribute.getName()));
        }
    }

    /**
     * A new attribute replaces any same-name attribute unless either of them uses OP4. For
     * example, an existing "X" with op "=" followed by a new "X" with op ":=" leaves only the new
     * one, while an OP4 on either side keeps both. The new attribute is then appended to params
     * and, if type is non-null, to that type's list, which is created on demand.
     */
    public void addAttribute(IAttribute attribute, ParamType type) throws CyberixException {
        if (params == null) {
            params = new ArrayList<>();
        }
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        Iterator<IAttribute> iterator = params.iterator();
        while (iterator.hasNext()) {
            IAttribute existingAttribute = iterator.next();
            if (StringUtils.equals(existingAttribute.getName(), attribute.getName())) {
                RadiusOper existingOper = RadiusOper.parseRadiusOper(existingAttribute.getOp());
                RadiusOper oper = RadiusOper.parseRadiusOper(attribute.getOp());
                if (oper == RadiusOper.OP4 || existingOper == RadiusOper.OP4) {
                    //keep both attributes when either of them uses OP4
                    continue;
                }
                iterator.remove();
                for (List<IAttribute> attributesByType : paramMap.values()) {
                    // Matches by identity, so only the replaced object leaves the map and any
                    // equal but distinct namesake stays.
                    attributesByType.removeIf(checkingAttribute -> checkingAttribute == existingAttribute);
                }
            }
        }
        params.add(attribute);
        if (type != null) {
            List<IAttribute> list = paramMap.get(type);
            if (list == null) {
                list = new ArrayList<>();
                paramMap.put(type, list);
            }
            list.add(attribute);
        }
    }

    @NonNull
    public Map<String, RadiusAttrObj> getUsersParams(Integer scenarioIdx) throws CyberixException {
        Map<String, RadiusAttrObj> result = new HashMap<>();
        if (paramMap != null) {
            List<IAttribute> props = paramMap.get(ParamType.check);
            if (props != null) {
                for (IAttribute propItem : props) {
                    result.put(propItem.getName(), Convert.toRadiusAttribute(propItem));
                }
            }
            props = paramMap.get(ParamType.reply);
            if (props != null) {
                for (IAttribute propItem : props) {
                    result.put(propItem.getName(), Convert.toRadiusAttribute(propItem));
                }
            }
            // For portal-only tariffs, scenario values are merged last and win. For example, a
            // check Cyberix-Traffic-Limit is replaced by the value of
            // Cyberix-State-Traffic-Limit-2 when scenarioIdx is 2.
            if (isPortalOnly() && scenarioIdx != null) {
                Map<String, RadiusAttrObj> scenarioAttrs = getUserParamsForScenario(scenarioIdx);
                if (scenarioAttrs != null) {
                    result.putAll(scenarioAttrs);
                }
            }
        }
        return result;
    }


    public void checkScenarioOnExists(int scenarioIdx) throws CyberixException {
        // Scenario 0 always passes. Any other index needs Cyberix-State-On-N with a value
        // BooleanUtils reads as true ("true", "on", "yes", any case).
        if (scenarioIdx != 0) {
            IAttribute attribute = getParam(String.format("Cyberix-State-On-%d", scenarioIdx));
            if (attribute == null || !BooleanUtils.toBoolean(attribute.getValue())) {
                ErrorCode code = ErrorCode.TARIFF_HAS_NO_SCENARIO_BY_INDEX;
                // The error text is localized with the current request's locale and names the
                // tariff code and the index.
                Locale locale = RequestInfo.getCurrent().getLocale();
                throw new CyberixException(code,
                        code.getMsg(locale, getCode(), scenarioIdx));
            }
        }
    }

    public Map<String, RadiusAttrObj> getUserParamsForScenario(int scenarioIdx) {
        // Here only the presence of Cyberix-State-On-N is tested, not its value. A missing one makes
        // this return null, which getUsersParams skips.
        if ((isPortalOnly() && scenarioIdx != 0)
                && getParam(String.format("Cyberix-State-On-%d", scenarioIdx)) == null) {
            return null;
        }
        // Every returned map sets the user state to the scenario index and the begin date to the
        // current time in whole seconds, because the millisecond value is divided by 1000. For
        // tariffs that are not portal-only the presence test above is skipped, so any index yields
        // a map.
        Map<String, RadiusAttrObj> result = new HashMap<>();
        RadiusAttrObj obj = new RadiusAttrObj(RadiusAttr.getUserState(), RadiusOper.OP1.getOp(), String.valueOf(scenarioIdx));
        result.put("Cyberix-User-State", obj);
        obj = new RadiusAttrObj(RadiusAttr.getStateBeginDate(), RadiusOper.OP1.getOp(),
                String.valueOf(System.currentTimeMillis() / 1000L));
        result.put("Cyberix-State-Begin-Date", obj);
        // Scenario 0 gets only the state and begin date; other indexes also copy their
        // per-scenario limits under the plain limit names.
        if (scenarioIdx != 0) {
            //Override attributes from user scenario attributes
            IAttribute attribute = getParam(String.format("Cyberix-State-Traffic-Limit-%d", scenarioIdx));
            if (attribute != null) {
                RadiusAttrObj attrObj = new RadiusAttrObj(RadiusAttr.getTrafficLimit(), RadiusOper.OP1.getOp(),
                        attribute.getValue());
                result.put("Cyberix-Traffic-Limit", attrObj);
            }
            attribute = getParam(String.format("Cyberix-State-Work-Time-Limit-%d", scenarioIdx));
            if (attribute != null) {
                RadiusAttrObj attrObj = new RadiusAttrObj(RadiusAttr.getWorkTimeLimit(), RadiusOper.OP1.getOp(),
                        attribute.getValue());
                result.put("Cyberix-Work-Time-Limit", attrObj);
            }
        }
        return result;
    }

    /**
     * The group takes the replacement code and domain when present. It receives only the
     * groupcheck and then the groupreply attributes; bras, portal, check and reply attributes are
     * left out.
     */
    public RadiusGroup generateRadiusGroup() throws CyberixException {
        RadiusGroup item = new RadiusGroup(getNewCode() != null ? getNewCode() : getCode(),
                getNewDomain() != null ? getNewDomain() : getDomain());
        if (paramMap != null) {
            List<IAttribute> props = paramMap.get(ParamType.groupcheck);
            if (props != null) {
                for (IAttribute prop : props) {
                    item.addAttr(Convert.toRadiusAttribute(prop));
                }
            }
            props = paramMap.get(ParamType.groupreply);
            if (props != null) {
                for (IAttribute prop : props) {
                    item.addAttr(Convert.toRadiusAttribute(prop));
                }
            }
        }
        return item;
    }

    /**
     * Starts from the compact form and adds the check, reply, groupcheck and groupreply arrays.
     * The cast to T holds only when tClass is one of the classes generateNbiSingleTariffCompact
     * builds.
     */
    public <T extends NbiSingleTariff> T generateNbiSingleTariff(Class<T> tClass) {
        NbiSingleTariff singleTariff = generateNbiSingleTariffCompact(tClass);

        singleTariff.setCreateDate(getCreateDate());
        singleTariff.setDeactivated(isDeactivated());
        singleTariff.setUsers(getUserCount());

        singleTariff.setCheck(generateNbiAttrArrayByType(ParamType.check));
        singleTariff.setReply(generateNbiAttrArrayByType(ParamType.reply));
        singleTariff.setGroupcheck(generateNbiAttrArrayByType(ParamType.groupcheck));
        singleTariff.setGroupreply(generateNbiAttrArrayByType(ParamType.groupreply));

        return (T) singleTariff;
    }

    public <T extends NbiSingleTariff> T generateNbiSingleTariffCompact(Class<T> tClass) {

        NbiSingleTariff singleTariff;

        // The class token selects the response shape. Only the BRAS and extended forms carry bras
        // attributes, and only the extended and portals forms carry the portal list. Any class
        // other than the three named produces NbiSingleTariffWithPortals.
        if (tClass == NbiSingleTariff.class) {
            singleTariff = new NbiSingleTariff();
        } else if (tClass == NbiSingleTariffWithBrasAttrs.class) {
            singleTariff = new NbiSingleTariffWithBrasAttrs();
            ((NbiSingleTariffWithBrasAttrs) singleTariff).setBras(generateNbiAttrArrayByType(ParamType.bras));
        } else if (tClass == NbiSingleTariffExtended.class) {
            singleTariff = new NbiSingleTariffExtended();
            ((NbiSingleTariffExtended) singleTariff).setBras(generateNbiAttrArrayByType(ParamType.bras));
            ((NbiSingleTariffExtended) singleTariff).setPortals(getPortalList());
        } else {
            singleTariff = new NbiSingleTariffWithPortals();
            ((NbiSingleTariffWithPortals) singleTariff).setPortals(getPortalList());
        }

        singleTariff.setTariffName(getName());
        singleTariff.setTariffCode(getCode());
        singleTariff.setTariffDomain(getDomain());
        singleTariff.setTariffDescr(getDescr());

        singleTariff.setPortal(generateNbiAttrArrayByType(ParamType.portal));

        singleTariff.setUsers(getUserCount());
        singleTariff.setCreateDate(getCreateDate());
        singleTariff.setDeactivated(isDeactivated());
        singleTariff.setTariffDescr(getDescr());

        return (T) singleTariff;
    }

    /**
     * Always returns a non-null array, which is empty when the map or that type's list is missing.
     * It copies the name, operator and value of each attribute in list order.
     */
    private NbiAttrArray generateNbiAttrArrayByType(ParamType paramType) {
        NbiAttrArray array = new NbiAttrArray();

        if (getParamMap() != null) {
            List<IAttribute> attributes = getParamMap().get(paramType);

            if (attributes != null) {
                for (IAttribute attribute : attributes) {
                    NbiAttr attr = new NbiAttr();
                    attr.setName(attribute.getName());
                    attr.setOper(attribute.getOp());
                    attr.setValue(attribute.getValue());
                    array.addAttr(attr);
                }
            }
        }
        return array;
    }


    /**
     * Reads the first Cyberix-User-Deactivated attribute; a missing attribute means not
     * deactivated. The result feeds the NBI responses and toString.
     */
    public boolean isDeactivated() {
        IAttribute item = getParam("Cyberix-User-Deactivated");
        return item != null && BooleanUtils.toBoolean(item.getValue());
    }

    /**
     * Being portal-only switches validate to the hotspot group and turns on scenario handling in
     * getUsersParams and getUserParamsForScenario.
     */
    public boolean isPortalOnly() {
        IAttribute item = getParam("Cyberix-Tariff-Portal-Only");
        return item != null && BooleanUtils.toBoolean(item.getValue());
    }

    /**
     * Checked only when the tariff is not portal-only, because portal-only takes precedence in
     * validate.
     */
    public boolean isBRAS() {
        IAttribute item = getParam("Cyberix-Tariff-Bras");
        return item != null && BooleanUtils.toBoolean(item.getValue());
    }

    public boolean isValidAttribute(RadiusAttrObj attr) {
        // Portal-only tariffs reject Cyberix-Validity-Period; every other attribute is accepted.
        if (isPortalOnly()) {
            switch (attr.getName()) {
                case "Cyberix-Validity-Period":
                    return false;
            }
        }
        return true;
    }

    public void validate(TariffAttrManager tariffAttrManager) throws CyberixException {
        String includeGroup;
        // The group is chosen in order: hotspot for portal-only, otherwise bras, otherwise
        // enterprise. params must be non-null here.
        if (isPortalOnly()) {
            includeGroup = "hotspot";

            //find the highest scenario index used by the attributes
            int maxIdx = 1;
            // maxIdx starts at 1, so scenario 1 is always checked even when no scenario attributes
            // exist. For example, attributes for scenarios 1 and 3 give maxIdx 3.
            for (IAttribute attribute : params) {
                if (attribute instanceof TariffAttribute) {
                    TariffAttribute tariffAttribute = ((TariffAttribute) attribute);
                    if (tariffAttribute.getAttrInfo().isScenario()) {
                        int currentIdx = tariffAttribute.getAttrInfo().getScenarioIdx(tariffAttribute.getName());
                        if (currentIdx > maxIdx) {
                            maxIdx = currentIdx;
                        }
                    }
                }
            }

            checkScenarioOrder(maxIdx, true, tariffAttrManager);
        } else if (isBRAS()) {
            includeGroup = "bras";
        } else {
            includeGroup = "enterprise";
        }

        // This runs after the scenario checks, so attributes they add are filtered too. Only
        // TariffAttribute entries outside the group are removed; other attribute types are kept.
        Iterator<IAttribute> iterator = params.iterator();
        while (iterator.hasNext()) {
            IAttribute attribute = iterator.next();
            if (attribute instanceof TariffAttribute &&
                    !(((TariffAttribute) attribute).getAttrInfo().matchesGroup(includeGroup))) {
                iterator.remove();
                removeFromParamMap(attribute);
            }
        }
    }

    /**
     * Walks down from idx to 1, and only the first, highest index is marked last. For idx 3 the
     * calls are (3, last), (2), (1), so every lower scenario must be switched on, and the
     * recursion depth equals idx.
     */
    private void checkScenarioOrder(int idx, boolean last, TariffAttrManager manager) throws CyberixException {
        checkScenarioOnExists(idx);
        checkScenarioAttr(idx, last, manager);
        if (--idx > 0) {
            checkScenarioOrder(idx, false, manager);
        }
    }

    /**
     * Every scenario except the last must define at least one of the five ending attributes, so
     * that the user can move on to the next scenario.
     */
    private void checkScenarioAttr(int idx, boolean last, TariffAttrManager manager) throws CyberixException {
        if (!last &&
                (getParam(String.format("Cyberix-State-External-Url-%d", idx)) == null) &&
                (getParam(String.format("Cyberix-State-Session-Timeout-%d", idx)) == null) &&
                (getParam(String.format("Cyberix-State-Traffic-Limit-%d", idx)) == null) &&
                (getParam(String.format("Cyberix-State-Work-Time-Limit-%d", idx)) == null) &&
                (getParam(String.format("Cyberix-State-Reset-Period-%d", idx)) == null)) {

            ErrorCode errorCode = ErrorCode.NO_END_SCENARIO_ATTR;
            Locale locale = RequestInfo.getCurrent().getLocale();
            throw new CyberixException(errorCode, errorCode.getMsg(locale, idx));
        }

        // A missing start-session flag is added with "=" and "false" through the manager, placed
        // under the type given by its attribute info, and replaces nothing else.
        String startAccountingAttr = String.format("Cyberix-State-Start-Session-Before-Redirect-%d", idx);
        IAttribute account = getParam(startAccountingAttr);
        if (account == null) {
            TariffAttribute attribute = manager.createTariffAttribute(startAccountingAttr, "=", "false");
            addAttribute(attribute, attribute.getAttrInfo().getType());
            account = attribute;
        }
        // Starting the session before the redirect is allowed only when the same scenario has an
        // external URL.
        if ((getParam(String.format("Cyberix-State-External-Url-%d", idx)) == null) && BooleanUtils.toBoolean(account.getValue())) {
            ErrorCode errorCode = ErrorCode.INCORRECT_START_SESSION_ATTRIBUTE;
            Locale locale = RequestInfo.getCurrent().getLocale();
            throw new CyberixException(errorCode, errorCode.getMsg(locale, idx));
        }

        // When a reset period is present it must be a valid Quartz cron expression. A failure is
        // rethrown as INCORRECT_CRON_EXPRESSION and names the attribute, for example
        // Cyberix-State-Reset-Period-2.
        String resetPeriodName = String.format("Cyberix-State-Reset-Period-%d", idx);
        IAttribute resetPeriod = getParam(resetPeriodName);
        if (resetPeriod != null) {
            try {
                CronUtils.validateQuartzCron(resetPeriod.getValue());
            } catch (CyberixException e) {
                throw CyberixException.localized(e, ErrorCode.INCORRECT_CRON_EXPRESSION, resetPeriodName);
            }
        }
    }

    /**
     * The deactivated and portal flags are computed by scanning params, and params is printed with
     * the list's own toString.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("[ RadiusTariff : name = ");
        result.append(getName());
        result.append("; code = ");
        result.append(getCode());
        result.append("; domain = ");
        result.append(getDomain());
        result.append("; descr = ");
        result.append(getDescr());
        result.append("; createDate = ");
        result.append(Convert.getDateAsStr(getCreateDate()));
        result.append("; deactivate = ");
        result.append(isDeactivated());
        result.append("; portal = ");
        result.append(isPortalOnly());
        result.append("; count of users = ");
        result.append(getUserCount());
        result.append("; params = ");
        result.append(params);
        result.append(" ]");

        return result.toString();
    }

}
