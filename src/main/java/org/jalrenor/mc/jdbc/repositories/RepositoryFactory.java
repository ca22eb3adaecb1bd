/*
 * Builds a repository bound to one given connection, such as a transaction's.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
interface RepositoryFactory<T> {
    T create(Connection connection);
}
