/*
 * Pages the recently created RADIUS users of a domain, filtered by category, reusing page and
 * array from RetrieveLastRadiusUserListCommander. After validating the domain, it passes CATEGORY
 * (empty by default) and the optional PRIORITY value, read as notcat, to
 * getLastRadiusUserListByCategory along with the page offset and size.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeLightRadiusUserResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * As RetrieveLastRadiusUserListCommander, of the users of CATEGORY, or of all other categories
 * when PRIORITY (notcat) is 1 (RetrieveLastRadiusUserListByCategory).
 */
@Component
@Lazy
public class RetrieveLastRadiusUserListByCategoryCommander extends SimpleCommander<NbiCodeLightRadiusUserResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeLightRadiusUserResponse handle(INbiRequest request) throws CyberixException {
        // The result of checked is discarded: the call is made for its checks, and DOMAIN is read
        // again as a raw string below.
        UserCommands.checked(getMandatoryDomain(request, true));
        int[] page = RetrieveLastRadiusUserListCommander.page(request);
        String category = request.getStringParam(NbiRequestKey.CATEGORY, "");
        // A missing PRIORITY becomes 0, which selects the users of CATEGORY. A value of 1 selects
        // all other categories.
        Integer notcat = request.getParam(NbiRequestKey.PRIORITY, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class,
                "notcat", false);
        return new NbiCodeLightRadiusUserResponse(RetrieveLastRadiusUserListCommander.array(
                radiusStorage.getLastRadiusUserListByCategory(request.getStringParam(NbiRequestKey.DOMAIN),
                        request.getStringParam(NbiRequestKey.TIME, ""), page[0], page[1], category,
                        notcat == null ? 0 : notcat)));
    }
}
