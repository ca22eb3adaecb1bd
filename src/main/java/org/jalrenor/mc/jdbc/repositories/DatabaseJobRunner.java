package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs jobs on a connection of a data source, turning SQL failures into
 * {@link UnrecoverableRepositoryException}.
 */
@Slf4j
public class DatabaseJobRunner {
    /**
     * The connection closes when the job returns, so the result must not keep it or its
     * statements. Only SQLException from opening or closing the connection is wrapped; the job's
     * own exceptions pass through unchanged.
     */
    public <T> T runJob(DataSource dataSource, Function<Connection, T> job) {
        try (Connection connection = dataSource.getConnection()) {
            return job.apply(connection);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException("Database job failed", e);
        }
    }

    /**
     * Commits when the job's main succeeds; on any failure rolls back and rethrows or logs,
     * as the job's failure handler says.
     */
    public void runJobInTransaction(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            // With auto-commit off, everything main writes is committed or rolled back together.
            connection.setAutoCommit(false);
            try {
                job.getMain().accept(connection);
                connection.commit();
            } catch (RuntimeException | SQLException e) {
                // If rollback fails, its SQLException goes to the outer catch and replaces the
                // job's failure.
                connection.rollback();
                if (job.getFailureHandler() == DatabaseWriteJob.FailureHandler.RETHROW) {
                    // An UnrecoverableRepositoryException is rethrown as it is so its message is
                    // kept. Other failures are wrapped with the job name.
                    throw e instanceof UnrecoverableRepositoryException
                            ? (UnrecoverableRepositoryException) e
                            : new UnrecoverableRepositoryException("Database job failed: " + job.getName(), e);
                }
                // Any other handler, including null, only logs, and the caller goes on.
                log.warn("Database job {} failed", job.getName(), e);
            }
        } catch (SQLException e) {
            // Reached when opening, setAutoCommit, rollback or close fails. A failed commit goes
            // to the inner catch instead.
            throw new UnrecoverableRepositoryException("Database job failed: " + job.getName(), e);
        }
    }
}
