/*
 * Reads the OTT configuration XML from the file named by nbi.ott.config and returns it parsed.
 * getDocument reads the file anew on each call, so handle and any other caller of this public
 * method get the file's current content.
 */
package org.cyberix.radius.nbi.commander.ott;

import java.io.File;

import javax.xml.bind.JAXB;

import org.cyberix.radius.nbi.codegen.OttDocument;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.ott.NbiOttDocumentResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The OTT configuration: the file named by the setting nbi.ott.config.
 */
@Component
@Lazy
public class GetOttConfigCmd extends SimpleCommander<NbiOttDocumentResponse> {

    /**
     * Path of the configuration file; it has no default, so the setting must be present.
     */
    @Value("${nbi.ott.config}")
    private String configFile;

    @Override
    public NbiOttDocumentResponse handle(INbiRequest request) throws CyberixException {
        NbiOttDocumentResponse response = new NbiOttDocumentResponse();
        response.setDocument(getDocument());
        return response;
    }

    /** The configuration as the file holds it now. */
    public OttDocument getDocument() throws CyberixException {
        try {
            return JAXB.unmarshal(new File(configFile), OttDocument.class);
        } catch (RuntimeException e) {
            throw new SystemErrorException(e, "Unreadable OTT configuration " + configFile);
        }
    }
}
