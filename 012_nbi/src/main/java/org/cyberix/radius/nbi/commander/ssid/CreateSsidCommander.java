/*
 * Handles a request to add an SSID. It reads the name, description and domain, checks any given
 * attributes, and refuses a name that already exists in the domain. It then turns the status,
 * security type and SSID type into numeric codes, using defaults when they are absent, and saves
 * the SSID. Finally it writes an audit log entry. The attribute map is changed along the way: the
 * status, security type and SSID type keys, and a VRF value of "1", are removed before saving, so
 * only the remaining attributes are stored as free-form parameters.
 */
package org.cyberix.radius.nbi.commander.ssid;

import static org.cyberix.radius.nbi.object.ErrorCode.SUCCESS;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.Security_Type;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.Ssid_Status;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.Ssid_Type;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.VRF;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.LogsFunction;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.object.ssid.SecurityType;
import org.cyberix.radius.nbi.object.ssid.SsidStatus;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.storage.pcrf.VrfStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Добавление SSID.
 */
@Lazy
@Component
@Scope(value = "prototype")
public class CreateSsidCommander extends ModifySsidCommander<NbiResponse> {

    /**
     * Used for the duplicate-name check before saving and for the save itself.
     */
    @Autowired
    protected SSIDStorage ssidStorage;

    /**
     * The qualifier picks the PCRF VRF storage bean, which is used to confirm that a requested VRF
     * exists.
     */
    @Autowired
    @Qualifier("pcrfVrfStorage")
    private VrfStorage vrfStorage;

    @Override
    public NbiResponse handle(final INbiRequest request) throws CyberixException {
        // A missing description becomes an empty string, so the stored and logged description is
        // never null.
        final String name = getSSIDName(request);
        final String descr = StringUtils.defaultString(getDescr(request));
        // If the domain lookup fails, its prepared response is returned as the result instead of
        // an exception being thrown.
        final ErrorCodeWith<String> errorCodeWithDomain =
            getDomain(request, true);

        if (!errorCodeWithDomain.isSuccess()) {
            return (NbiResponse) errorCodeWithDomain.getResponse();
        }
        final String domain = errorCodeWithDomain.getObject();

        // Attribute checks run only when the request carried at least one attribute.
        Map<SSIDAttr, String> attributes = getEmptyAttributes(request);
        if ((attributes != null) && !attributes.isEmpty()) {
            checkAttributes(attributes);
        }

        // The duplicate check runs only after the domain is known, because SSID names are unique
        // per domain, not globally.
        if (ssidStorage.isSsidExists(name, domain)) {
            // уже есть такой ССИД
            throw new CyberixException(
                ErrorCode.SSID_ALREADY_EXISTS,
                new Object[] {
                    ErrorCode.SSID_ALREADY_EXISTS.getMsg(
                        (Locale) request.getParam(
                            NbiRequestKey.LOCALE
                        ),
                        new Object[] {name, domain}
                    )
                }
            );
        }

        // Each branch below assigns all three codes, which is why they are not initialised here.
        int statusCode, securityCode, ssidTypeCode;
        if ((attributes != null) && !attributes.isEmpty()) {
            final String vrfValue = attributes.get(VRF);
            if (vrfValue != null) {
                // A VRF value of "1" is removed and never stored. Any other value must resolve
                // through the VRF storage, and a non-success reply from it becomes this request's
                // response.
                if ("1".equals(vrfValue)) {
                    attributes.remove(VRF);
                } else {
                    final NbiVrfResponse nbiVrfResp = vrfStorage.getVrf(vrfValue);
                    if (nbiVrfResp != null && nbiVrfResp.getCode() != SUCCESS.getCode()) {
                        return nbiVrfResp;
                    }
                }
            }

            // сразу рабочий ССИД, если явно не сказали
            final String statusString = attributes.get(Ssid_Status);
            if(statusString == null) {
                statusCode = SsidStatus.operational.getCode();
            } else {
                // The result of getByName is dereferenced directly, with no null check as there is
                // for the security type.
                statusCode = SsidStatus.getByName(statusString).getCode();
            }
            // The value is removed after it is read because it is saved as a dedicated code, not
            // as a stored attribute.
            attributes.remove(Ssid_Status);

            // сразу PLAIN_TEXT, если явно не сказали
            final String securityTypeString = attributes.get(Security_Type);
            if(securityTypeString == null) {
                securityCode = SecurityType.plainText.getDb();
            } else {
                final SecurityType securityType =
                    SecurityType.getByName(securityTypeString);
                if(securityType == null) {
                    throw new CyberixException(
                        "Unknown security type " + securityTypeString
                    );
                }
                securityCode = securityType.getDb();
                // TLS settings are checked only when a security type is given explicitly. The
                // default plain-text type skips this check.
                ErrorCode tlsSettingValidationResultCode = validateSsidTlsSetting(attributes);
                if (!SUCCESS.equals(tlsSettingValidationResultCode)) {
                    return NbiResponse.localized(tlsSettingValidationResultCode);
                }
            }
            attributes.remove(Security_Type);

            final String ssidtypeS = attributes.get(Ssid_Type);
            if(ssidtypeS == null) {
                ssidTypeCode = SsidType.hotspot.getNumber();
            } else {
                // Accepts either the type name or its number in string form.
                final SsidType ssidtypeT = SsidType.getByNameOrNumber(ssidtypeS);
                if (ssidtypeT == null) {
                    throw new CyberixException("Unknown ssid type " + ssidtypeS);
                }
                ssidTypeCode = ssidtypeT.getNumber();
            }
            attributes.remove(Ssid_Type);

        } else {
            // These defaults match the ones used when each individual attribute is absent.
            statusCode = SsidStatus.operational.getCode();
            securityCode = SecurityType.plainText.getDb();
            ssidTypeCode = SsidType.hotspot.getNumber();
        }

        // добавляем ССИД
        ssidStorage.addSsid(
            name, domain, descr,
            statusCode, securityCode, ssidTypeCode,
            attributes
        );

        // The client login and IP from the request go into the audit log entry.
        final String clientLogin =
            request.getStringParam(
                NbiRequestKey.CLIENT_NAME
            );
        final String clientIP =
            request.getStringParam(
                NbiRequestKey.CLIENT_IP
            );

        createLogs(
            name, domain, descr,
            attributes,
            clientLogin, clientIP,
            LogsFunction.ADD
        );

        // An empty response signals success.
        return new NbiResponse();
    }


    /**
     * Returns the inherited logs field.
     */
    @Override
    public LogsInfo getLogs() { return logs; }
}
