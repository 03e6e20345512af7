package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A bar of an integer bar chart: the category (date), its value and the series (legend), as
 * {@link BarChartDto}.
 */
public class BarChartDtoInt extends BarChartDto {

    public BarChartDtoInt(String date, Integer value, String legend) {
        super(date, value, legend);
    }
}
