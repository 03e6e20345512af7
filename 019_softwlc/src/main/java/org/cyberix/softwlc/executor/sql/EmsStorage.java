/*
 * Builds the access point status report from the EMS database. createAllApStatusReport escapes the
 * domain for LIKE and runs one aggregate query for the total, problem and unavailable counts. It
 * then runs a row query with the same WOP/WEP type and domain filter and hands its lazy iterator,
 * together with the counts, to a new exporter that writes to the caller's stream. Both queries use
 * jOOQ on one connection from the injected data source, which stays open until the export is done
 * because rows are read while exporting.
 */
package org.cyberix.softwlc.executor.sql;

import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.sum;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.using;
import static org.jooq.impl.DSL.when;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;
import org.cyberix.softwlc.executor.dto.report.ApStatusReport;
import org.cyberix.softwlc.executor.dto.report.ApStatusRowDTO;
import org.cyberix.softwlc.executor.dto.report.ApStatusStatistics;
import org.cyberix.softwlc.executor.misc.CyberixObjGeo;
import org.cyberix.softwlc.executor.services.exporter.ReportExporter;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterFactory;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Record3;
import org.jooq.Result;
import org.jooq.SelectQuery;
import org.jooq.conf.ParamType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Repository;

/**
 * Работа с БД EMS.
 */
@Repository
@Profile("production")
public class EmsStorage implements CyberixStorage {

    private final Logger logger = LoggerFactory.getLogger(EmsStorage.class);

    /**
     * Экранированные символы для SQL LIKE выражения.
     */
    private static final Pattern ESCAPE_LIKE_CHARS = Pattern.compile("([_%\\[\\]^])");

    /**
     * Символ для экранирования спец символов для SQL LIKE выражений.
     */
    private static final char ESCAPE_LIKE_CHAR = '!';

    /**
     * Добавление шаблон для SQL LIKE выражений.
     */
    private static final String LIKE_APPENDER = ".%";

    /**
     * Device type values used in both queries' filter, so only rows of these two types are counted
     * or listed.
     */
    private static final String WOP = "WOP";
    private static final String WEP = "WEP";

    /**
     * Column aliases of the aggregate query, reused to read the values back by name from its
     * result.
     */
    private static final String PROBLEMS = "problems";
    private static final String UNAVAILABLE = "unavailable";
    private static final String TOTAL = "total";

    /**
     * Таблица базы данных.
     */
    private static final String CYBERIX_OBJ_GEO = "CYBERIX_OBJ_GEO";

    /**
     * Data source.
     */
    private final DataSource dataSource;

    /**
     * Конструктор с аргументами.
     *
     * @param emsDataSource {@link #dataSource}
     */
    @Autowired
    public EmsStorage(@Qualifier("emsDataSource") DataSource emsDataSource) {
        this.dataSource = emsDataSource;
    }


    /**
     * Returns the same statistics that go into the exported report, so the caller gets the counts
     * without reading the stream.
     */
    @Override
    public ApStatusStatistics createApStatusReport(ReportExporterFactory exporterFactory, final String domain, final OutputStream outputStream) throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            final DSLContext context = using(conn);

            // Escaping happens once, before either query is built, so the counts and the row list
            // filter on the same pattern.
            String escapedDomain = ESCAPE_LIKE_CHARS.matcher(domain).replaceAll(ESCAPE_LIKE_CHAR + "$1");

            SelectQuery<Record3<Integer, BigDecimal, BigDecimal>> apCountWithProblemsInDomain = getApCountWithProblemsInDomain(context, escapedDomain);
            Result<Record3<Integer, BigDecimal, BigDecimal>> statisticsResult = apCountWithProblemsInDomain.fetch();

            // An aggregate with no GROUP BY returns one row, so row 0 exists. SUM over no matching
            // rows gives SQL NULL, which the Optionals below turn into 0.
            Optional<BigDecimal> problem = Optional.ofNullable(statisticsResult.getValue(0, field(PROBLEMS, BigDecimal.class)));
            Optional<BigDecimal> unavailable = Optional.ofNullable(statisticsResult.getValue(0, field(UNAVAILABLE, BigDecimal.class)));
            Optional<Integer> total = Optional.ofNullable(statisticsResult.getValue(0, field(TOTAL, Integer.class)));

