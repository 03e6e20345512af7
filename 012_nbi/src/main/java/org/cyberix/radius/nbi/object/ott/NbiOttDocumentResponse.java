/*
 * Pairs a result code and detail with one generated OttDocument.
 */
package org.cyberix.radius.nbi.object.ott;

import org.cyberix.radius.nbi.codegen.OttDocument;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the OTT configuration.
 */
public class NbiOttDocumentResponse extends NbiResponse {
    private OttDocument document;

    public NbiOttDocumentResponse() {
    }

    /**
     * Copies only the code and detail from another response, so the document stays null, as it
     * does for an error result.
     */
    public NbiOttDocumentResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    /**
     * Builds a result straight from a code and a detail, without an OttDocument.
     */
    public NbiOttDocumentResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public OttDocument getDocument() {
        return document;
    }

    public void setDocument(OttDocument document) {
        this.document = document;
    }
}
