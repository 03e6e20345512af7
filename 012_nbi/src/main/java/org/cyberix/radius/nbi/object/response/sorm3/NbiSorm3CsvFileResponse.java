/*
 * Returns a generated CSV file as two strings, its file name and full text, together with the
 * inherited result code and detail. Constructors set only code and detail; fileName and content
 * stay null until set, so a failure result has neither.
 */
package org.cyberix.radius.nbi.object.response.sorm3;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a SORM-3 subscriber update file: its name and CSV text.
 */
public class NbiSorm3CsvFileResponse extends NbiResponse {
    private String fileName;
    private String content;

    public NbiSorm3CsvFileResponse() {
    }

    public NbiSorm3CsvFileResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiSorm3CsvFileResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
