/*
 * Immutable value classes that the SDK posts on PivoEventBus, one subclass per kind of report.
 * Subscribers tell them apart by class: Harness.await matches getClass() exactly, so an RCLeft
 * never satisfies a wait for RCEvent or PivoEvent. The remote-control keys share RCEvent for their
 * state, and RCSpeed, RCSpeedUp and RCSpeedDown also carry a round time in seconds. In the tests
 * one key frame can give several events: a left key gives RCLeft and RCLeftPressed, and a speed
 * key gives RCSpeed and then RCSpeedUp or RCSpeedDown.
 */
package app.pivo.android.basicsdk.events;

import app.pivo.android.basicsdk.util.PivoDevice;

/**
 * Events published on PivoEventBus. A plain PivoEvent answers an acknowledged write.
 */
public class PivoEvent {

    /**
     * Posted on channel 0 when a connection is ready; Harness.connect fails its test if this event
     * does not come.
     */
    public static class ConnectionComplete extends PivoEvent {
    }

    /**
     * Posted on channel 1; the tests expect one when a command is given while no stand is
     * connected.
     */
    public static class ConnectionFailure extends PivoEvent {
    }

    /**
     * Channel 2: one per stand that a scan reports, holding its advertised name and address.
     */
    public static class Scanning extends PivoEvent {
        private final PivoDevice device;

        public Scanning(PivoDevice device) {
            this.device = device;
        }

        public PivoDevice getDevice() {
            return device;
        }
    }

    /**
     * Channel 5, alongside the plain acknowledgements; level is the value from the battery reply,
     * which is 80 from the stub by default.
     */
    public static class BatteryChanged extends PivoEvent {
        private final int level;

        public BatteryChanged(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * Channel 4, carrying the name given to changeName once the stand has echoed the rename frame.
     */
    public static class NameChanged extends PivoEvent {
        private final String name;

        public NameChanged(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Channel 6; the address is text, with each byte in hex followed by a space, so the stub's
     * address gives "0A 1B 2C 3D 4E 5F ".
     */
    public static class MacAddress extends PivoEvent {
        private final String macAddress;

        public MacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getMacAddress() {
            return macAddress;
        }
    }

    /**
     * Channel 7; enabled is the state the stand confirmed for enableBypass.
     */
    public static class BypassEvent extends PivoEvent {
        private final boolean enabled;

        public BypassEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * A remote control key; state is 1 or 0 as the key frame gives it.
     */
    public static class RCEvent extends PivoEvent {
        private final int state;

        public RCEvent(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }

    public static class RCLeft extends RCEvent {
        public RCLeft(int state) {
            super(state);
        }
    }

    public static class RCRight extends RCEvent {
        public RCRight(int state) {
            super(state);
        }
    }

    /**
     * Carries no state; a left key frame posts it together with RCLeft.
     */
    public static class RCLeftPressed extends PivoEvent {
    }

    public static class RCRightPressed extends PivoEvent {
    }

    public static class RCStop extends RCEvent {
        public RCStop(int state) {
            super(state);
        }
    }

    public static class RCMode extends RCEvent {
        public RCMode(int state) {
            super(state);
        }
    }

    public static class RCCamera extends RCEvent {
        public RCCamera(int state) {
            super(state);
        }
    }

    public static class RCLeftContinuous extends RCEvent {
        public RCLeftContinuous(int state) {
            super(state);
        }
    }

    public static class RCRightContinuous extends RCEvent {
        public RCRightContinuous(int state) {
            super(state);
        }
    }

    /**
     * A speed key: seconds per round, and above V0 the direction (1 up, 0 down).
     */
    public static class RCSpeed extends RCEvent {
        private final int seconds;
        /**
         * Stays -1 when the two-argument constructor is used, as for a version 0 speed key.
         */
        private final int direction;

        public RCSpeed(int seconds, int state) {
            this(seconds, -1, state);
        }

        public RCSpeed(int seconds, int direction, int state) {
            super(state);
            this.seconds = seconds;
            this.direction = direction;
        }

        public int getSeconds() {
            return seconds;
        }

        public int getDirection() {
            return direction;
        }
    }

    /**
     * Posted after RCSpeed for a speed key with direction 1; in the tests key 0x15 gives 60
     * seconds.
     */
    public static class RCSpeedUp extends RCEvent {
        private final int seconds;

        public RCSpeedUp(int seconds, int state) {
            super(state);
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /**
     * The direction 0 counterpart of RCSpeedUp; in the tests key 0x17 gives 300 seconds.
     */
    public static class RCSpeedDown extends RCEvent {
        private final int seconds;

        public RCSpeedDown(int seconds, int state) {
            super(state);
            this.seconds = seconds;
        }

        public int getSeconds() {
            return seconds;
        }
    }
}
