/*
 * Checked exception raised when the license text is null or empty.
 */
package app.pivo.protocol.exception;

public class LicenseMissingException extends Exception {
    public LicenseMissingException(String message) {
        super(message);
    }
}
