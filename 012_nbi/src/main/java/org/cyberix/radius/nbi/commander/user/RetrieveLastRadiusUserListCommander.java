/*
 * Returns one page of the RADIUS users of a domain created since TIME. handle validates the
 * domain, turns COUNT and PAGE into an offset and a page size with page, and converts the storage
 * list with array. Both helpers are shared: the by-category variant uses both, and
 * RetrieveRadiusUserAcctDataCommander2 uses page.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.List;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.NbiLightUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeLightRadiusUserResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page (COUNT, PAGE from 1) of the RADIUS users of DOMAIN created since TIME (the creation date
 * text, empty for all) (RetrieveLastRadiusUserList).
 */
@Component
@Lazy
public class RetrieveLastRadiusUserListCommander extends SimpleCommander<NbiCodeLightRadiusUserResponse> {

    @Autowired
    protected RadiusStorage radiusStorage;

    @Override
    public NbiCodeLightRadiusUserResponse handle(INbiRequest request) throws CyberixException {
        UserCommands.checked(getMandatoryDomain(request, true));
        int[] page = page(request);
        return new NbiCodeLightRadiusUserResponse(array(radiusStorage.getLastRadiusUserList(request.getStringParam(NbiRequestKey.DOMAIN),
                request.getStringParam(NbiRequestKey.TIME, ""), page[0], page[1])));
    }

    /** The first row and the number of rows of the page. */
    protected static int[] page(INbiRequest request) throws CyberixException {
        // Both parameters are read as mandatory Integers, each with its own error code.
        Integer count = request.getParam(NbiRequestKey.COUNT, ErrorCode.INCORRECT_COUNT_VALUE, Integer.class, "count", true);
        Integer page = request.getParam(NbiRequestKey.PAGE, ErrorCode.INCORRECT_PAGE_VALUE, Integer.class, "page", true);
        // A count or page below 1 throws with an empty detail.
        if (count < 1) {
            throw CyberixException.localized(ErrorCode.INCORRECT_COUNT_VALUE, "");
        }
        if (page < 1) {
            throw CyberixException.localized(ErrorCode.INCORRECT_PAGE_VALUE, "");
        }
        // Returns the offset and the size. Example: COUNT 20 and PAGE 3 give {40, 20}, which is
        // rows 40 to 59.
        return new int[]{(page - 1) * count, count};
    }

    /**
     * Copies the storage list into the array the response takes. An empty list gives an empty
     * array.
     */
    static NbiLightUser[] array(List<NbiLightUser> users) {
        return users.toArray(new NbiLightUser[0]);
    }
}
