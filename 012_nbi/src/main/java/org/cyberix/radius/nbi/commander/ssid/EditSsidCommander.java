/*
 * Handles a request to edit an SSID found by name and domain. It can change the description,
 * rename the SSID and change its attributes. It merges the requested attributes over the stored
 * ones and saves only when something actually differs. It then writes an audit entry that includes
 * a per-attribute diff, and it applies a rename to the SSID, RADIUS-user and shaper storages. When
 * some attributes change, it asks the PCRF shaper API to be notified or to evict the SSID. PCRF
 * failures are logged and do not fail the edit.
 */
package org.cyberix.radius.nbi.commander.ssid;

import static org.cyberix.radius.nbi.object.ErrorCode.SUCCESS;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.Security_Type;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.Ssid_Status;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.Ssid_Type;
import static org.cyberix.radius.nbi.object.ssid.SSIDAttr.VRF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.LogsFunction;
import org.cyberix.radius.nbi.object.LogsInfo;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.object.ssid.SecurityType;
import org.cyberix.radius.nbi.object.ssid.SsidStatus;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.storage.pcrf.ShaperStorage;
import org.cyberix.radius.nbi.storage.pcrf.VrfStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Редактирование SSID.
 */
@Lazy
@Component
@Scope(value = "prototype")
public class EditSsidCommander extends ModifySsidCommander<NbiResponse> {

    private final SSIDStorage ssidStorage;
    private final ShaperStorage shaperStorage;
    private final VrfStorage vrfStorage;
    private final RadiusStorage radiusStorage;

    /**
     * Spring uses this constructor. The second one also assigns the inherited pcrfApi field
     * directly.
     */
    @Autowired
    public EditSsidCommander(final SSIDStorage ssidStorage,
                             @Qualifier("pcrfShapersStorage")
                             final ShaperStorage shaperStorage,
                             @Qualifier("pcrfVrfStorage")
                             final VrfStorage vrfStorage,
                             final RadiusStorage radiusStorage) {
        this.ssidStorage = ssidStorage;
        this.shaperStorage = shaperStorage;
        this.vrfStorage = vrfStorage;
        this.radiusStorage = radiusStorage;
    }

    public EditSsidCommander(final SSIDStorage ssidStorage,
                             @Qualifier("pcrfShapersStorage")
                             final ShaperStorage shaperStorage,
                             @Qualifier("pcrfVrfStorage")
                             final VrfStorage vrfStorage,
                             final RadiusStorage radiusStorage,
                             final PcrfApi pcrfApi) {
        this.ssidStorage = ssidStorage;
        this.shaperStorage = shaperStorage;
        this.vrfStorage = vrfStorage;
        this.radiusStorage = radiusStorage;
        this.pcrfApi = pcrfApi;
    }

