/*
 * Immutable write job: a name used in messages, the work to run on a connection, and its failure
 * handling.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DatabaseWriteJob {
    String name;
    Consumer<Connection> main;
    FailureHandler failureHandler;

    public enum FailureHandler {
        RETHROW,
    }
}
