/*
 * Exports every RADIUS accounting session of a domain and SSID type within a time period from the
 * radacct table. createAllSessionReport parses the request's start and end, splits the period into
 * week-long chunks and builds an inlined query for each chunk with getAllSessionsSqlString. It
 * reads each chunk's rows lazily and passes them, wrapped in a report, to one exporter that writes
 * every chunk to the same output stream. All chunk queries run on one connection that stays open
 * until the last chunk is written.
 */
package org.cyberix.softwlc.executor.sql;

import static org.jooq.impl.DSL.reverse;
import static org.jooq.impl.DSL.substring;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.using;

import java.io.OutputStream;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;

import javax.sql.DataSource;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;
import org.cyberix.softwlc.executor.dto.report.AllSessionRequest;
import org.cyberix.softwlc.executor.dto.report.AllSessionsReport;
import org.cyberix.softwlc.executor.dto.report.UserSessionItem;
import org.cyberix.softwlc.executor.misc.Radacct;
import org.cyberix.softwlc.executor.services.exporter.ReportExporter;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterFactory;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.conf.ParamType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

/**
 * Работает с БД Радиуса.
 */
@Repository
@Profile("production")
public class RadacctStorage implements RadiusStorage {

    /**
     * Шаблона для преобразования даты и времени.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Appended to the domain so child domains match too: corp.% matches corp.office. The exact
     * domain is matched by a separate equality test.
     */
    private static final String LIKE_APPENDER = ".%";

    private static final String RADACCT = "radacct";

    /**
     * Data source.
     */
    private final DataSource dataSource;

    /**
     * Конструктор с аргументами.
     *
     * @param radiusDatasource {@link #dataSource}
     */
    @Autowired
    public RadacctStorage(@Qualifier("radiusDataSource") DataSource radiusDatasource) {
        this.dataSource = radiusDatasource;
    }

    /**
     * Both times must match yyyy-MM-dd HH:mm:ss or LocalDateTime.parse throws before anything is
     * exported. If start is not before end, the loop never runs and nothing is written.
     */
    @Override
    public void createAllSessionReport(ReportExporterFactory exporterFactory, AllSessionRequest allSessionRequest, OutputStream outputStream) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            final DSLContext context = using(connection);
            LocalDateTime start = LocalDateTime.parse(allSessionRequest.getStartTime(), DATE_TIME_FORMATTER);
            LocalDateTime end = LocalDateTime.parse(allSessionRequest.getEndTime(), DATE_TIME_FORMATTER);

            // One exporter serves all chunks, and each exportReport call writes that chunk's rows
            // to the same stream.
            ReportExporter<AbstractReport<UserSessionItem>> reportExporter = exporterFactory.getNewReportExporter();

            // Сессии выгружаются по неделям, последний интервал обрезается по концу периода
            while (start.isBefore(end)) {
                LocalDateTime nextWeek = start.plusWeeks(1);
                if (nextWeek.isAfter(end)) {
                    nextWeek = end;
                }
                // Границы недель не пересекаются: неделя, кроме последней, заканчивается за секунду до следующей
                LocalDateTime chunkEnd = nextWeek.isBefore(end) ? nextWeek.minusSeconds(1) : nextWeek;
                // copy keeps the request's other fields, such as domain and SSID type, and
                // replaces only the time bounds, formatted back with the same pattern.
                AllSessionRequest nextWeekRequest = allSessionRequest.copy(
                        start.format(DATE_TIME_FORMATTER),
                        chunkEnd.format(DATE_TIME_FORMATTER)
                );
                String allSessionsForWeekSqlString = getAllSessionsSqlString(context, nextWeekRequest);
                // The fetch-size hint and fetchLazy let rows be read as the report is iterated
                // rather than all at once.
                Iterator<Record> iterator = context
                        .resultQuery(allSessionsForWeekSqlString)
                        .fetchSize(Integer.MIN_VALUE)
                        .fetchLazy().iterator();

                AllSessionsReport allSessionsReport = new AllSessionsReport(iterator);
                reportExporter.exportReport(outputStream, allSessionsReport);
                // The next chunk starts at nextWeek, exactly one second after the previous
                // chunkEnd, so no session start time falls into two chunks.
                start = nextWeek;
            }
        }
    }

    /**
     * Получить строку запроса, для получения всех радиус сессий в домене.
     *
     * @param context           {@link DSLContext}
     * @param allSessionRequest запрос на получения всех сессий
     * @return String sql запроса
     */
    private String getAllSessionsSqlString(DSLContext context, AllSessionRequest allSessionRequest) {
        // The AP domain column comes back reversed and the called station id cut to its first 17
        // characters, both under their usual column names. Rows are kept only if their start time
        // lies within the chunk bounds inclusive, their domain is the requested one or below it,
        // and their SSID type equals the request's.
        return context.select(
                Radacct.USERNAME.getField(),
                Radacct.CALLING_STATION_ID.getField(),
                Radacct.FRAMED_IP_ADDRESS.getField(),
                reverse(Radacct.ACCT_AP_DOMAIN.getFieldString())
                        .as(Radacct.ACCT_AP_DOMAIN.getField()),
                Radacct.ACCT_SSID.getField(),
                substring(Radacct.CALLED_STATION_ID.getFieldString(), 1, 17)
                        .as(Radacct.CALLED_STATION_ID.getField()),
                Radacct.NAS_IP_ADDRESS.getField(),
                Radacct.ACCT_START_TIME.getField(),
                Radacct.ACCT_STOP_TIME.getField(),
                Radacct.ACCT_SESSION_TIME.getField(),
                Radacct.ACCT_INPUT_OCTETS.getField(),
                Radacct.ACCT_OUTPUT_OCTETS.getField()
        )
                .from(table(RADACCT))
                .where(Radacct.ACCT_START_TIME.getField().between(allSessionRequest.getStartTime(), allSessionRequest.getEndTime()))
                .and(
                        Radacct.DOMAIN.getField().like(allSessionRequest.getDomain() + LIKE_APPENDER)
                                .or(Radacct.DOMAIN.getField().eq(allSessionRequest.getDomain()))
                )
                .and(Radacct.SSID_TYPE.getField().eq(allSessionRequest.getSsidType())
                )
                .getSQL(ParamType.INLINED);
    }

}
