/*
 * Creates a schema by running a fixed set of SQL script resources through one SqlScriptRunner on
 * the provided connection, so each script commits or rolls back as its own transaction.
 */
package org.cyberix.softwlc.springboot.database;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.util.DatabaseStringTools;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class SqlScriptSchemaCreator implements SchemaCreator {

    private static final Logger log = LoggerFactory.getLogger(SqlScriptSchemaCreator.class);

    /**
     * Being a set, it runs duplicate resources once, and scripts run in hash iteration order
     * rather than the order given.
     */
    private final Set<Resource> bootstrapScripts = new HashSet<>();

    public SqlScriptSchemaCreator(String... scripts) {
        this(Arrays.asList(scripts));
    }

    public SqlScriptSchemaCreator(Collection<String> scripts) {
        this.bootstrapScripts.addAll(DatabaseStringTools.toResources(scripts));
    }

    @Override
    public void createSchema(@NotNull ConnectionProvider connectionProvider) throws SQLException {
        SqlScriptRunner scriptRunner = new SqlScriptRunner(connectionProvider.getConnection());
        try {
            for (Resource script : bootstrapScripts) {
                log.info("Running script from resource: {}", script.getURI());
                scriptRunner.run(script);
            }
        } catch (IOException e) {
            throw new SchemaManagementException("Failed to execute SQL script", e);
        }
    }
}
