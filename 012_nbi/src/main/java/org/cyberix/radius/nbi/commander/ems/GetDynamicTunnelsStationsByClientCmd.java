/*
 * Lists the access points that have a dynamic tunnel to one ESR tree object, limited to the
 * caller's domains. The handler requires ID and checks with checkObject that the caller may reach
 * that object. It reads the object's IpAddress property from the EMS database and asks
 * OttXauthStorage for the OTT links at that address. Each link adds its MAC and its ap_domain
 * parameter, but only when the caller is a superuser or that domain passes the read check.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.AccessParamEnum;
import org.cyberix.radius.nbi.object.ott.OttLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.tunnel.DynamicTunnelsStation;
import org.cyberix.radius.nbi.object.response.tunnel.DynamicTunnelsStationsResponse;
import org.cyberix.radius.nbi.storage.ott.OttXauthStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The stations (access points by MAC) holding a dynamic tunnel to an ESR of the tree (ID): the OTT
 * links at the ESR's address, of the domains of the caller.
 */
@Component
@Lazy
public class GetDynamicTunnelsStationsByClientCmd extends EmsTreeObjectCmd<DynamicTunnelsStationsResponse> {

    /**
     * Used only for the single read of the ESR's address.
     */
    @Autowired
    @Qualifier("emsPool")
    private ConnectionPool emsPool;
    @Autowired
    private OttXauthStorage ottXauthStorage;

    @Override
    public DynamicTunnelsStationsResponse handle(INbiRequest request) throws CyberixException {
        Integer id = request.getParam(INbiRequest.NbiRequestKey.ID, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class, "id", true);
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        checkObject(role, id);
        String ip;
        // The connection is closed right after the address read, before the OTT storage is
        // queried.
        try (Connection conn = emsPool.getConnection()) {
            ip = emsTreeStorage.getObjectProp(id, AccessParamEnum.IpAddress.name(), conn);
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        List<DynamicTunnelsStation> stations = new ArrayList<>();
        // An object with no IpAddress property yields an empty station list, not an error.
        for (OttLink link : ip == null ? List.<OttLink>of() : ottXauthStorage.getOttLinksOfEsr(ip)) {
            // The link's parameters are turned into a name-to-value map; if ap_domain is absent,
            // domain is null.
            String domain = NbiParameterArray.toMap(new NbiParameterArray(link.getParameter())).get(OttLink.ParamsEnum.ap_domain.name());
            // Superusers see every link, including links with no domain. Other callers need a
            // non-null domain for which checkDomainR returns SUCCESS. Links that fail are dropped
            // silently and are not reported as errors.
            if (role.isSuperuser() || domain != null && DomainUtils.checkDomainR(domain, role, false, false).getResponse().getCode()
                    == ErrorCode.SUCCESS.getCode()) {
                stations.add(new DynamicTunnelsStation(link.getMac(), domain));
            }
        }
        DynamicTunnelsStationsResponse response = new DynamicTunnelsStationsResponse();
        // Stations keep the order in which the OTT storage returned the links.
        response.setStations(stations.toArray(new DynamicTunnelsStation[0]));
        return response;
    }
}
