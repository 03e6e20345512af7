package org.cyberix.radius.nbi.commander.ott.link;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Skeleton: answers NOT_IMPLEMENTED until its family (issue nbi-ems) gives it a body.
 */
@Component
@Lazy
public class CreateOttLinkCmd extends SimpleCommander<NbiResponse> {

    /** Parameters of the link request that are not columns of the link. */
    public enum Attr {
        onlyCheck
    }

    @Override
    public NbiResponse handle(INbiRequest request) {
        return NbiResponse.localized(ErrorCode.NOT_IMPLEMENTED);
    }
}
