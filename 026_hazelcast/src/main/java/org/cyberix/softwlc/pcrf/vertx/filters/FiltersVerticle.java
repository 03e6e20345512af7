/*
 * Serves filter records kept in MySQL over the Vert.x event bus and maintains a directory of cache
 * files built from them. start opens a shared JDBC client and then two consumers: a cluster-wide
 * address that only clears cache files, and a local address that lists filters, returns or builds
 * a filter's content file, and deletes filters. getFilterContent writes a file from the joined
 * filters/filter_content rows when none exists and replies with its absolute path. deleteFilter
 * and deleteFilterCache remove files using the same "name" and "name.type" naming, so the next
 * content request rebuilds them from the database.
 */
package org.cyberix.softwlc.pcrf.vertx.filters;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.tools.filters.UrlUtils;

public class FiltersVerticle extends AbstractVerticle {

    public static final String SELECT_ALL_FILTERS = "SELECT name, domain, access_type FROM filters";
    /**
     * Appends the WHERE clause to the select-all text, so getFilterList can add LIMIT and OFFSET
     * after it in either case.
     */
    public static final String SELECT_FILTER_BY_NAME = SELECT_ALL_FILTERS + " WHERE name=?";
    public static final String DELETE_FILTER_BY_NAME = "DELETE FROM filters WHERE name=?";
    /**
     * Only rows of the alias fc, in filter_content, are deleted; the matching filters row stays in
     * place.
     */
    public static final String DELETE_ONE_CONTENT_TYPE = """
                DELETE fc FROM filters f LEFT JOIN filter_content fc on f.id=fc.filter_id
                WHERE f.name=? AND fc.content_type=?
            """;
    /**
     * Because of the LEFT JOIN, a filter without content rows still yields one row whose content
     * and content_type are null.
     */
    public static final String SELECT_CONTENT_BY_NAME = """
                SELECT fc.content, fc.content_type FROM filters f LEFT JOIN filter_content fc on f.id=fc.filter_id
                WHERE f.name=?
            """;
    /**
     * The extra condition follows the text block's trailing newline and indentation, so it extends
     * the WHERE clause.
     */
    public static final String SELECT_CONTENT_BY_NAME_AND_TYPE = SELECT_CONTENT_BY_NAME + " AND fc.content_type=?";
    public static final String INSERT_FILTER_PREPARED = """
            INSERT INTO filters(name,domain,access_type) VALUES(?,?,?)""";
    public static final String INSERT_FILTER_CONTENT_PREPARED = """
            INSERT INTO filter_content(filter_id, content_type, content) VALUES(?,?,?)""";
    private Logger logger;
    /**
     * File names are concatenated directly onto this value, so it has to end with a path
     * separator, as the default does.
     */
    private String filtersCacheDir;
    private JDBCClient pcrfMysqlClient;

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        logger = LogManager.getLogger(FiltersVerticle.class);
        filtersCacheDir = config().getString("filters.cache.dir", "/var/lib/cyberix-pcrf/filters/");
        // When "sql.pcrf" is absent from the config, DbConst.PCRF_DB_DEFAULT is used.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(
                vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT),
                "sql.pcrf");
        // The local consumer is registered only after this one succeeds, and startPromise
        // completes only when both are registered; a failure at either step fails the start with
        // that cause.
        vertx.eventBus().consumer("filters.verticle", this::processMessage).completionHandler(
                res -> {
                    if (res.succeeded()) {
                        vertx.eventBus().localConsumer("filters.verticle.local",
                                this::processLocalMessage).completionHandler(e -> {
                            if (e.succeeded()) {
                                logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
                                startPromise.complete();
                            } else {
                                logger.error("Error while open consumer %s".formatted("filters.verticle.local"), e.cause());
                                startPromise.fail(e.cause());
                            }
                        });
                    } else {
                        logger.error("Error while open consumer %s".formatted("filters.verticle.local"), res.cause());
                        startPromise.fail(res.cause());
                    }
                }
        );
    }

    /**
     * PcrfCommand.valueOf throws NullPointerException when "command" is missing and
     * IllegalArgumentException when it matches no constant; both are answered with unknownCommand.
     * A valid command other than these three gets unexpectedCommand.
     */
    private void processLocalMessage(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
                case getFilterList -> getFilterList(message);
                case getFilterContent -> getFilterContent(message);
                case deleteFilter -> deleteFilter(message);
                default -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message,
                        null, logger, command.name()
                        , "filters.verticle.local");
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, ie, logger, commandStr);
        }
    }

    /**
     * Only deleteFilterCache is handled on the cluster-wide address; every other valid command is
     * answered with unexpectedCommand, and a missing or unknown one with unknownCommand.
     */
    private void processMessage(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            if (command == PcrfCommand.deleteFilterCache) {
                deleteFilterCache(message);
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message,
                        null, logger, command.name(),
                        "filters.verticle"
                );
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, ie, logger, commandStr);
        }
    }

    private void getFilterList(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Section -- mysql
        Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
        // limit and offset default to DbConst values and come from getInteger, so only numbers are
        // appended to the SQL text below.
        Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);
        String name = request.getString(JsonMsgLabel.name.name());
        JsonArray sqlParams = new JsonArray();
        String baseQuery;
        baseQuery = SELECT_ALL_FILTERS;
        // An optional name narrows the result to an exact match; without it, every filter is
        // paged.
        if (name != null) {
            baseQuery = SELECT_FILTER_BY_NAME;
            sqlParams.add(name);
        }
        // For example, name "kids" with limit 10 and offset 20 gives "... FROM filters WHERE
        // name=? LIMIT 10 OFFSET 20" with params ["kids"].
        String filtersQuery = new StringBuilder(baseQuery)
                .append(" LIMIT ").append(limit)
                .append(" OFFSET ").append(offset)
                .toString();
        pcrfMysqlClient
                .rxQueryWithParams(filtersQuery, sqlParams)
                .subscribe(resultSet -> {
                            {
                                // Section -- reply
                                JsonObject reply = new JsonObject();
                                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
                                reply.put(JsonMsgLabel.limit.name(), limit);
                                reply.put(JsonMsgLabel.offset.name(), offset);
                                JsonArray resultArray = new JsonArray();
                                List<JsonArray> results = resultSet.getResults();
                                // A null or empty result leaves data as [] and amount as 0.
                                if (results != null && !results.isEmpty()) {
                                    resultArray = results.stream()
                                            .map(row -> {
                                                // Column positions follow SELECT_ALL_FILTERS: name,
                                                // domain, access_type; access_type is sent under the
                                                // "type" label.
                                                String selectedName = row.getString(0);
                                                String domain = row.getString(1);
                                                String accessType = row.getString(2);
                                                JsonObject filterObject = new JsonObject();
                                                filterObject.put(JsonMsgLabel.name.name(), selectedName);
                                                filterObject.put(JsonMsgLabel.domain.name(), domain);
                                                filterObject.put(JsonMsgLabel.type.name(), accessType);
                                                return filterObject;
                                            })
                                            .collect(new JsonCollector());
                                }
                                // amount counts only the rows of this page, not every filter in
                                // the table.
                                reply.put(JsonMsgLabel.amount.name(), resultArray.size());
                                reply.put(JsonMsgLabel.data.name(), resultArray);
                                message.reply(reply);
                            }

                        },
                        throwable -> PcrfJsonTools.replyRxFail(
                                PcrfErrorCode.mysqlStorageError, message, throwable, logger,
                                "cyberix_pcrf.filters", throwable.getMessage())
                );
    }

    /**
     * Deletes a whole filter, or only one content type of it, and clears the matching cache files
     * before running the SQL.
     */
    private void deleteFilter(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Section -- mysql
        String name = request.getString(JsonMsgLabel.name.name());
        if (name == null || name.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message,
                    null, logger, JsonMsgLabel.name.name());
            return;
        }
        // Cache files are named name or name.type, so a dot in the name is rejected before any
        // file or row is touched.
        if (name.contains(".")) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message,
                    null, logger, JsonMsgLabel.name.name(), name);
            return;
        }
        String deleteQuery = DELETE_FILTER_BY_NAME;
        String singleContentFileName = name;
        JsonArray deleteFilterParams = new JsonArray().add(name);
        String contentType = request.getString(JsonMsgLabel.content.name());
        if (contentType != null) {
            // The content type is checked with FilterContentType.findByName before it reaches the
            // SQL parameters or a file name; an unknown value gets invalidValue.
            Optional<FilterContentType> filterContentType = FilterContentType.findByName(contentType);
            if (filterContentType.isEmpty()) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message,
                        null, logger, JsonMsgLabel.content.name(), contentType);
                return;
            }
            // With a type, only that type's content rows are removed and the filter row itself is
            // kept.
            deleteQuery = DELETE_ONE_CONTENT_TYPE;
            deleteFilterParams.add(contentType);
            singleContentFileName = singleContentFileName + "." + contentType;
        }
        // Section -- delete cache
        deleteFilterFile(name);
        deleteFilterFile(singleContentFileName);
        // Without a content type, the "name.type" files of every type are removed as well.
        if (contentType == null) {
            // listFiles returns null when the directory is missing or cannot be read. Because the
            // name has no dot, the prefix "kids." matches "kids.t" but not "kidsx".
            File[] typeFiles = new File(filtersCacheDir).listFiles(
                    (dir, fileName) -> fileName.startsWith(name + "."));
            if (typeFiles != null) {
                for (File typeFile : typeFiles) {
                    deleteFilterFile(typeFile.getName());
                }
            }
        }
        // Success is replied whatever number of rows was affected, so deleting an unknown name
        // also reports success.
        pcrfMysqlClient
                .rxUpdateWithParams(deleteQuery, deleteFilterParams)
                .subscribe(updateResult -> {
                            // Section -- reply
                            {
                                JsonObject reply = new JsonObject();
                                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
                                message.reply(reply);
                            }
                        },
                        throwable -> PcrfJsonTools.replyRxFail(
                                PcrfErrorCode.mysqlStorageError, message, throwable, logger,
                                "cyberix_pcrf.filters", throwable.getMessage())
                );
    }

    /**
     * Clears cache files without touching the database. Unlike deleteFilter, this method does not
     * check the name for dots, and it ignores the results of deleteFilterFile.
     */
    private void deleteFilterCache(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Section -- delete cache
        String name = request.getString(JsonMsgLabel.name.name());
        if (name == null || name.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message,
                    null, logger, JsonMsgLabel.name.name());
            return;
        }
        //always delete full file name without type
        deleteFilterFile(name);
        for (FilterContentType filterContentType : FilterContentType.values()) {
            // File names are built from each type's message label name, giving name plus one
            // name.label file per FilterContentType value.
            deleteFilterFile(name + "." + filterContentType.getMsgLabel().name());
        }

        {
            JsonObject reply = new JsonObject();
            // The reply is an empty object with no status field.
            message.reply(reply);
        }
    }

    /**
     * Returns true when the file is missing or was deleted. It returns false for a path that
     * cannot be parsed, one that normalizes outside the cache directory or to the directory
     * itself, or a failed delete.
     */
    private boolean deleteFilterFile(String filterName) {
        Path filterPath;
        Path baseDir;
        try {
            baseDir = Path.of(filtersCacheDir).toAbsolutePath().normalize();
            // Concatenation rather than resolve is used, matching how getFilterContent builds its
            // path.
            filterPath = Path.of(filtersCacheDir + filterName).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            logger.error("Invalid filter cache file name: %s".formatted(filterName));
            return false;
        }
        // After normalization, for example, "../x" under "/var/lib/cyberix-pcrf/filters/" becomes
        // "/var/lib/cyberix-pcrf/x" and is rejected. An empty name equals the base directory and
        // is also rejected, so the directory itself is never deleted.
        if (!filterPath.startsWith(baseDir) || filterPath.equals(baseDir)) {
            logger.error("Filter cache file is outside of cache dir: %s".formatted(filterName));
            return false;
        }
        File filterFile = filterPath.toFile();
        if (filterFile.exists()) {
            return filterFile.delete();
        }
        return true;
    }

    /**
     * Replies with the path of a cache file holding the filter's lines, either all types or only
     * the requested one. It builds the file from MySQL when the file is absent.
     */
    private void getFilterContent(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Section -- file exists
        String name = request.getString(JsonMsgLabel.name.name());
        // Only null is rejected here; deleteFilter also rejects an empty name.
        if (name == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message,
                    null, logger, JsonMsgLabel.name.name());
            return;
        }
        if (name.contains(".")) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message,
                    null, logger, JsonMsgLabel.name.name(), name);
            return;
        }
        String selectQuery = SELECT_CONTENT_BY_NAME;
        String filterFileName = name;
        JsonArray selectFilterParams = new JsonArray().add(name);
        String contentType = request.getString(JsonMsgLabel.content.name());
        if (contentType != null) {
            Optional<FilterContentType> filterContentType = FilterContentType.findByName(contentType);
            if (filterContentType.isEmpty()) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message,
                        null, logger, JsonMsgLabel.content.name(), contentType);
                return;
            }
            selectQuery = SELECT_CONTENT_BY_NAME_AND_TYPE;
            filterFileName = filterFileName + "." + contentType;
            selectFilterParams.add(contentType);
        }
        String finalFilterFileName = filterFileName;
        // The directory is created first so that createNewFile below can succeed on a fresh host;
        // the result of mkdirs is ignored.
        new File(filtersCacheDir).mkdirs();
        File filterFile = new File(filtersCacheDir + finalFilterFileName);
        // The path is only made absolute further down; no normalization is applied to it.
        Path normalizedFilterFilePath = filterFile.toPath();
        // The reply is built before the branch, so a cached file and a freshly built one are
        // answered with the same success status and filepath.
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        reply.put(JsonMsgLabel.filepath.name(), normalizedFilterFilePath.toAbsolutePath().toString());
        // Section -- mysql
        if (filterFile.exists()) {
            logger.debug("Filter cache file exists for %s. Reply to %s:%s"
                    .formatted(finalFilterFileName, request, reply));
            message.reply(reply);
        } else {
            logger.debug("Filter cache file not found. Trying to load from database for: %s"
                    .formatted(finalFilterFileName));
            pcrfMysqlClient
                    .rxQueryWithParams(selectQuery, selectFilterParams)
                    .subscribe(resultSet -> {
                                try {
                                    List<JsonArray> dbResults = resultSet.getResults();
                                    // When no rows are found, no file is written, yet the reply
                                    // still reports success with the filepath.
                                    if (dbResults == null || dbResults.isEmpty()) {
                                        logger.debug("Filter not found in database: %s".formatted(finalFilterFileName));
                                    } else {
                                        logger.debug(
                                                "Filter found in database. Creating cache file: %s"
                                                        .formatted(finalFilterFileName));
                                        filterFile.createNewFile();
                                        // FileUtils.openOutputStream creates the file or truncates
                                        // it, and the writer encodes UTF-8. Both are closed by
                                        // try-with-resources before the reply is sent.
                                        try (FileOutputStream outStream = FileUtils.openOutputStream(normalizedFilterFilePath.toFile());
                                             BufferedWriter outWriter = new BufferedWriter(
                                                     new OutputStreamWriter(outStream, StandardCharsets.UTF_8))) {
                                            // Each row becomes one line. Without a requested type,
                                            // lines of every type go into the single "name" file
                                            // in query order.
                                            for (JsonArray row : dbResults) {
                                                String filterContent = row.getString(0);
                                                String dbContentType = row.getString(1);
                                                Optional<FilterContentType> typeOptional = FilterContentType.findByName(dbContentType);
                                                // Rows whose content_type findByName does not
                                                // recognize are skipped with an error log and do not
                                                // stop the rest of the file.
                                                if (typeOptional.isPresent()) {
                                                    FilterContentType filterType = typeOptional.get();
                                                    String lineToWrite = handleFilterContentLineByType(filterContent, filterType);
                                                    outWriter.write(lineToWrite);
                                                    outWriter.newLine();
                                                } else {
                                                    logger.error(
                                                            "Unknown filter type from DB: '%s' for:%s"
                                                                    .formatted(dbContentType, finalFilterFileName));
                                                }
                                            }
                                        }
                                    }

                                    logger.debug("Reply to %s: %s".formatted(request, reply));
                                    message.reply(reply);
                                } catch (Exception e) {
                                    PcrfJsonTools.replyRxFail(
                                            PcrfErrorCode.unknownInternalServerError, message, e, logger);
                                }
                            },
                            throwable -> PcrfJsonTools.replyRxFail(
                                    PcrfErrorCode.mysqlStorageError, message, throwable, logger,
                                    "cyberix_pcrf.filters", throwable.getMessage())
                    );
        }
    }

    /**
     * URLS, TCP_IP_MASKS and IP_MASKS lines are rewritten through UrlUtils; every other type is
     * written unchanged.
     */
    private String handleFilterContentLineByType(String originalLine, FilterContentType filterContentType) {
        return switch (filterContentType) {
            case URLS -> UrlUtils.getBrasUrl(originalLine);
            case TCP_IP_MASKS -> UrlUtils.writeIpToRegexpTcp(originalLine, logger);
            case IP_MASKS -> UrlUtils.writeIpToRegexpHttp(originalLine, logger);
            default -> originalLine;
        };
    }
}
