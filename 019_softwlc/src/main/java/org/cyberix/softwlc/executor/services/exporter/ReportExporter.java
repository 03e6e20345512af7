/*
 * Contract for writing one report of type T into a given output stream.
 */
package org.cyberix.softwlc.executor.services.exporter;

import java.io.OutputStream;

public interface ReportExporter<T> {

    void exportReport(OutputStream outputStream, T dataSource) throws Exception;

}
