package org.cyberix.softwlc.bob.model.memory;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.Result;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reactivestreams.Publisher;
import org.springframework.r2dbc.connection.init.DatabasePopulator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.annotation.NonNull;

/**
 * Runs SQL text added through addStatement against an R2DBC connection; statements are kept in
 * memory and replayed on every populate call.
 */
public class TextDatabasePopulator implements DatabasePopulator {

    private static final Logger logger = LogManager.getLogger(TextDatabasePopulator.class);

    /**
     * List of SQL commands to populate database
     * @see #addStatement(String)
     */
    private final List<String> statements = new ArrayList<>();

    /**
     * Add a command to database populator
     * @param statement to be executed when {@link #populate(Connection)} is called
     */
    public void addStatement(String statement) {
        this.statements.add(statement);
    }

    /**
     * This method executes each added statement
     * on the given connection.
     */
    @Override
    @NonNull
    public Mono<Void> populate(@NonNull Connection connection) {
        // concatMap runs the statements one after another in the order they were added; an empty
        // list completes at once.
        return Flux.fromIterable(this.statements)
                .concatMap(it -> runStatement(it, connection, false, false))
                .then();
    }

    /**
     * Both flags are passed as false by populate, so any failing statement, including a drop,
     * fails the whole populate.
     */
    private static Publisher<? extends Void> runStatement(String statement, Connection connection, boolean continueOnError, boolean ignoreFailedDrops) {

        // Update counts from every result of one statement are summed, e.g. results of 2 and 3
        // rows give 5.
        Mono<Long> execution = Flux
                .from(connection.createStatement(statement).execute())
                .flatMap(Result::getRowsUpdated)
                .collect(Collectors.summingLong(Integer::longValue));

        if (logger.isDebugEnabled()) {
            execution = execution.doOnNext(rows -> logger.debug(() -> rows + " returned as update count for SQL: " + statement));
        }

        return execution.onErrorResume(ex -> {
            // A drop is recognised only when the trimmed text starts with "drop" in any case.
            boolean dropStatement = StringUtils.startsWithIgnoreCase(statement.trim(), "drop");
            SQLException sqlEx = new SQLException("Failed to execute SQL script statement " + statement, ex);
            if (continueOnError || (dropStatement && ignoreFailedDrops)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(sqlEx);
                }
            } else {
                return Mono.error(sqlEx);
            }
            // Reached only when the error is tolerated, so the statement counts as completed with
            // no rows.
            return Mono.empty();
        }).then();
    }

}
