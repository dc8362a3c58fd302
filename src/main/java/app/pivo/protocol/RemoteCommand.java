/*
 * An enum of remote keys whose constants carry mutable public fields, so each parse overwrites the
 * values seen by every holder of that constant. withValues sets state and speedDirection and
 * returns the constant itself for chaining; it leaves speedLevel as it was.
 */
package app.pivo.protocol;

/**
 * Keys of the rotator's remote control. The fields hold the values of the last key frame parsed.
 */
public enum RemoteCommand {
    OFF,
    STOP,
    CAMERA,
    MODE,
    LEFT,
    RIGHT,
    LEFT_CONTINUOUS,
    RIGHT_CONTINUOUS,
    SPEED_CHANGE;

    public int state;
    public int speedDirection;
    public RotatorProtocol.SpeedLevel speedLevel;

    public RemoteCommand withValues(int state, int speedDirection) {
        this.state = state;
        this.speedDirection = speedDirection;
        return this;
    }
}
