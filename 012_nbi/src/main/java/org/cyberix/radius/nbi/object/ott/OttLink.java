package org.cyberix.radius.nbi.object.ott;

import java.util.Calendar;
import org.cyberix.radius.nbi.object.response.NbiParameter;

/**
 * An OTT link (table xauth of the ott DB): the IPsec login and password of an access point (by MAC)
 * at an ESR, with its parameters (ap_domain, key, strict).
 */
public class OttLink {
    private String mac;
    private String esrIp;
    private String login;
    private String password;
    private Calendar createDate;
    private NbiParameter[] parameter;

    public OttLink() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getEsrIp() {
        return esrIp;
    }

    public void setEsrIp(String esrIp) {
        this.esrIp = esrIp;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Calendar getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Calendar createDate) {
        this.createDate = createDate;
    }

    public NbiParameter[] getParameter() {
        return parameter;
    }

    public void setParameter(NbiParameter[] parameter) {
        this.parameter = parameter;
    }

    /** Parameters of a link that are columns of xauth. */
    public enum ParamsEnum {
        ap_domain, key, strict
    }
}
