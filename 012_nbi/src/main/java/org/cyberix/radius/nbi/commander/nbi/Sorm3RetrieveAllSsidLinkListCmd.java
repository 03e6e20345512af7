/*
 * Pages through the links of SSIDs that are up, for SORM-3. After checking COUNT and then either
 * SKIP or PAGE, it turns them into an offset and a limit for SSIDStorage.getUpSsidLinks and wraps
 * the returned parameters as an array.
 */
package org.cyberix.radius.nbi.commander.nbi;

import java.util.List;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * For SORM-3: one page (COUNT links, PAGE from 1, or from SKIP links on when given) of the links of
 * the SSIDs that are up, each as the link key (NAS address) with the SSID name.
 */
@Component
@Lazy
public class Sorm3RetrieveAllSsidLinkListCmd extends SimpleCommander<NbiCodeParameterListResponse> {

    @Autowired
    private SSIDStorage ssidStorage;

    @Override
    public NbiCodeParameterListResponse handle(INbiRequest request) throws CyberixException {
        Integer count = request.getParam(NbiRequestKey.COUNT);
        Integer page = request.getParam(NbiRequestKey.PAGE);
        Integer skip = request.getParam(NbiRequestKey.SKIP, ErrorCode.INCORRECT_START_INDEX_VALUE, Integer.class, "skip", false);
        // COUNT must be present and positive; zero, a negative value or a missing COUNT throws
        // INCORRECT_COUNT_VALUE.
        if (count == null || count <= 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_COUNT_VALUE, count);
        }
        // PAGE is needed and checked only when SKIP is absent. When SKIP is given, PAGE is
        // ignored.
        if (skip == null && (page == null || page < 1)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_PAGE_VALUE, page);
        }
        // SKIP 0 is allowed and starts from the first link.
        if (skip != null && skip < 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_START_INDEX_VALUE, skip);
        }
        // The offset is SKIP when given, else (PAGE - 1) * COUNT. For example, PAGE 3 with COUNT
        // 50 gives offset 100 and at most 50 links.
        List<NbiParameter> links = ssidStorage.getUpSsidLinks(skip != null ? skip : (page - 1) * count, count);
        NbiCodeParameterListResponse response = new NbiCodeParameterListResponse();
        response.setResponse(new NbiParameterArray(links.toArray(new NbiParameter[0])));
        return response;
    }
}
