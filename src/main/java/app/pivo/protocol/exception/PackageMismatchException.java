/*
 * Checked exception raised when the license appIdentifier differs from this app's package.
 */
package app.pivo.protocol.exception;

public class PackageMismatchException extends Exception {
    public PackageMismatchException(String message) {
        super(message);
    }
}
