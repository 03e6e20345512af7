/*
 * Returns geo object lists for the domains named in the request body. The body is required.
 * DomainUtils.lookupDomains resolves the body's domains against the caller's role, and if that
 * lookup fails, its response is returned as is. Whether the body's params include macList decides
 * which EmsGeoStorage query runs. Both queries receive the body together with the resolved domain
 * filters.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.ems.aplist.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.aplist.NbiDomainFilter;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.geo.list.NbiGetGeoApListResponse;
import org.cyberix.radius.nbi.storage.geo.EmsGeoStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The geo objects of domains of the caller (request in BODY): a page of them, or all those of the
 * MACs of macList.
 */
@Component
@Lazy
public class GetGeoObjectsListCmd extends SimpleCommander<NbiGetGeoApListResponse> {

    /** Parameters of the request. */
    public enum MorePars {
        /**
         * Names compared with the parameter names in the body's params; only macList is read here.
         */
        available, limit, offset, orderFields, orderType, status, types, esrmode, ott, macList
    }

    @Autowired
    private EmsGeoStorage emsGeoStorage;

    @Override
    public NbiGetGeoApListResponse handle(INbiRequest request) throws CyberixException {
        GetGeoObjectListRequest body = request.getParam(INbiRequest.NbiRequestKey.BODY, ErrorCode.PARAM_NOT_SPECIFIED,
                GetGeoObjectListRequest.class, "request", true);
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        ErrorCodeWith<List<NbiDomainFilter>> domains = DomainUtils.lookupDomains(body.getDomains(), role);
        if (domains.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            // The lookup's response is cast to NbiResponse so it can be wrapped in the list
            // response type.
            return new NbiGetGeoApListResponse((NbiResponse) domains.getResponse());
        }
        // Any macList value, even an empty string, selects the unpaged all-objects query. When
        // params is null or has no macList, the paged getGeoObjectsList query runs.
        String macs = body.getParams() == null ? null : NbiParameterArray.toMap(body.getParams()).get(MorePars.macList.name());
        return macs != null ? emsGeoStorage.getAllGeoObjectsList(body, domains.getObject())
                : emsGeoStorage.getGeoObjectsList(body, domains.getObject());
    }
}