    @Override
    public NbiResponse handle(final INbiRequest request) throws CyberixException {
        // These flags let an edit with no attribute changes still be saved when only the
        // description or the name changes.
        boolean newDescr = true;
        boolean isRename = false;
        // The current name is requested with PARAM_NOT_SPECIFIED as the error code for a missing
        // value.
        final String name = request.getStringParam(
            NbiRequestKey.NAME,
            ErrorCode.PARAM_NOT_SPECIFIED,
            "name",
            true
        );
        String descr = getDescr(request);
        final ErrorCodeWith<String> errorCodeWithDomain =
                getDomain(request, false);
        if (!errorCodeWithDomain.isSuccess()) {
            return (NbiResponse) errorCodeWithDomain.getResponse();
        }
        final String domain = errorCodeWithDomain.getObject();
        final String newName = request.getStringParam(NbiRequestKey.NEW_NAME);
        // The locale comes from the current RequestInfo, not from a request parameter.
        final Locale locale = RequestInfo.getCurrent().getLocale();
        Map<SSIDAttr, String> attributes = getEmptyAttributes(request);
        Log.l.debug("Got attributes: " + attributes);

        // The pair holds the SSID's storage index and its current data. The index is the key used
        // for reading parameters and for saving.
        final CyberixPair<Integer, NbiSsid> pair =
                this.ssidStorage.getSsid(name, domain, locale);

        // A null or empty attribute map is replaced by a new HashMap, so the later isEmpty check
        // and the merge work on a real map.
        if (attributes == null || attributes.isEmpty()) {
            attributes = new HashMap<>();
        }

        // идентификатор ССИД
        final Integer ssidIndex = pair.getParamOne();
        final NbiSsid ssid = pair.getParamTwo();

        //если не задано новое описание
        if (descr == null || ssid.getDescr().equals(descr)) {
            newDescr = false;
            // используем старое
            descr = ssid.getDescr();
        }
        if (!StringUtils.isEmpty(newName)) { //задано новое имя
            isRename = true;
            // The duplicate check runs before the format check, so an existing name is reported as
            // SSID_ALREADY_EXISTS even when its format is invalid.
            if (this.ssidStorage.isSsidExists(newName, domain)) { // проверим наличие другого ССИД в этом домене
                return new NbiResponse(ErrorCode.SSID_ALREADY_EXISTS,
                        ErrorCode.SSID_ALREADY_EXISTS.getMsg(locale,
                                new Object[]{newName, domain}));
            }
// Проверка на допустимые символы имени
            if (!newName.equals(newName.trim()) || !newName.matches("^[ a-zA-Z0-9_\\-\\.!]{1,32}$")) {
                return NbiResponse.localized(ErrorCode.INCORRECT_SSID_NAME, newName);
            }
        }
        // With no attributes, no new description and no rename, nothing is read or written.
        if (attributes.isEmpty() && !newDescr && !isRename) {
            //пусто или нет изменений
            return new NbiResponse();
        }
        //получим атрибуты существующего ССИД
        final Map<SSIDAttr, String> oldAttrMap =
                this.ssidStorage.getSsidParams(ssidIndex);

        List<NbiParameter> ssidAtrList = Arrays.asList(ssid.getAttr());

        Log.l.debug("Attr List: %s", ssidAtrList);
// в ssid.getAttr Ssid_Type хранится не в виде строки, а в виде значения "0" или "1",
// поэтому заменим его на строковое значение типа
       ssidAtrList.stream()
                .filter(e1 -> Ssid_Type.equals(SSIDAttr.getByName(e1.getName())))
                .forEach(e1 -> {
                    String val = "0".equals(e1.getValue()) ? "hotspot" : "enterprise";
                    oldAttrMap.put(SSIDAttr.getByName(e1.getName()), val);
                });

        Log.l.debug("ssid: %s", ssid);
        Log.l.debug("attributes: %s", attributes);
        Log.l.debug("oldAttrMap: %s", oldAttrMap);

        // The diff text is built at this point, before the loop below overwrites more entries from
        // ssid.getAttr(). It compares the requested values with these stored parameters.
        String logsInfoParameters = getEditLogsInfoParameters(oldAttrMap, attributes);

        // Each value here replaces the entry for the same key, Ssid_Type in its name form. Names that are
        // not exact SSIDAttr constant names are logged and skipped.
        if (ssid.getAttr() != null) {
            for (final NbiParameter parameter : ssid.getAttr()) {
                try {
                    SSIDAttr attr = SSIDAttr.valueOf(parameter.getName());
                    oldAttrMap.put(attr, Ssid_Type.equals(attr)
                            ? String.valueOf(SsidType.getByNameOrNumber(parameter.getValue())) : parameter.getValue());
                } catch (Exception ex) {
                    Log.l.error("Failed to find SSID attribute '%s'", parameter.getName());
                }
            }
        }

        // A null or empty result means that no requested attribute differs from the stored value.
        final List<SSIDAttr> newAttrs = this.checkValues(oldAttrMap, attributes);
        Log.l.debug("newAttrs: %s", newAttrs);
        if ((newAttrs != null && !newAttrs.isEmpty()) || newDescr || isRename) {
            //есть изменения, сохранить со старыми значениями
            attributes = this.mergeValues(oldAttrMap, attributes);
            Log.l.debug("merged: %s", attributes);

            // TLS settings are checked on the merged map, not only on the requested changes.
            ErrorCode tlsSettingValidationResultCode = validateSsidTlsSetting(attributes);
            if (!SUCCESS.equals(tlsSettingValidationResultCode)) {
                return NbiResponse.localized(tlsSettingValidationResultCode);
            }

            // The VRF is resolved only when the VRF value itself changed. It follows the same rule
            // as on creation: "1" is dropped, and any other value must resolve successfully.
            if(newAttrs != null && newAttrs.contains(VRF)) {
                final String vrfValue = attributes.get(VRF);
                if ("1".equals(vrfValue)) {
                    attributes.remove(VRF);
                } else {
                    final NbiVrfResponse nbiVrfResp = vrfStorage.getVrf(vrfValue);
                    if (nbiVrfResp != null && nbiVrfResp.getCode() != SUCCESS.getCode()) {
                        return nbiVrfResp;
                    }
                }
            }

            final int status;
            final String value = attributes.get(Ssid_Status);
            if(value == null) {
                status = SsidStatus.operational.getCode();
            } else {
                // As on creation, the status is assumed to resolve by name because its result is
                // dereferenced without a check.
                status = SsidStatus.getByName(value).getCode();
            }
            attributes.remove(Ssid_Status);

            final int security;
            final String securityS = attributes.get(Security_Type);
            if(securityS == null) {
                security = SecurityType.plainText.getDb();
            } else {
                SecurityType securityT = SecurityType.getByName(securityS);
                if(securityT == null) {
                    // An unknown security type or SSID type returns a FAILED response here,
                    // whereas creation throws CyberixException.
                    return new NbiResponse(
                            ErrorCode.FAILED,
                            ErrorCode.FAILED.getMsg(
                                    locale,
                                    new Object[]{
                                            "Unknown security type" + securityS
                                    }
                            )
                    );
                }
                security = securityT.getDb();
            }
            attributes.remove(Security_Type);

            final int ssidtype;
            final String ssidtypeS = attributes.get(Ssid_Type);
            if(ssidtypeS == null) {
                ssidtype = SsidType.hotspot.getNumber();
            }
            else {
                final SsidType ssidtypeT =
                        SsidType.getByNameOrNumber(ssidtypeS);
                if(ssidtypeT == null) {
                    return new NbiResponse(
                            ErrorCode.FAILED,
                            ErrorCode.FAILED.getMsg(
                                    locale,
                                    new Object[]{
                                            "Unknown SSID type " + ssidtypeS
                                    }
                            )
                    );
                }
                ssidtype = ssidtypeT.getNumber();
            }
            attributes.remove(Ssid_Type);

            // The SSID is saved by index under its old name. The rename happens afterwards, in a
            // separate step.
            ssidStorage.editSsid(
                    ssidIndex,
                    descr,
                    status, security,
                    ssidtype, attributes
            );

            Log.l.debug("Ssid storage after save: %s", ssidStorage.getSsidParams(ssidIndex));

            final String clientLogin =
                    request.getStringParam(
                            NbiRequestKey.CLIENT_NAME
                    );
            final String clientIP =
                    request.getStringParam(
                            NbiRequestKey.CLIENT_IP
                    );

            // The log entry uses the new name when renaming. The attribute diff is appended only
            // when a log with info text exists.
            createLogs(
                    isRename ? newName : name, domain, descr,
                    attributes,
                    clientLogin, clientIP,
                    LogsFunction.EDIT
            );
            if (logs != null && logs.getInfo() != null) {
                logs.getInfo().append(logsInfoParameters);
            }

            if (isRename) {
                Log.l.debug("Rename ssid from  %s to %s", name, newName);
                // A bare NbiSsid carrying only the old name and domain identifies the SSID to each
                // storage.
                NbiSsid currSsid = new NbiSsid();
                currSsid.setName(name);
                currSsid.setDomain(domain);
                this.ssidStorage.renameSSID(currSsid, newName);
                this.radiusStorage.changeUsersSSID(currSsid, newName);
                this.shaperStorage.renameSSID(currSsid, newName);
            }

            // PCRF calls happen only when at least one attribute changed. Edits that only rename
            // or change the description skip them, and so does a missing shaper API.
            if (newAttrs != null) {
                if (this.pcrfApi.getShaperApi() != null) {
                    for (final SSIDAttr attr : newAttrs) {
                        // The first changed attribute flagged for PCRF triggers one
                        // notifySsidChanged call. The break stops further calls even if several
                        // flagged attributes changed.
                        if (attr.isNotifyPcrf()) {
                            // The new name is used when given, because the rename has already been
                            // applied.
                            final String ssidName = (StringUtils.isBlank(newName)) ?
                                    name :
                                    newName;

                            try {
                                Reply reply = this.pcrfApi.getShaperApi()
                                        .notifySsidChanged(
                                                ssidName, domain, null
                                        );
                                PcrfReplyValidator.validate(
                                        reply, RequestInfo.getCurrent()
                                                .getLocale()
                                );
                            } catch (Exception e) {
                                String cmd = String.format(
                                        "notifySsidChanged(%s, %s)", ssidName,
                                        domain
                                );
                                Log.http.error(
                                        ErrorCode.PCRF_API_ERROR.getMsg(
                                                RequestInfo.getCurrent()
                                                        .getLocale(),
                                                new Object[]{cmd,
                                                        e.getMessage()}), e
                                );
                            }
                            break;
                        }
                    }
                }

                // Eviction happens when the security type or SSID type changed, and it is called
                // with the original name even after a rename.
                if ((newAttrs.contains(Security_Type) ||
                        newAttrs.contains(Ssid_Type)) &&
                        this.pcrfApi.getShaperApi() != null) {
                    try {
                        Reply reply = this.pcrfApi.getShaperApi()
                                .evictSsid(
                                        name, domain, null
                                );
                        PcrfReplyValidator.validate(
                                reply, RequestInfo.getCurrent()
                                        .getLocale()
                        );
                    } catch (Exception e) {
                        String cmd = String.format(
                                "evictSsid(%s, %s)", name,
                                domain
                        );
                        Log.http.error(
                                ErrorCode.PCRF_API_ERROR.getMsg(
                                        RequestInfo.getCurrent()
                                                .getLocale(),
                                        new Object[]{cmd,
                                                e.getMessage()}
                                ), e
                        );
                    }
                }
            }
            // Success is returned even when a PCRF call failed.
            return new NbiResponse();
        }
        //нет изменений
        return new NbiResponse();
    }

