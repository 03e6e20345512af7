package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

public interface SchemaVersionProvider {
    SchemaVersion getCurrentVersion(@NotNull ConnectionProvider connectionProvider) throws SQLException;

    SchemaVersion getTargetVersion();
}
