/*
 * Checked exception for expired, future-dated or reversed license creation and expiry times.
 */
package app.pivo.protocol.exception;

public class LicenseDateException extends Exception {
    public LicenseDateException(String message) {
        super(message);
    }

}
