/*
 * Returns aggregated geo objects for a map rectangle given by its south-west and north-east
 * corners. After checking the four coordinates, the handler builds filters from ATTR with
 * getFilters, inherited from CommonGeoObjectCmd. It then passes the box, the filters and the role
 * to emsGeoStorage.
 */
package org.cyberix.radius.nbi.commander.ems;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.geo.NbiGeoApResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The geo objects of the caller's domains in a map area (south-west and north-east corners),
 * aggregated into squares, with their totals; ATTR holds the filters.
 */
@Component
@Lazy
public class GetGeoObjectsCmd extends CommonGeoObjectCmd<NbiGeoApResponse> {

    @Override
    public NbiGeoApResponse handle(INbiRequest request) throws CyberixException {
        Double wsLat = request.getParam(INbiRequest.NbiRequestKey.WS_LATITUDE);
        Double wsLon = request.getParam(INbiRequest.NbiRequestKey.WS_LONGITUDE);
        Double neLat = request.getParam(INbiRequest.NbiRequestKey.NE_LATITUDE);
        Double neLon = request.getParam(INbiRequest.NbiRequestKey.NE_LONGITUDE);
        // All four corner values are required; if any one is missing, the whole request is refused
        // with PARAM_NOT_SPECIFIED.
        if (wsLat == null || wsLon == null || neLat == null || neLon == null) {
            return new NbiGeoApResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "coordinates"));
        }
        // The south-west corner must lie strictly below and left of the north-east one. For
        // example, wsLon 30 with neLon 30 is refused, and so is wsLon 170 with neLon -170.
        if (wsLat >= neLat || wsLon >= neLon) {
            return new NbiGeoApResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "coordinates"));
        }
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        // The role is used twice: to build the filters and again by the storage query.
        return emsGeoStorage.getAggrGeoObjects(wsLat, wsLon, neLat, neLon, getFilters(request.getParam(INbiRequest.NbiRequestKey.ATTR), role), role);
    }
}
