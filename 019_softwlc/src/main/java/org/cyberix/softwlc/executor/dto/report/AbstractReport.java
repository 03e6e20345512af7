package org.cyberix.softwlc.executor.dto.report;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;

/**
 * A report read row by row from a forward-only source: Jasper fills from it, the CSV exporter walks
 * it through next() and getCurrent(). Field values are read from the current row bean.
 */
public abstract class AbstractReport<T extends ReportRow> extends JRAbstractBeanDataSource
        implements ReportTable<T> {

    protected AbstractReport(boolean useFieldDescription) {
        super(useFieldDescription);
    }

    /**
     * The rows come from a lazy database cursor and can be read only once.
     */
    @Override
    public void moveFirst() throws JRException {
        throw new JRException("Report rows can be read only once");
    }
}
