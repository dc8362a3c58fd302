/*
 * Keeps one rotator's protocol state (version, speed, handshake nonce, angle unit, command
 * template) and turns requests into byte packets. The turn builders clone commandBuffer and
 * overwrite byte 2 (command), byte 3 (speed) and byte 5 (angle), so whatever packet was last
 * stored there becomes their template. buildAuthPacket replaces commandBuffer outright. Speeds are
 * seconds per round: speedToCode maps table values to codes, toHexByte sends raw values, and the
 * speed tables decide what each version accepts.
 */
package app.pivo.protocol;

import app.pivo.android.basicsdk.PivoAuthentication;
import app.pivo.android.basicsdk.util.Direction;
import app.pivo.android.basicsdk.util.PivoType;
import app.pivo.android.basicsdk.util.Version;
import app.pivo.protocol.degree.Degree;

import java.security.SecureRandom;

public class RotatorProtocol {
    /**
     * Sent as is by PivoSdk.stop.
     */
    public byte[] stopCommand = {5, -81, 0, 0, 0, 0};
    /**
     * Template that the turn builders clone. buildAuthPacket and PivoSdk.getMacAddress replace it,
     * so later turn packets keep those packets' other bytes and are 14 bytes long after
     * authentication.
     */
    public byte[] commandBuffer = {5, -81, 33, 0, 0, 0};

    public Version version = new Version(0, PivoType.RED);
    public int speed = 10;
    /**
     * Set by step 0 of buildAuthPacket and read by step 2.
     */
    public int nonce;
    /**
     * With DEGREE_1, turn packets carry the angle as is; otherwise they carry the angle divided by
     * four.
     */
    public Degree degree = Degree.DEGREE_4;
    /**
     * When true, getFineSpeeds starts at 6 s instead of 10 s.
     */
    public boolean extendedSpeeds = false;
    /**
     * The last request written by checkConnection or requestBatteryLevel.
     */
    public byte[] lastCommand;


    /**
     * Gives byte 5 only when byte 2 is 4 and byte 4 is 1, and -1 otherwise; for example, {5, -81,
     * 4, 0, 1, 80} gives 80. Short arrays can throw ArrayIndexOutOfBoundsException.
     */
    public int parseBatteryLevel(byte[] value) {
        return (value[2] != 4 || value[4] != 1) ? -1 : value[5];
    }

    /**
     * The constructor ignores its seconds argument, so only the names and fromCode link levels to
     * speeds.
     */
    public enum SpeedLevel {
        SPEED_1(10),
        SPEED_2(20),
        SPEED_3(30),
        SPEED_4(50),
        SPEED_5(60),
        SPEED_6(120),
        SPEED_7(300),
        SPEED_8(600),
        SPEED_9(1200),
        SPEED_10(1800),
        SPEED_11(3600),
        SPEED_12(7200),
        SPEED_13(10800),
        SPEED_14(21600),
        SPEED_15(43200),
        SPEED_16(64800),
        SPEED_17(86400);

        SpeedLevel(int secondsPerRound) {
        }

        /**
         * Reverses speedToCode for codes 0x11 to 0x21. Any other code, 0x00 included, gives
         * SPEED_1.
         */
        public static SpeedLevel fromCode(byte code) {
            switch (code) {
                case 0x11:
                    return SPEED_1; // 10s
                case 0x12:
                    return SPEED_2; // 20s
                case 0x13:
                    return SPEED_3; // 30s
                case 0x14:
                    return SPEED_4; // 50s
                case 0x15:
                    return SPEED_5; // 60s
                case 0x16:
                    return SPEED_6; // 120s
                case 0x17:
                    return SPEED_7; // 300s (5min)
                case 0x18:
                    return SPEED_8; // 600s (10min)
                case 0x19:
                    return SPEED_9; // 1200s (20min)
                case 0x1a:
                    return SPEED_10; // 1800s (30min)
                case 0x1b:
                    return SPEED_11; // 3600s (60min)
                case 0x1c:
                    return SPEED_12; // 7200s (120min)
                case 0x1d:
                    return SPEED_13; // 10800s (180min)
                case 0x1e:
                    return SPEED_14; // 21600s (360min)
                case 0x1f:
                    return SPEED_15; // 43200s (720min)
                case 0x20:
                    return SPEED_16; // 64800s (1080min)
                case 0x21:
                    return SPEED_17; // 86400s (1440min)
            }
            return SpeedLevel.SPEED_1;
        }
    }

