/*
 * A single yes-or-no licence query that takes no arguments.
 */
package app.pivo.protocol;

/**
 * What the controller asks before it scans or connects.
 */
public interface LicenseChecker {
    boolean isLicenseValid();
}
