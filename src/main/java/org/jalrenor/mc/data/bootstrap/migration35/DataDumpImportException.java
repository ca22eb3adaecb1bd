package org.jalrenor.mc.data.bootstrap.migration35;

/**
 * Exception denoting issues importing data from a 3.5 data dump
 */
public class DataDumpImportException extends Exception {
    /**
     * Keeps the underlying cause so the original failure shows up in logs.
     */
    public DataDumpImportException(String message, Throwable cause) {
        super(message,cause);
    }
}
