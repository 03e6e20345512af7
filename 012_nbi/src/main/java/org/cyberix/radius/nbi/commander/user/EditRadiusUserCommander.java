package org.cyberix.radius.nbi.commander.user;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.CrudType;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Edits the attributes of a RADIUS user (EditRadiusUser): each given attribute replaces all values
 * of that name, one given without a value is removed; the others stay.
 */
@Component
@Lazy
public class EditRadiusUserCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String username = getUsername(request);
        String domain = UserCommands.checked(getDomain(request, true));
        List<RadiusAttrObj> changes = getAttributes(request, false, true, true, false);
        RadiusUser user = UserCommands.existing(radiusStorage, username, domain);
        radiusStorage.fillAttributeObj(user);
        // radstat keeps the tariff name only when the user carries its tariff
        radiusStorage.fillUsergroup(UserCommands.single(user));
        if (user.getHighPriorityLink() != null) {
            user.setTariff(tariffStorage.getTariffByCode(user.getHighPriorityLink().getName(),
                    request.getParam(INbiRequest.NbiRequestKey.LOCALE)));
        }

        Set<String> names = changes.stream().map(attr -> attr.getName().toLowerCase()).collect(Collectors.toSet());
        user.getAttrList().removeIf(attr -> names.contains(attr.getName().toLowerCase()));
        changes.stream().filter(attr -> attr.getValue() != null).forEach(user::addAttr);
        user.updateExpiresAttribute();
        UserCommands.hashPassword(this, user);
        radiusStorage.setAttributes(user, CrudType.UPDATE);
        return new NbiResponse();
    }
}
