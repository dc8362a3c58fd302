/*
 * An immutable pair of a scanned rotator's advertised name and its Bluetooth address, carried by
 * PivoEvent.Scanning and passed to connectTo.
 */
package app.pivo.android.basicsdk.util;

/**
 * A rotator found by a scan.
 */
public class PivoDevice {
    private final String name;
    private final String macAddress;

    public PivoDevice(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
