/*
 * Checked exception raised when the license plan is missing or not "basic".
 */
package app.pivo.protocol.exception;

public class PlanException extends Exception {
    public PlanException(String mess) {
        super(mess);
    }
}