            final long apUnavailable = unavailable.map(BigDecimal::longValue).orElse(0L);
            final long apWithProblems = problem.map(BigDecimal::longValue).orElse(0L);
            final long apTotalNumber = total.orElse(0);
            // The available count is total minus unavailable. With 10 devices, 3 unavailable and 2
            // with problems, the statistics are 10, 3, 2 and 7. Problem devices are counted only
            // while available, so they are part of the 7.
            final ApStatusStatistics apStatusStatistics = new ApStatusStatistics(
                    apTotalNumber,
                    apUnavailable,
                    apWithProblems,
                    apTotalNumber - apUnavailable
            );

            final String sql = getAllApStatusListSqlString(context, escapedDomain);

            logger.debug("sqlQuery {}", sql);

            // The Integer.MIN_VALUE fetch size with fetchLazy lets rows be read as the exporter
            // advances the iterator instead of loading them all first. For this reason the export
            // has to finish inside the try block, before the connection is closed.
            final Iterator<Record> iterator = context.resultQuery(sql).fetchSize(Integer.MIN_VALUE).fetchLazy().iterator();

            final ApStatusReport apStatusReport = new ApStatusReport(apStatusStatistics, iterator);
            // A fresh exporter is taken from the factory for each report.
            ReportExporter<AbstractReport<ApStatusRowDTO>> reportExporter = exporterFactory.getNewReportExporter();
            reportExporter.exportReport(outputStream, apStatusReport);
            return apStatusStatistics;
        }
    }

    /**
     * Получить строку запроса, для получения информации о всех ТД, влиющихся в домен.
     *
     * @param context {@link DSLContext}
     * @param domain  домен
     * @return String sql запроса
     */
    private String getAllApStatusListSqlString(DSLContext context, String domain) {

        // Rendered with values inlined because the string is logged and then run as plain SQL
        // through resultQuery.
        return context
                .select(
                        CyberixObjGeo.IP.getField(),
                        CyberixObjGeo.MAC.getField(),
                        CyberixObjGeo.ZIP.getField(),
                        CyberixObjGeo.COUNTRY.getField(),
                        CyberixObjGeo.REGION.getField(),
                        CyberixObjGeo.DISTRICT.getField(),
                        CyberixObjGeo.CITY.getField(),
                        CyberixObjGeo.STREET.getField(),
                        CyberixObjGeo.HOUSE.getField(),
                        CyberixObjGeo.BUILDING.getField(),
                        CyberixObjGeo.FLOOR.getField(),
                        CyberixObjGeo.OFFICE.getField(),
                        CyberixObjGeo.AVAILABLE.getField(),
                        CyberixObjGeo.STATUS.getField(),
                        CyberixObjGeo.STATUS_CAUSE.getField()
                )
                .from(table(CYBERIX_OBJ_GEO))
                .where(CyberixObjGeo.TYPE.getField().in(WOP, WEP))
                .and(
                        CyberixObjGeo.DOMAIN.getField().like(domain + LIKE_APPENDER, ESCAPE_LIKE_CHAR)
                                .or(CyberixObjGeo.DOMAIN.getField().like(domain, ESCAPE_LIKE_CHAR))
                )
                .getSQL(ParamType.INLINED);
    }

    /**
     * Получить информацию о количестве ТД с проблемами и статус недоступно.
     *
     * @param context {@link DSLContext}
     * @param domain  домен
     * @return запрос с общим количеством, количеством с проблемами и недоступных ТД
     */
    private SelectQuery<Record3<Integer, BigDecimal, BigDecimal>> getApCountWithProblemsInDomain(DSLContext context, String domain) {

        // PROBLEMS counts rows with AVAILABLE not 0 and STATUS above 0, and UNAVAILABLE counts
        // rows with AVAILABLE equal to 0. The two sets cannot overlap, so their sum never exceeds
        // TOTAL. getQuery returns the query unexecuted, and the caller fetches it.
        return context.select(
                count().as(TOTAL),
                sum(when(
                        CyberixObjGeo.AVAILABLE.getField().ne(0)
                                .and(CyberixObjGeo.STATUS.getField().gt(0)), 1
                ).otherwise(0)).as(PROBLEMS),
                sum(when(
                        CyberixObjGeo.AVAILABLE.getField().eq(0),
                        1
                ).otherwise(0)).as(UNAVAILABLE)
        )
                .from(table(CYBERIX_OBJ_GEO))
                .where(CyberixObjGeo.TYPE.getField().in(WOP, WEP))
                .and(
                        CyberixObjGeo.DOMAIN.getField().like(domain + LIKE_APPENDER, ESCAPE_LIKE_CHAR)
                                .or(CyberixObjGeo.DOMAIN.getField().like(domain, ESCAPE_LIKE_CHAR))
                )
                .getQuery();

    }

}
