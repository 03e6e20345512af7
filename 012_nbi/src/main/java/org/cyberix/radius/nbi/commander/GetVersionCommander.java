/*
 * Answers GetVersion with the injected "version" string bean. No request parameters are read and
 * no storage is touched.
 */
package org.cyberix.radius.nbi.commander;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeMessageResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The version of the service (GetVersion): the Implementation-Version of its archive's manifest.
 */
@Component
@Lazy
public class GetVersionCommander extends SimpleCommander<NbiCodeMessageResponse> {
    /**
     * Injected by qualifier; whatever context defines the "version" bean decides its value.
     */
    @Autowired
    @Qualifier("version")
    private String version;

    @Override
    public NbiCodeMessageResponse handle(INbiRequest request) throws CyberixException {
        NbiCodeMessageResponse response = new NbiCodeMessageResponse();
        // Returned exactly as injected; a null bean value would give an empty response.
        response.setResponse(version);
        return response;
    }
}
