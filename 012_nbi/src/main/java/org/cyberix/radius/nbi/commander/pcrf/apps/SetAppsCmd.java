/*
 * Creates or replaces an apps list. It reads the name, a mandatory domain and a non-empty
 * APPS_LIST, requires every app to be among the available entries, and requires an existing list
 * of that name to pass checkDomain for the caller. The list is then stored whole under the
 * requested domain, so a replace can also move the list to another domain.
 */
package org.cyberix.radius.nbi.commander.pcrf.apps;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiApps;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiSetAppsList;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Creates or replaces the apps list NAME of DOMAIN with the applications of APPS_LIST, each one the
 * PCRF knows (GetAvailableAppsList). A list of another domain is replaced only when the caller
 * manages that domain too.
 */
@Component
@Lazy
public class SetAppsCmd extends AppsCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String name = getName(request);
        // getMandatoryDomain reports failure as a result, which is returned as the response.
        ErrorCodeWith<String> domain = getMandatoryDomain(request, true);
        if (!domain.isSuccess()) {
            return (NbiResponse) domain.getResponse();
        }
        NbiSetAppsList list = request.getParam(INbiRequest.NbiRequestKey.APPS_LIST);
        // A null list, a null app array or zero apps all give INCORRECT_REQUEST_PARAM for "apps".
        if (list == null || list.getApp() == null || list.getApp().length == 0) {
            return NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "apps");
        }
        // The first unknown app ends the request with UNKNOWN_OBJECT_KEY naming it. For example,
        // APPS_LIST [a, x] with only a available fails on x.
        Set<String> available = Arrays.stream(storage.getAvailableApps()).map(NbiEntryDescr::getEntry).collect(Collectors.toSet());
        for (String app : list.getApp()) {
            if (!available.contains(app)) {
                return NbiResponse.localized(ErrorCode.UNKNOWN_OBJECT_KEY, app);
            }
        }
        // The lookup is by name alone, so a same-named list in any domain is checked, and a name
        // with no stored list skips the check.
        NbiApps existing = storage.getApps(name);
        if (existing != null) {
            DomainUtils.checkDomain(existing.getDomain(), RequestInfo.getCurrent().getUserDetails(), false, false);
        }
        // A fresh object is built from the request; nothing is copied from the existing list.
        NbiApps apps = new NbiApps();
        apps.setName(name);
        apps.setDomain(domain.getObject());
        apps.setApps(list);
        storage.setApps(apps);
        return new NbiResponse();
    }
}
