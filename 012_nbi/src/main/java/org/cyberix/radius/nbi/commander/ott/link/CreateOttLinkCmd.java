package org.cyberix.radius.nbi.commander.ott.link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.codegen.OttDocument;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.commander.ott.GetOttConfigCmd;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.ott.EsrOtt;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkResponse;
import org.cyberix.radius.nbi.object.ott.OttLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.EmsTreeStorage;
import org.cyberix.radius.nbi.storage.ott.OttXauthStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Links an access point (MAC) to an OTT ESR and gives it its IPsec login and password: at the ESR
 * of the address IP, or else at the least loaded OTT ESR of the node of the AP's domain (parameter
 * ap_domain of ATTR); an ESR serves as many links as the OTT configuration gives its subtype. With
 * onlyCheck=true the link is only made up, not stored.
 */
@Component
@Lazy
public class CreateOttLinkCmd extends SimpleCommander<NbiOttLinkResponse> {

    /** Parameters of the link request that are not columns of the link. */
    public enum Attr {
        onlyCheck
    }

    @Autowired
    private OttXauthStorage ottXauthStorage;
    @Autowired
    private EmsTreeStorage emsTreeStorage;
    @Autowired
    private GetOttConfigCmd ottConfig;

    @Override
    public NbiOttLinkResponse handle(INbiRequest request) throws CyberixException {
        String mac = request.getStringParam(INbiRequest.NbiRequestKey.MAC, null);
        String ip = request.getStringParam(INbiRequest.NbiRequestKey.IP, null);
        NbiParameterArray attr = request.getParam(INbiRequest.NbiRequestKey.ATTR);
        List<NbiParameter> params = attr == null || attr.getParameter() == null ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(attr.getParameter()));
        if (mac == null || !Convert.isMac(mac)) {
            return new NbiOttLinkResponse(NbiResponse.localized(ErrorCode.INCORRECT_MAC, mac));
        }
        String domain = NbiParameterArray.toMap(new NbiParameterArray(params.toArray(new NbiParameter[0])))
                .get(OttLink.ParamsEnum.ap_domain.name());
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        if (domain != null || !role.isSuperuser()) {
            DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
            if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiOttLinkResponse(check.getResponse());
            }
        }
        OttDocument config = ottConfig.getDocument();
        if (StringUtils.isEmpty(ip)) {
            ip = chooseEsr(domain, config);
        } else {
            EsrOtt esr = emsTreeStorage.getEsrOtt(ip);
            if (esr == null) {
                return new NbiOttLinkResponse(NbiResponse.localized(ErrorCode.TREE_OBJECT_NOT_FOUND, "ESR " + ip));
            }
            if (ottXauthStorage.getOttLinkCount(ip) >= capacity(config, esr)) {
                return new NbiOttLinkResponse(NbiResponse.localized(ErrorCode.NO_LINKS_FOUND, "ESR " + ip + " is full"));
            }
        }
        NbiOttLinkResponse response = new NbiOttLinkResponse();
        response.setOttLink(ottXauthStorage.isOnlyCheck(params) ? ottXauthStorage.createOttLinkTemplate(mac, ip, params)
                : ottXauthStorage.createOttLink(mac, ip, params));
        return response;
    }

    /** The address of the OTT ESR of the domain's node with the fewest links and room for one more. */
    private String chooseEsr(String domain, OttDocument config) throws CyberixException {
        if (domain == null) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, OttLink.ParamsEnum.ap_domain.name());
        }
        String best = null;
        long fewest = Long.MAX_VALUE;
        for (EsrOtt esr : emsTreeStorage.getEsrOttAtDomain(domain)) {
            long links = ottXauthStorage.getOttLinkCount(esr.getIp());
            if (links < capacity(config, esr) && links < fewest) {
                best = esr.getIp();
                fewest = links;
            }
        }
        if (best == null) {
            throw CyberixException.localized(ErrorCode.NO_LINKS_FOUND, "no OTT ESR with free links at " + domain);
        }
        return best;
    }

    private static int capacity(OttDocument config, EsrOtt esr) {
        return config.getCapacity().stream().filter(c -> c.getSubtype().equals(esr.getSubType()))
                .mapToInt(OttDocument.Capacity::getLinks).findFirst().orElse(0);
    }
}
