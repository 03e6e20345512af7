/*
 * Holds the result code and detail text shared by every response subclass. Constructors take an
 * ErrorCode, a raw int code or a CyberixException, and localized() builds the detail text in the
 * current request's language.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.tools.RequestInfo;

/**
 * Base response: result code and detail text.
 */
public class NbiResponse implements IResponse {
    private int code;
    private String detail;

    /**
     * A response built with no arguments reports success.
     */
    public NbiResponse() {
        this(ErrorCode.SUCCESS);
    }

    /**
     * Keeps only the numeric code, so the detail stays null.
     */
    public NbiResponse(ErrorCode code) {
        this.code = code.getCode();
    }

    public NbiResponse(ErrorCode code, String detail) {
        this.code = code.getCode();
        this.detail = detail;
    }

    public NbiResponse(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    /**
     * Takes both the code and the message from the exception.
     */
    public NbiResponse(CyberixException e) {
        this(e.getCode(), e.getMessage());
    }

    /**
     * Builds the message for the locale of the current request. The args fill the message, and the
     * code is stored next to it.
     */
    public static NbiResponse localized(ErrorCode code, Object... args) {
        return new NbiResponse(code, code.getMsg(RequestInfo.getCurrent().getLocale(), args));
    }

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", detail='" + detail + "'}";
    }
}
