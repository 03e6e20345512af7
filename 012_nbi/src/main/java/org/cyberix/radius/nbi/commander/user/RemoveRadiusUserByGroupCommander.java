/*
 * Deletes the RADIUS users linked to the tariff given in the request. The caller's role is passed
 * to storage along with the tariff's group.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the RADIUS users of the tariff CODE within the caller's domains (RemoveRadiusUserByTariff).
 */
@Component
@Lazy
public class RemoveRadiusUserByGroupCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        // The tariff is turned into its RADIUS group with generateRadiusGroup. Storage therefore
        // matches users on that group value, not on the tariff code.
        radiusStorage.deleteUserByGroup(getTariff(request).generateRadiusGroup(), role);
        return new NbiResponse();
    }
}
