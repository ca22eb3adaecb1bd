/*
 * Checked exception raised when the dump archive lacks an expected entry or holds malformed JSON.
 */
package org.jalrenor.mc.data.bootstrap.migration35;

public class InvalidDataDumpException extends Exception {
    public InvalidDataDumpException(String message) {
        super(message);
    }

    public InvalidDataDumpException(String message, Throwable cause) {
        super(message, cause);
    }
}
