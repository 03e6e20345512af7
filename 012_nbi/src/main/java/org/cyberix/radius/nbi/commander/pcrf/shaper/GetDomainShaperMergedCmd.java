/*
 * Reads the shaper document of an AP domain from the PCRF shaper storage. Each value of its
 * ssid_shaper_list sub-document becomes a merged item with the SSID name, SSID domain and four
 * rate values, and a lookup in the SSID storage adds the SSID's VLAN id. Domain access is checked
 * first through checkDomainR, whose failure comes back as a response rather than an exception. A
 * missing document or list gives an empty SSID array, and a missing SSID or non-numeric VLAN gives
 * a null VLAN id.
 */
package org.cyberix.radius.nbi.commander.pcrf.shaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.NbiDomainShaperProfileMerged;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.NbiDomainShaperProfileMergedResponse;
import org.cyberix.radius.nbi.object.response.pcrf.shaper.NbiSsidShaperProfileMerged;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.storage.pcrf.ShaperStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The VLAN shapers of the SSIDs of the AP domain DOMAIN, each merged with the VLAN id of its SSID;
 * an AP domain without shapers gives an empty list.
 */
@Component
@Lazy
public class GetDomainShaperMergedCmd extends SimpleCommander<NbiDomainShaperProfileMergedResponse> {

    @Autowired
    @Qualifier("pcrfShapersStorage")
    private ShaperStorage shaperStorage;
    @Autowired
    private SSIDStorage ssidStorage;

    @Override
    public NbiDomainShaperProfileMergedResponse handle(INbiRequest request) throws CyberixException {
        // DOMAIN is optional here and passed to the domain check as null when absent.
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // The role comes from the CLIENT_ROLE request parameter, not from RequestInfo as in the
        // other PCRF commands.
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR check = DomainUtils.checkDomainR(domain, role, false, false);
        // A failed check is answered as a response built from the check's own response, so its
        // error code reaches the caller without an exception.
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiDomainShaperProfileMergedResponse(check.getResponse());
        }
        Document doc = shaperStorage.getDomainShapers(domain);
        // Either a missing document or a missing ssid_shaper_list key leaves shapers null, which
        // the loop treats as no entries.
        Document shapers = doc == null ? null : doc.get(JsonMsgLabel.ssid_shaper_list.name(), Document.class);
        List<NbiSsidShaperProfileMerged> items = new ArrayList<>();
        // Only the values of the nested document are read; its keys play no part. The item order
        // follows the order of those values.
        for (Object value : shapers == null ? Collections.emptyList() : shapers.values()) {
            Document shaper = (Document) value;
            NbiSsidShaperProfileMerged item = new NbiSsidShaperProfileMerged();
            item.setName(shaper.getString(JsonMsgLabel.ssid_name.name()));
            item.setSsidDomain(shaper.getString(JsonMsgLabel.ssid_domain.name()));
            item.setAverageUp(number(shaper, JsonMsgLabel.average_up));
            item.setPeakUp(number(shaper, JsonMsgLabel.peak_up));
            item.setAverageDown(number(shaper, JsonMsgLabel.average_down));
            item.setPeakDown(number(shaper, JsonMsgLabel.peak_down));
            // Must run after the name and SSID domain are set, since vlanId reads them back from
            // the item.
            item.setVlanid(vlanId(item.getName(), item.getSsidDomain()));
            items.add(item);
        }
        NbiDomainShaperProfileMerged profile = new NbiDomainShaperProfileMerged();
        profile.setDomain(domain);
        profile.setSsid(items.toArray(new NbiSsidShaperProfileMerged[0]));
        NbiDomainShaperProfileMergedResponse response = new NbiDomainShaperProfileMergedResponse();
        response.setProfile(profile);
        return response;
    }

    /**
     * Accepts any numeric type stored in the document, e.g. Integer 1024 or Double 1024.7 both
     * give 1024L because longValue truncates. A missing key or a string such as "1024" gives null.
     */
    private static Long number(Document shaper, JsonMsgLabel label) {
        Object value = shaper.get(label.name());
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** The VLAN id of the SSID, null when the SSID is gone or has none. */
    private Integer vlanId(String name, String domain) throws CyberixException {
        // Without both the name and the SSID domain no lookup is made.
        if (name == null || domain == null) {
            return null;
        }
        Result<CyberixPair<Integer, NbiSsid>, CyberixException> ssid = ssidStorage.getSsidResult(name, domain,
                RequestInfo.getCurrent().getLocale());
        // An SSID the storage cannot return leaves the VLAN id null rather than failing the whole
        // list.
        if (!ssid.isOk()) {
            return null;
        }
        // The params lookup takes a list, so the single SSID is wrapped and its one result is
        // taken at index 0.
        Map<SSIDAttr, String> params = ssidStorage.getSsidListParams(Collections.singletonList(ssid.unwrap())).get(0);
        String vlan = params.get(SSIDAttr.Vlan_ID);
        // Only plain digits are accepted: "100" gives 100, while "", "-1" or " 100" give null.
        return vlan == null || !vlan.matches("\\d+") ? null : Integer.valueOf(vlan);
    }
}