    /**
     * Проверяет, есть ли изменения в данных
     *
     * @param oldValues предыдущие значения
     * @param newValues новые значения
     * @return список изменившихся атрибутов или null, если изменений нет
     */
    private List<SSIDAttr> checkValues(
            final Map<SSIDAttr, String> oldValues,
            final Map<SSIDAttr, String> newValues) {
        // The list is created only when the first difference is found, so the caller gets null
        // rather than an empty list when nothing changed.
        List<SSIDAttr> changed = null;
        // Only keys in the new map are compared, so stored attributes absent from the request are
        // never reported as changed. For example, old {VRF="1"} and new {VRF="2", Ssid_Status="x"}
        // give [VRF, Ssid_Status].
        for (final SSIDAttr attr : newValues.keySet()) {
            final String value = oldValues.get(attr);
            if (value == null || !value.equals(newValues.get(attr))) {
                //значения отличаются
                if (changed == null) {
                    changed = new ArrayList<>();
                }
                changed.add(attr);
            }
        }
        Log.l.debug("Returning checked values: %s", changed);
        return changed;
    }

    /**
     * Builds numbered lines for every requested attribute. Keys with no stored value are marked
     * ADDED, keys with different values are marked CHANGED and show the old value, and unchanged
     * keys carry no marker. For example, old {VRF="1"} and new {VRF="2"} give " - 1) CHANGED VRF=2
     * (was 1)".
     */
    private String getEditLogsInfoParameters(Map<SSIDAttr, String> oldAttrs, Map<SSIDAttr, String> newAttrs) {
        // 512 is only the starting capacity. The builder grows as needed.
        StringBuilder sb = new StringBuilder(512);
        int ic = 1;
        sb.append("\n == Parameters ==\n");
        for (Map.Entry<SSIDAttr, String> entry : newAttrs.entrySet()) {
            boolean added = false;
            boolean changed = false;
            String oldValue = oldAttrs.get(entry.getKey());
            if (oldValue == null) {
                added = true;
            } else {
                if (!oldValue.equals(entry.getValue())) {
                    changed = true;
                }
            }
            sb.append(" - ");
            sb.append(ic);
            sb.append(") ");
            if (added) {
                sb.append("ADDED ");
            }
            if (changed) {
                sb.append("CHANGED ");
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
            if (changed) {
                sb.append(" (was ");
                sb.append(oldValue);
                sb.append(")");
            }
            sb.append('\n');
            ic++;
        }
        return sb.toString();
    }

    /**
     * Returns the inherited logs field that the edit path appends its diff to.
     */
    @Override
    public LogsInfo getLogs() {
        return logs;
    }

}
