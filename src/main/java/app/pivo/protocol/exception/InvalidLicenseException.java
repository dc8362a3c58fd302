/*
 * Checked exception raised when a license fails parsing or signature verification.
 */
package app.pivo.protocol.exception;

public class InvalidLicenseException extends Exception {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
