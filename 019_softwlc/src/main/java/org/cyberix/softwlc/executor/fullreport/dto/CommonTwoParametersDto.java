/*
 * Holds two strings as one report row. Unlike the three-value row it has no no-argument
 * constructor, so it is always built with both values. Either value may still be null and can be
 * replaced later through the setters.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A row of two values (a pie slice or a two-column table row).
 */
public class CommonTwoParametersDto implements ReportDto {
    private String firstParameter;
    private String secondParameter;

    public CommonTwoParametersDto(String firstParameter, String secondParameter) {
        this.firstParameter = firstParameter;
        this.secondParameter = secondParameter;
    }

    public String getFirstParameter() {
        return firstParameter;
    }

    public void setFirstParameter(String firstParameter) {
        this.firstParameter = firstParameter;
    }

    public String getSecondParameter() {
        return secondParameter;
    }

    public void setSecondParameter(String secondParameter) {
        this.secondParameter = secondParameter;
    }
}
