/*
 * Sets the portal scenario state of an existing RADIUS user: the index from ID goes into the
 * user-state attribute and the current time in Unix seconds into the state-begin-date attribute,
 * both with operator OP1. The user is then reloaded with its attributes and group and returned.
 * Unlike the activity command, an unknown user is raised as an exception here.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserItem;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Moves the RADIUS user USER to the portal scenario ID of its tariff
 * (UpdateRadiusUserPortalScenarioIndex): Cyberix-User-State is the index and
 * Cyberix-State-Begin-Date now (Unix seconds). Returns the user.
 */
@Component
@Lazy
public class UpdateRadiusUserPortalScenarioIndexCommander extends ModifyRadiusUserCommander<NbiCodeRadiusUserItemSingleResponse> {

    @Override
    public NbiCodeRadiusUserItemSingleResponse handle(INbiRequest request) throws CyberixException {
        CyberixPair<RadiusUser, Boolean> found = UserCommands.checked(getUser(request));
        RadiusUser user = found.getParamOne();
        if (!found.getParamTwo()) {
            throw CyberixException.localized(ErrorCode.NO_SUCH_RADIUS_USER, user.getName(), user.getDomain());
        }
        Integer index = request.getParam(INbiRequest.NbiRequestKey.ID, ErrorCode.INCORRECT_REQUEST_PARAM,
                Integer.class, "index", true);
        // Zero is a valid index; only negative values are refused.
        if (index < 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "index");
        }
        radiusStorage.updateAttribute(user, new RadiusAttrObj(RadiusAttr.getUserState(), RadiusOper.OP1.getOp(),
                index.toString()));
        // Milliseconds divided by 1000 with integer division, e.g. 1700000000123 gives 1700000000,
        // the fraction dropped.
        radiusStorage.updateAttribute(user, new RadiusAttrObj(RadiusAttr.getStateBeginDate(), RadiusOper.OP1.getOp(),
                Long.toString(System.currentTimeMillis() / 1000)));
        // Reloading after both updates makes the response show the stored values.
        radiusStorage.fillAttributeObj(user);
        radiusStorage.fillUsergroup(UserCommands.single(user));
        return new NbiCodeRadiusUserItemSingleResponse(NbiRadiusUserItem.of(user));
    }
}
