/*
 * Collects one audit entry. Who acted and from which host, the kind of object and the action are
 * fixed at construction. The creation time is taken when the object is made. Descriptive details,
 * the info text and the result flag are filled in afterwards through setters. Every optional field
 * starts null until set.
 */
package org.cyberix.radius.nbi.object;

import java.util.Date;

/**
 * One audit record for the LOGS table, built by a commander and written by LogStorage after the
 * command has run.
 */
public class LogsInfo {
    private final String login;
    private final String userHost;
    private final LogsMode mode;
    private final LogsFunction function;
    /**
     * Taken when the object is built, so the record carries construction time rather than the
     * moment it is written.
     */
    private final Date createDate = new Date();
    private String name;
    private String nodePath;
    private String fullType;
    private String subName;
    private String subIndex;
    private String subDomain;
    private String paramName;
    private String oldValue;
    private String newValue;
    /**
     * Held by reference: a caller that keeps appending to the builder after setInfo changes what
     * the record will contain.
     */
    private StringBuilder info;
    private LogResultFlag resultFlag;
    private StringBuilder resultText;

    /**
     * Only these four values are required; each may still be null, since nothing here checks them.
     */
    public LogsInfo(String login, String userHost, LogsMode mode, LogsFunction function) {
        this.login = login;
        this.userHost = userHost;
        this.mode = mode;
        this.function = function;
    }

    public String getLogin() {
        return login;
    }

    public String getUserHost() {
        return userHost;
    }

    public LogsMode getMode() {
        return mode;
    }

    public LogsFunction getFunction() {
        return function;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodePath() {
        return nodePath;
    }

    public String getFullType() {
        return fullType;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(String subIndex) {
        this.subIndex = subIndex;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    /**
     * Any object is stored as its String.valueOf text; null stays null rather than becoming the
     * text "null".
     */
    public void setNewValue(Object newValue) {
        this.newValue = newValue == null ? null : String.valueOf(newValue);
    }

    public StringBuilder getInfo() {
        return info;
    }

    public void setInfo(StringBuilder info) {
        this.info = info;
    }

    public LogResultFlag getResultFlag() {
        return resultFlag;
    }

    public void setResultFlag(LogResultFlag resultFlag) {
        this.resultFlag = resultFlag;
    }

    public StringBuilder getResultText() {
        return resultText;
    }

    @Override
    public String toString() {
        // Leaves out the node path, type, index, parameter, old and new values, and result fields.
        return "LogsInfo{" + login + "@" + userHost + ", " + mode + " " + function + ", " + name + ", " + subName
                + ", " + subDomain + ", " + info + "}";
    }
}
