/*
 * Minimal controller contract that PivoSdk calls without casting: scan, disconnect, state queries,
 * battery.
 */
package app.pivo.protocol;

public abstract class RotatorBase {
    public abstract void startScan();
    public abstract void disconnect();
    public abstract boolean isConnected();
    public abstract boolean isBypassSupported();
    public abstract void requestBatteryLevel();
}
