package org.cyberix.portal.management.database.migration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Applies to a portal database every {@link Patch} of the {@link Migration} classes in this
 * package, in version order (major, minor, patch). Each applied patch is recorded in the table
 * migrations within its own transaction, so it never runs twice.
 */
public final class MigrationRunner {

  private static final Logger logger = LogManager.getFormatterLogger();

  private MigrationRunner() {
  }

  private record Step(int major, int minor, Patch patch, Class<?> type, Method method) {
  }

  public static void migrate(Connection connection) throws SQLException {
    Set<String> applied = new HashSet<>();
    try (PreparedStatement st = connection.prepareStatement("SELECT major, minor, patch FROM migrations");
        ResultSet rs = st.executeQuery()) {
      while (rs.next()) {
        applied.add(rs.getInt(1) + "." + rs.getInt(2) + "." + rs.getInt(3));
      }
    }
    boolean autoCommit = connection.getAutoCommit();
    connection.setAutoCommit(false);
    try {
      for (Step step : findSteps()) {
        if (applied.contains(step.major() + "." + step.minor() + "." + step.patch().version())) {
          continue;
        }
        logger.info("Applying patch %d.%d.%d: %s", step.major(), step.minor(), step.patch().version(),
            step.patch().description());
        try {
          step.method().invoke(step.type().getDeclaredConstructor().newInstance(), connection);
          try (PreparedStatement st = connection.prepareStatement(
              "INSERT INTO migrations (major, minor, patch, description) VALUES (?, ?, ?, ?)")) {
            st.setInt(1, step.major());
            st.setInt(2, step.minor());
            st.setInt(3, step.patch().version());
            st.setString(4, step.patch().description());
            st.executeUpdate();
          }
          connection.commit();
        } catch (ReflectiveOperationException | SQLException e) {
          connection.rollback();
          Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
          throw cause instanceof SQLException ? (SQLException) cause
              : new SQLException("Patch " + step.method() + " failed", cause);
        }
      }
    } finally {
      connection.setAutoCommit(autoCommit);
    }
  }

  private static List<Step> findSteps() {
    ClassPathScanningCandidateComponentProvider scanner =
        new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Migration.class));
    List<Step> steps = new ArrayList<>();
    for (BeanDefinition candidate : scanner.findCandidateComponents(MigrationRunner.class.getPackageName())) {
      Class<?> type;
      try {
        type = Class.forName(candidate.getBeanClassName());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      Migration migration = type.getAnnotation(Migration.class);
      for (Method method : type.getMethods()) {
        Patch patch = method.getAnnotation(Patch.class);
        if (patch != null) {
          steps.add(new Step(migration.major(), migration.minor(), patch, type, method));
        }
      }
    }
    steps.sort(Comparator.comparingInt(Step::major).thenComparingInt(Step::minor)
        .thenComparingInt(step -> step.patch().version()));
    return steps;
  }

}
