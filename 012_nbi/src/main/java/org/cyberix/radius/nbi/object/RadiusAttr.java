/*
 * Describes the RADIUS attributes the service knows and keeps a static registry of them, keyed by
 * lower-cased name in insertion order. setAttrList swaps in a whole new map at once, and every
 * lookup then reads it without regard to case. parseRadiusAttr and the named getters fall back to
 * a bare, unregistered attribute when the registry lacks the name. New instances default to a
 * writable string attribute of the check table with no operators.
 */
package org.cyberix.radius.nbi.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;

/**
 * A RADIUS attribute known to the service (from the attribute XML): its table (check, reply,
 * common or stat), dictionary index and type, allowed operators, value regex and help.
 */
public class RadiusAttr {
    public static final String CHECK = "radcheck";
    public static final String REPLY = "radreply";
    public static final String COMMON = "radcommon";
    public static final String STAT = "radstat";

    /**
     * Volatile and only ever replaced whole by setAttrList, so a reader sees either the old
     * complete map or the new one.
     */
    private static volatile Map<String, RadiusAttr> attrs = new LinkedHashMap<>();

    private String name;
    /**
     * With the default table of radcheck, isCheck is true until setTableName says otherwise.
     */
    private String tableName = CHECK;
    private int index;
    private String valueTypeD = "string";
    private boolean write = true;
    private List<RadiusOper> operators = new ArrayList<>();
    private String regex;
    private String valueHelp;

    public RadiusAttr() {
    }

    public RadiusAttr(String name) {
        this.name = name;
    }

    public static void setAttrList(List<RadiusAttr> list) {
        Map<String, RadiusAttr> map = new LinkedHashMap<>();
        for (RadiusAttr attr : list) {
            // Lower-cased keys make lookups case-insensitive. If two entries differ only in case,
            // the later one wins but keeps the first one's position, because LinkedHashMap keeps
            // insertion order when a key is put again. A null name throws here, before the
            // registry is replaced.
            map.put(attr.getName().toLowerCase(), attr);
        }
        attrs = map;
    }

    /** The known attributes in the order of the attribute file. */
    public static List<RadiusAttr> getAttrList() {
        // Returns a copy, so callers cannot change the registry through it.
        return new ArrayList<>(attrs.values());
    }

    /** The known attribute of the name (any case), or null. */
    public static RadiusAttr getRadiusAttr(String name) {
        // A null name yields null instead of failing in toLowerCase.
        return name == null ? null : attrs.get(name.toLowerCase());
    }

    /** The known attribute; an unknown name is an error when check is set, else a bare attribute. */
    public static RadiusAttr parseRadiusAttr(String name, boolean check) throws CyberixException {
        RadiusAttr attr = getRadiusAttr(name);
        if (attr != null) {
            return attr;
        }
        if (check) {
            // With check set, an unknown name fails with INCORRECT_RADIUS_ATTRIBUTE_NAME, carrying
            // the name.
            throw CyberixException.localized(ErrorCode.INCORRECT_RADIUS_ATTRIBUTE_NAME, name);
        }
        // The bare attribute is not registered, so each call returns a new object with table
        // radcheck, index 0 and no operators.
        return new RadiusAttr(name);
    }

    /**
     * Lets the fixed attribute getters work even before setAttrList has loaded anything; the
     * fallback then behaves as a check-table string attribute.
     */
    private static RadiusAttr known(String name) {
        RadiusAttr attr = getRadiusAttr(name);
        return attr != null ? attr : new RadiusAttr(name);
    }

    public static RadiusAttr getCleartextPassword() {
        return known("Cleartext-Password");
    }

    public static RadiusAttr getDeactivated() {
        return known("Cyberix-User-Deactivated");
    }

    public static RadiusAttr getCreateDate() {
        return known("Cyberix-User-Create-Date");
    }

    public static RadiusAttr getExpires() {
        return known("Cyberix-User-Expires");
    }

    public static RadiusAttr getUserState() {
        return known("Cyberix-User-State");
    }

    public static RadiusAttr getStateBeginDate() {
        return known("Cyberix-State-Begin-Date");
    }

    public static RadiusAttr getTrafficLimit() {
        return known("Cyberix-Traffic-Limit");
    }

    public static RadiusAttr getWorkTimeLimit() {
        return known("Cyberix-Work-Time-Limit");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isCheck() {
        return CHECK.equals(tableName);
    }

    public boolean isReply() {
        return REPLY.equals(tableName);
    }

    public boolean isCommon() {
        return COMMON.equals(tableName);
    }

    public boolean isStat() {
        return STAT.equals(tableName);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getValueTypeD() {
        return valueTypeD;
    }

    public void setValueTypeD(String valueTypeD) {
        this.valueTypeD = valueTypeD;
    }

    /** The table kind: radcheck, radreply, radcommon or radstat. */
    public String getType() {
        return tableName;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    /** The operators the attribute accepts; empty for any. */
    public List<RadiusOper> getOperators() {
        return operators;
    }

    public void setOperators(List<RadiusOper> operators) {
        this.operators = operators;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getValueHelp() {
        return valueHelp;
    }

    public void setValueHelp(String valueHelp) {
        this.valueHelp = valueHelp;
    }

    @Override
    public String toString() {
        return name;
    }
}
