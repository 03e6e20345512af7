package org.cyberix.radius.nbi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.cyberix.radius.nbi.commander.domain.GetDomainsByParamsCommander;
import org.cyberix.radius.nbi.commander.profile.CreateProfileLinkCommander;
import org.cyberix.radius.nbi.commander.profile.CreateTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.GetInitLinkParamListCommander;
import org.cyberix.radius.nbi.commander.profile.GetInitStatusCommander;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkByDomain;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkByNodeDomain;
import org.cyberix.radius.nbi.commander.profile.RemoveRuleLinkCommander;
import org.cyberix.radius.nbi.commander.profile.RemoveTechnicalProfileCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveRuleLinkListCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveRulesListCommander;
import org.cyberix.radius.nbi.commander.ssid.CreateSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.DesyncSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.EditSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.GetAPDomainListBySSIDCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByIpCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveNasListBySsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDByWebPortalCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListV2Commander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDListV3Commander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidListByNasCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSsidListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveUserListBySsidCommander;
import org.cyberix.radius.nbi.commander.ssid.SetSSIDByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.SetSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.SyncSsidCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiCodeAsyncTasksResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileLinkResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeSsidResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomainTotalResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsidArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiTaskIdListResponse;
import org.cyberix.radius.nbi.service.Northbound;

