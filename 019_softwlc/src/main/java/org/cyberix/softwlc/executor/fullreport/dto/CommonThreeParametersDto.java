/*
 * Holds three strings as one report row, with a no-argument constructor plus setters and a
 * three-argument constructor. ServiceStatusTable fills it by position: first the Prometheus job
 * name, second the localized up or down text for the last sample, and third the share of up
 * samples formatted as a percentage, such as 87.6 %.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A row of three values.
 */
public class CommonThreeParametersDto implements ReportDto {
    private String firstParameter;
    private String secondParameter;
    private String thirdParameter;

    public CommonThreeParametersDto() {
    }

    public CommonThreeParametersDto(String firstParameter, String secondParameter, String thirdParameter) {
        this.firstParameter = firstParameter;
        this.secondParameter = secondParameter;
        this.thirdParameter = thirdParameter;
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

    public String getThirdParameter() {
        return thirdParameter;
    }

    public void setThirdParameter(String thirdParameter) {
        this.thirdParameter = thirdParameter;
    }
}
