/*
 * Deletes a URL filter by name. It reads the required NAME and asks the filters storage for the
 * filter's domain. When the storage gives the empty string it answers NO_SUCH_URL_FILTER;
 * otherwise it returns the storage's own delete response.
 */
package org.cyberix.radius.nbi.commander.pcrf.urlFilters;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.pcrf.filters.FiltersStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes the URL filter NAME with its content, when the caller manages its domain. Storages call it
 * in-process when they remove what a domain owns.
 */
@Component
@Lazy
public class DeleteUrlFilterCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    @Qualifier("pcrfFiltersStorage")
    private FiltersStorage filtersStorage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, ErrorCode.INCORRECT_NAME, "name", true);
        // The literal comes first in the comparison, so a null domain from the storage does not
        // match and goes on to the delete.
        if ("".equals(filtersStorage.getUlrFilterDomainByName(name))) {
            return NbiResponse.localized(ErrorCode.NO_SUCH_URL_FILTER, name);
        }
        // Whatever response the storage builds, success or error, is returned unchanged.
        return filtersStorage.deleteUrlFilter(name);
    }
}
