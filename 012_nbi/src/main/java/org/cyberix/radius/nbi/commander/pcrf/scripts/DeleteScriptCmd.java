package org.cyberix.radius.nbi.commander.pcrf.scripts;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Skeleton: answers NOT_IMPLEMENTED until its family (issue nbi-pcrf) gives it a body. Storages call it
 * in-process when they remove what a domain owns.
 */
@Component
@Lazy
public class DeleteScriptCmd extends SimpleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) {
        return NbiResponse.localized(ErrorCode.NOT_IMPLEMENTED);
    }
}
