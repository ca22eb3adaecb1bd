package org.jalrenor.mc.data.bootstrap.migration35;

/**
 * Unable to save data from the Mission Control 3.5 dump to the repository
 */
public class DataDumpRepositoryException extends Exception {
    /**
     * Wraps a repository failure so the importer can log it and go on with the next bucket.
     */
    public DataDumpRepositoryException(Exception cause) {
        super("Unexpected error", cause);
    }

    public DataDumpRepositoryException(String message) {
        super(message);
    }
}