/**
 * The public methods are named in UpperCamelCase, which this FindBugs rule flags. Suppressing it
 * keeps those names as they are.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

    /**
     * Interface to physical nbi service, which will be work with Radius.
     */
    private final Northbound service;


    /**
     * Create SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @param descr  the description SSID.
     * @param params the SSID parameters.
     * @return the response of result create SSID.
     */
    public NbiResponse CreateSSID(String name, String domain, String descr, NbiParameter... params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // A null varargs array still yields an empty ATTR_LIST below, so the key is always
        // present. A null element inside the array throws NullPointerException at getName.
        if (params != null) {
            // Each parameter becomes its own map, keeping input order and repeated names. For
            // example, ("vlan","10"), ("vlan","20") gives [{NAME=vlan, VALUE=10}, {NAME=vlan,
            // VALUE=20}]. The NAME key inside these maps is separate from the request's top-level
            // NAME, which holds the SSID name.
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        return service.handle(CreateSsidCommander.class, request);
    }


    /**
     * Edit SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @param descr  the description SSID.
     * @param params the SSID parameters.
     * @return the response of result edit SSID.
     */
    public NbiResponse EditSSID(String name, String domain, String descr, NbiParameter... params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // Same conversion as CreateSSID: null varargs gives an empty list, and a null element
        // throws NullPointerException.
        if (params != null) {
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        return service.handle(EditSsidCommander.class, request);
    }


    /**
     * Edit SSID and its name.
     *
     * @param name    the name of the SSID.
     * @param newName the new name of the SSID.
     * @param domain  the SSID domain.
     * @param descr   the description SSID.
     * @param params  the SSID parameters.
     * @return the response of result edit SSID.
     */
    public NbiResponse EditSSIDAndName(String name, String newName, String domain, String descr, NbiParameter... params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, newName);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // Same conversion as CreateSSID: null varargs gives an empty list, and a null element
        // throws NullPointerException.
        if (params != null) {
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        // Goes to the same commander as EditSSID. Only the extra NEW_NAME key makes this a rename
        // as well as an edit.
        return service.handle(EditSsidCommander.class, request);
    }


    /**
     * Remove SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSID(String name, String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveSsidCommander.class, request);
    }


    /**
     * Retrieve SSID.
     *
     * @param name   the name of the SSID.
     * @param domain the SSID domain.
     * @return the response of SSID info or error.
     */
    public NbiCodeSsidResponse RetrieveSSID(String name, String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveSsidCommander.class, request);
    }


    /**
     * Retrieve list SSID.
     *
     * @param params additional SSID filter params
     * @return the response of SSID list or error.
     */
    public NbiCodeNameDomainResponse RetrieveSSIDList(NbiParameter[] params) {
        INbiRequest request = new NbiRequestImpl();
        List<Map<INbiRequest.NbiRequestKey, String>> attrCol
            = new ArrayList<Map<INbiRequest.NbiRequestKey, String>>();
        // Same conversion as CreateSSID. With no filters the request carries an empty list rather
        // than no ATTR_LIST key.
        if (params != null) {
            for (NbiParameter attr : params) {
                Map<INbiRequest.NbiRequestKey, String> attrPars
                    = new HashMap<INbiRequest.NbiRequestKey, String>();
                attrPars.put(INbiRequest.NbiRequestKey.NAME, attr.getName());
                attrPars.put(INbiRequest.NbiRequestKey.VALUE, attr.getValue());
                attrCol.add(attrPars);
            }
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attrCol);
        return service.handle(RetrieveSsidListCommander.class, request);
    }


    /**
     * Retrieve list SSID.
     *
     * @param domain domain for search SSID
     * @return the response of SSID list or error.
     */
    public NbiCodeNameDomainResponse RetrieveSSIDListByDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveSSIDListByDomainCommander.class, request);
    }


    /**
     * Retrieve list SSID V2.
     *
     * @param name      ssid name filter
     * @param domain    ssid ssidDomain filter
     * @param count     records in response
     * @param page      current number page
     * @param orderBy   field for sort out list
     * @param orderType asc or desc
     * @return the response of SSID list or error.
     */
    public NbiSsidArrayResponse RetrieveSSIDListV2(String name, String domain, Integer count, Integer page, String orderBy, String orderType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // COUNT and PAGE are boxed Integers and are set even when null. Every filter and sort key
        // is always present in the request, with a null value when the caller omits it.
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveSSIDListV2Commander.class, request);
    }


    /**
     * Retrieve list SSID V3.
     *
     * @param skip   number items from the start
     * @param count  records in response
     * @param params additional SSID filter params
     * @return the response of SSID list or error.
     */
    public NbiNameDomainTotalResponse RetrieveSSIDListV3(Integer skip, Integer count, NbiParameter[] params) {
        INbiRequest request = new NbiRequestImpl();
        Properties properties = new Properties();
        if (params != null) {
            for (NbiParameter attr : params) {
                // For parameters ("a","1"), ("a","2") the request ends up with only a=2.
                properties.setProperty(attr.getName(), attr.getValue());
            }
        }
        // ATTR_LIST here holds a Properties object, not the list of name/value maps built by
        // RetrieveSSIDList, so the commander has to read a different shape. Properties is a
        // Hashtable: a repeated parameter name keeps only its last value, input order is lost, and
        // a null name or value throws NullPointerException.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, properties);

        // SKIP and COUNT are boxed and may be null. They are stored unchanged, with no range check
        // here.
        request.setParam(INbiRequest.NbiRequestKey.SKIP, skip);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);

        return service.handle(RetrieveSSIDListV3Commander.class, request);
    }


    @Deprecated
    public NbiCodeResponse SetSSIDByIp(String nasIp, String ssidName, String ssidDomain) {
        // The arguments are ignored and the service is never called. Every call returns
        // OBSOLETE_AND_NOT_SUPPORTED with that code's default message.
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }


    /**
     * Set SSID by NAS Mac.
     *
     * @param nasMac     the Mac address of the NAS to which you need to set SSID.
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result set SSID or error code.
     */
    public NbiCodeAsyncTasksResponse SetSSIDByMac(String nasMac, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        // The NAS MAC goes under MAC, and the SSID's name and domain go under NAME and DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.MAC, nasMac);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        return service.handle(SetSSIDByMacCommander.class, request);
    }

    /**
     * Sync SSID
     *
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @param nasKey     the NAS key
     * @return the response of result set SSID or error code.
     */
    public NbiTaskIdListResponse SyncSSID(String ssidName, String ssidDomain, String nasKey) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // NAS_KEY is set even when null.
        request.setParam(INbiRequest.NbiRequestKey.NAS_KEY, nasKey);
        return service.handle(SyncSsidCommander.class, request);
    }

    /**
     * Sync SSID after edit
     *
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @param nasKey     the NAS key
     * @param oldName    the old name of the SSID.
     * @return the response of result set SSID or error code.
     */
    public NbiTaskIdListResponse SyncSSIDAfterEdit(String ssidName, String ssidDomain,
                                                   String nasKey, String oldName) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAS_KEY, nasKey);
        request.setParam(INbiRequest.NbiRequestKey.OLD_NAME, oldName);
        // Goes to the same commander as SyncSSID. Only the extra OLD_NAME key marks the sync as
        // following a rename.
        return service.handle(SyncSsidCommander.class, request);
    }

    /**
     * Sets the same three keys as SyncSSID but sends them to DesyncSsidCommander, so callers of
     * the two differ only in the commander they reach.
     */
    public NbiTaskIdListResponse DesyncSSID(String ssidName, String ssidDomain, String nasKey) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAS_KEY, nasKey);
        return service.handle(DesyncSsidCommander.class, request);
    }


    /**
     * Set SSID by NAS domain.
     *
     * @param nasDomain  name of domain, which contain NAS
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result set SSID or error code.
     */
    public NbiCodeAsyncTasksResponse SetSSIDByDomain(String nasDomain, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        // The SSID's own domain goes under DOMAIN and the NAS domain under NAS_DOMAIN, although
        // the parameter list puts nasDomain first. Swapping either pair silently targets the wrong
        // domain.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(SetSsidByDomainCommander.class, request);
    }


    /**
     * Remove SSID by Ip
     *
     * @param nasIp      the NAS IP
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSIDByIp(String nasIp, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.IP, nasIp);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // Unlike the other methods, this passes the operation name as a string to the
        // three-argument handle overload. The string is written out by hand, so renaming the
        // method does not change it.
        return service.handle("RemoveSSIDByIp", RemoveSsidByIpCommander.class, request);
    }


    /**
     * Remove SSID by NAS Mac.
     *
     * @param nasMac     the NAS Mac
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSIDByMac(String nasMac, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.MAC, nasMac);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // Passes a hand-written operation name to the three-argument handle overload, the same way
        // RemoveSSIDByIp does.
        return service.handle("RemoveSSIDByMac", RemoveSsidByMacCommander.class, request);
    }


    /**
     * Remove SSID by NAS domain.
     *
     * @param nasDomain  name of domain, which contain NAS
     * @param ssidName   the name of the SSID.
     * @param ssidDomain the domain of the SSID.
     * @return the response of result remove SSID.
     */
    public NbiResponse RemoveSSIDByDomain(String nasDomain, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        // Same key mapping as SetSSIDByDomain: ssidDomain goes to DOMAIN and nasDomain to
        // NAS_DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(RemoveSsidByDomainCommander.class, request);
    }


    /**
     * Get access points domains list by ssid name and ssid domain
     */
    public NbiCodeNameResponse GetAPDomainListBySSID(String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        return service.handle(GetAPDomainListBySSIDCommander.class, request);
    }


    /**
     * Get domains which fit to filter parameters
     *
     * @param params filter parameters
     * @return the response of domain list or error code.
     */
    public NbiCodeNameResponse GetDomainsByParams(NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        // The NbiParameterArray is stored as given, without building a list or Properties, and it
        // may be null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);
        return service.handle(GetDomainsByParamsCommander.class, request);
    }


    @Deprecated
    public NbiResponse RenameSSID(String currName, String newName, String domain) {
        // The arguments are ignored and the service is never called. The result is always
        // OBSOLETE_AND_NOT_SUPPORTED.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }


    /**
     * Retrieve SSID list by NAS.
     *
     * @param ssidDomain name of domain of SSID
     * @param nasIp      IP NAS
     * @param nasMac     MAC NAS
     * @return the response of SSID list or error code.
     */
    public NbiCodeNameDomainResponse RetrieveSSIDListByNas(String ssidDomain, String nasIp, String nasMac) {
        INbiRequest request = new NbiRequestImpl();
        // All three keys are set even when null, so the commander sees which of IP and MAC was
        // left out.
        request.setParam(INbiRequest.NbiRequestKey.IP, nasIp);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        request.setParam(INbiRequest.NbiRequestKey.MAC, nasMac);
        return service.handle(RetrieveSsidListByNasCommander.class, request);
    }


    /**
     * Get user list which assign current SSID.
     *
     * @param ssidName   current SSID
     * @param ssidDomain domain of current SSID
     * @return the response of result user list or error code.
     */
    public NbiCodeNameDomainResponse RetrieveUserListBySSID(String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        return service.handle(RetrieveUserListBySsidCommander.class, request);
    }


    /**
     * Get NAS list which assign current SSID.
     *
     * @param nasDomain  name of domain, which contain NAS
     * @param ssidName   current SSID
     * @param ssidDomain domain of current SSID
     * @return the response of result NAS list or error code.
     */
    public NbiCodeNasResponse RetrieveNasListBySSID(String nasDomain, String ssidName, String ssidDomain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ssidName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ssidDomain);
        // nasDomain goes under NAS_DOMAIN, so it is not confused with the SSID domain under
        // DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(RetrieveNasListBySsidCommander.class, request);
    }


    /**
     * Order create new initial rule.
     *
     * @param ruleName   name of initial rule.
     * @param ruleDomain domain of initial rule.
     * @param deviceType type of device/NAS which connect to this rule.
     * @param descr      description
     * @param parameter  parameters of rule
     * @return the response of result made initial rule.
     */
    public NbiResponse CreateInitRule(String ruleName,
                                      String ruleDomain,
                                      String deviceType,
                                      String descr,
                                      NbiParameter... parameter) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        // The device type goes under TYPE, next to the rule's name and domain.
        request.setParam(INbiRequest.NbiRequestKey.TYPE, deviceType);
        // The varargs array is stored as is and is not converted to name/value maps as in
        // CreateSSID. A call with no parameters stores an empty array, while an explicit null
        // stores null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, parameter);
        return service.handle(CreateTechnicalProfileCommander.class, request);
    }


    /**
     * Order remove initial rule.
     *
     * @param ruleName   name of initial rule.
     * @param ruleDomain domain of initial rule.
     * @param deviceType type of device/NAS which connect to this rule.
     * @return the response of result removed initial rule.
     */
    public NbiResponse RemoveInitRule(String ruleName,
                                      String ruleDomain,
                                      String deviceType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.TYPE, deviceType);
        return service.handle(RemoveTechnicalProfileCommander.class, request);
    }


    /**
     * Retrieve rule info.
     *
     * @param name       name of rule
     * @param domain     domain of rule
     * @param deviceType type of device
     * @return parameters of rule
     */
    public NbiCodeProfileResponse RetrieveRuleList(String name,
                                                   String domain,
                                                   String deviceType) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TYPE, deviceType);
        return service.handle(RetrieveRulesListCommander.class, request);
    }


    /**
     * Create initial rule link.
     *
     * @param keys        deviceKey connection strings of device. Example:<br>
     *               <key>MAC</key><br>
     *               <key>mac=00.14.22.c2.35.4c</key><br>
     *               <key>IP=192.168.56.1</key><br>
     * @param ruleName   name of rule that should be linked to device
     * @param ruleDomain domain of rule that should be linked to device
     * @param nodeDomain device domain that should be linked to rule
     * @param deviceName default name of device, not necessarily
     * @param params     parameters of model, not necessarily
     * @return response of rule creation
     */
    public NbiCodeProfileLinkResponse CreateRuleLink(NbiKeyArray keys,
                                                     String ruleName,
                                                     String ruleDomain,
                                                     String nodeDomain,
                                                     String deviceName,
                                                     NbiParameter[] params) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, keys);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.NODE_DOMAIN, nodeDomain);
        // The device name is carried under NEW_NAME, because NAME already holds the rule name. The
        // node domain goes under NODE_DOMAIN, apart from the rule domain under DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, deviceName);
        // The raw array is stored, and it may be null, since the parameters are described as not
        // necessarily given.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);
        return service.handle(CreateProfileLinkCommander.class, request);
    }


    /**
     * Retrieve initial link parameter list.
     *
     * @return parameters of initial link
     */
    public NbiCodeParameterListResponse GetInitLinkParamList() {
        // The request carries no keys. The commander needs no input.
        INbiRequest request = new NbiRequestImpl();
        return service.handle(GetInitLinkParamListCommander.class, request);
    }


    /**
     * Remove initial link.
     *
     * @param keys deviceKey connection strings of device. Example:<br>
     *             <key>MAC</key><br>
     *             <key>mac=00.14.22.c2.35.4c</key><br>
     *             <key>IP=192.168.56.1</key><br>
     * @return response of removing initial link
     */
    public NbiResponse RemoveRuleLink(NbiKeyArray keys) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, keys);
        return service.handle(RemoveRuleLinkCommander.class, request);
    }


    /**
     * Remove initial link.
     *
     * @param domain domain of removed links
     * @return response of removing initial link
     */
    public NbiResponse RemoveRuleLinkByRuleDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        // The rule domain goes under DOMAIN. RemoveRuleLinkByNodeDomain uses the same key for a
        // device domain, so the commander class alone decides how it is read.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveRuleLinkByDomain.class, request);
    }


    /**
     * Remove initial link.
     *
     * @param domain domain of removed devices
     * @return response of removing initial link
     */
    public NbiResponse RemoveRuleLinkByNodeDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        // The node domain also goes under DOMAIN, not NODE_DOMAIN as in CreateRuleLink. Its
        // meaning depends on the commander class.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveRuleLinkByNodeDomain.class, request);
    }


    /**
     * Retrieve initial link info.
     *
     * @param deviceKey connection strings of device. Example:<br>
     *             <key>MAC</key><br>
     *             <key>mac=00.14.22.c2.35.4c</key><br>
     *             <key>IP=192.168.56.1</key><br>
     * @param ruleName name of link rule
     * @param ruleDomain domain of link rule
     * @param nodeDomain domain of device
     * @return initial link info
     */
    public NbiCodeProfileLinkResponse RetrieveRuleLinkList(String deviceKey,
                                                           String ruleName,
                                                           String ruleDomain,
                                                           String nodeDomain) {
        INbiRequest request = new NbiRequestImpl();
        // KEYS holds a single String here, while CreateRuleLink and RemoveRuleLink store an
        // NbiKeyArray under the same key.
        request.setParam(INbiRequest.NbiRequestKey.KEYS, deviceKey);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);
        request.setParam(INbiRequest.NbiRequestKey.NODE_DOMAIN, nodeDomain);
        return service.handle(RetrieveRuleLinkListCommander.class, request);
    }


    /**
     * Retrieve NAS initialization status
     *
     * @param mac MAC address of device.
     * @return initialization status
     */
    public NbiCodeResponse GetInitStatus(String mac) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        return service.handle(GetInitStatusCommander.class, request);
    }


    /**
     * Retrieve ssid list by ui-redirect
     *
     * @param webPortal ui address
     * @return response
     */
    public NbiCodeNameDomainResponse RetrieveSSIDListByWebPortal(String webPortal) {
        INbiRequest request = new NbiRequestImpl();
        // The portal address travels under the NAME key.
        request.setParam(INbiRequest.NbiRequestKey.NAME, webPortal);
        return service.handle(RetrieveSSIDByWebPortalCommander.class, request);
    }

    public NbiCodeNameDomainResponse RetrieveSSIDListByWebPortal2(String webPortal) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, webPortal);
        // This is the only difference from RetrieveSSIDListByWebPortal. The flag is passed as the
        // string "true", not as a Boolean.
        request.setParam(INbiRequest.NbiRequestKey.NOERROR, "true");
        return service.handle(RetrieveSSIDByWebPortalCommander.class, request);
    }

}
