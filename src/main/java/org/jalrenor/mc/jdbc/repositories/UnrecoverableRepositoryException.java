/*
 * Unchecked, so it passes through Function and Consumer lambdas that cannot declare SQLException.
 */
package org.jalrenor.mc.jdbc.repositories;

public class UnrecoverableRepositoryException extends RuntimeException {
    public UnrecoverableRepositoryException(String message) {
        super(message);
    }

    public UnrecoverableRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