    /**
     * Builds the two handshake packets. Instruction 0 draws a fresh nonce, stores it and sends it
     * in bytes 6-9. Instruction 2 asks the native check whether authCode matches that nonce. On
     * failure byte 5 is 0 and no answer follows; on success byte 5 is 1 and bytes 10-13 hold the
     * native answer to challenge. Both replace commandBuffer. Any other instruction returns null
     * and changes nothing. For example, nonce 0x01020304 fills bytes 6-9 with 1, 2, 3, 4.
     */
    public byte[] buildAuthPacket(byte instruction, int authCode, int challenge) {
        if (instruction == 0) {
            // start of the handshake: a random value is sent and kept for the later check
            int myRandom = new SecureRandom().nextInt();
            // Each byte cast keeps the low 8 bits after the shift, so the nonce goes most
            // significant byte first.
            commandBuffer = new byte[]{5, -81, 111, 0, 0, 0, (byte) (myRandom >> 24), (byte) (myRandom >> 16), (byte) (myRandom >> 8), (byte) myRandom, 0, 0, 0, 0};
            this.nonce = myRandom;
            return commandBuffer;
        } else if (instruction == 2) {
            // the rotator's answer is checked against the value sent before
            int versionNumber = this.version.getVersion();
            PivoAuthentication auth = new PivoAuthentication(versionNumber);
            boolean authenticated = auth.verifyAuthCode(versionNumber, this.nonce, authCode);
            if (!authenticated) {
                commandBuffer = new byte[]{5, -81, 111, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                return commandBuffer;
            }

            // Answer to the rotator's challenge, packed into bytes 10-13 the same way as the
            // nonce.
            int authAnswer = auth.getAuthAnswer(auth.version, challenge);
            commandBuffer = new byte[]{5, -81, 111, 2, 0, 1, 0, 0, 0, 0, (byte) (authAnswer >> 24), (byte) (authAnswer >> 16), (byte) (authAnswer >> 8), (byte) authAnswer};
            return commandBuffer;
        }
        return null;
    }

    /**
     * Copies commandBuffer and sets byte 2 to the direction's code (0x25 right and 0x27 left for
     * DEGREE_1, 0x21 and 0x23 otherwise), byte 3 to speedToCode(speedLevel), and byte 5 to the
     * angle, or 0 for degree -1. With DEGREE_4, 90 degrees sends 22 because integer division drops
     * the remainder. With DEGREE_1, angles above 255 keep only their low 8 bits. A speed with no
     * table code sends 0x00.
     */
    public final byte[] buildTurnCommand(int degree, Direction direction, int speedLevel) {
        byte[] command = commandBuffer.clone();

        if (this.degree == Degree.DEGREE_1) {
            if (degree != -1) {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x25 : 0x27);
                command[3] = speedToCode(speedLevel);
                command[5] = (byte) degree;
            } else {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x25 : 0x27);
                command[3] = speedToCode(speedLevel);
                command[5] = 0;
            }
        } else {
            if (degree != -1) {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x21 : 0x23);
                command[3] = speedToCode(speedLevel);
                command[5] = (byte) (degree / 4);
            } else {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x21 : 0x23);
                command[3] = speedToCode(speedLevel);
                command[5] = 0;
            }
        }
        return command;
    }

    /**
     * Same layout as buildTurnCommand, but with codes 0x26/0x28 for DEGREE_1 or 0x22/0x24
     * otherwise. speedLevel goes through toHexByte instead of the code table, so 125 sends 125.
     */
    public byte[] buildTurnCommandVariant(int degree, Direction direction, int speedLevel) {
        byte[] command = commandBuffer.clone();

        if (this.degree == Degree.DEGREE_1) {
            if (degree != -1) {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x26 : 0x28);
                command[3] = toHexByte(speedLevel);
                command[5] = (byte) degree;
            } else {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x26 : 0x28);
                command[3] = toHexByte(speedLevel);
                command[5] = 0;
            }
        } else {
            if (degree != -1) {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x22 : 0x24);
                command[3] = toHexByte(speedLevel);
                command[5] = (byte) (degree / 4);
            } else {
                command[2] = (byte) (direction == Direction.RIGHT ? 0x22 : 0x24);
                command[3] = toHexByte(speedLevel);
                command[5] = 0;
            }
        }
        return command;
    }

    /**
     * Formatting as hex and parsing back cancel out, so the result is just the number cast to a
     * byte. Values 2 to 255 pass through (200 becomes the byte -56, bits 0xC8), and anything else,
     * including 0, 1 and 256, gives 1.
     */
    public final byte toHexByte(int number) {
        if (number >= 0x02 && number <= 0xFF) {
            String hex = Integer.toHexString(number);
            return (byte) Integer.parseInt(hex, 16);
        } else {
            return 1;
        }

    }

    /**
     * Version 0 accepts only the base speeds and newer versions the fine table, so 250 passes
     * above V0 but not on V0. An unknown version accepts nothing.
     */
    public boolean isSupportedSpeed(int speed) {
        return (version.isV0() && contains(getBaseSpeeds(), speed))
                || (version.isAboveV0() && contains(getFineSpeeds(), speed));
    }

    /**
     * Maps the 11 base speeds to 0x11-0x1b and, above version 0, the six longer speeds to
     * 0x1c-0x21. Anything else, including a long speed on V0, returns 0x00; for example, 7200 on
     * V0 gives 0.
     */
    public final byte speedToCode(int secondsPerRound) {
        byte speedCode = 0x00;

        switch (secondsPerRound) {
            case 10:
                speedCode = 0x11;
                break;
            case 20:
                speedCode = 0x12;
                break;
            case 30:
                speedCode = 0x13;
                break;
            case 50:
                speedCode = 0x14;
                break;
            case 60:
                speedCode = 0x15;
                break;
            case 120:
                speedCode = 0x16;
                break;
            case 300:
                speedCode = 0x17;
                break;
            case 600:
                speedCode = 0x18;
                break;
            case 1200:
                speedCode = 0x19;
                break;
            case 1800:
                speedCode = 0x1a;
                break;
            case 3600:
                speedCode = 0x1b;
                break;
        }

        if (version.isAboveV0()) {
            switch (secondsPerRound) {
                case 7200:
                    speedCode = 0x1c;
                    break;
                case 10800:
                    speedCode = 0x1d;
                    break;
                case 21600:
                    speedCode = 0x1e;
                    break;
                case 43200:
                    speedCode = 0x1f;
                    break;
                case 64800:
                    speedCode = 0x20;
                    break;
                case 86400:
                    speedCode = 0x21;
                    break;
            }
        }

        return speedCode;
    }

    /**
     * Each call returns a new array, so callers may modify it.
     */
    public final int[] getBaseSpeeds() {
        return new int[]{10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600};
    }

    /**
     * The base speeds followed by six longer ones, 17 values in all.
     */
    public final int[] getExtendedSpeeds() {
        return new int[]{10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600,
                7200, 10800, 21600, 43200, 64800, 86400};
    }

    /**
     * Fills i*2 for i from 5 (3 with extendedSpeeds) to 255, then ten fixed longer speeds. Without
     * the offset that is 251 values from 10 to 510 plus 10, giving 261 slots. With it, 253 + 10 =
     * 263, which is offset + 261, so the array is exactly full.
     */
    public final int[] getFineSpeeds() {
        int offset = 0;
        if (extendedSpeeds) {
            offset = 2;
        }

        int[] speeds = new int[offset + 261];
        int currentIndex = 0;
        for (int i = 5 - offset; i <= 255; i++) {
            speeds[currentIndex] = i * 2;
            currentIndex++;
        }

        speeds[currentIndex++] = 600;
        speeds[currentIndex++] = 1200;
        speeds[currentIndex++] = 1800;
        speeds[currentIndex++] = 3600;
        speeds[currentIndex++] = 7200;
        speeds[currentIndex++] = 10800;
        speeds[currentIndex++] = 21600;
        speeds[currentIndex++] = 43200;
        speeds[currentIndex++] = 64800;
        // No increment here because this is the last slot.
        speeds[currentIndex] = 86400;

        return speeds;
    }

    /**
     * Linear scan that returns false for an empty array.
     */
    public final boolean contains(int[] array, int value) {
        for (int i : array) {
            if (i == value) {
                return true;
            }
        }
        return false;
    }


}
