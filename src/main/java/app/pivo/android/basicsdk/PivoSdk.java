/*
 * Offers the app-facing calls for a BLE rotator on top of one BleRotatorController, which is built
 * in the constructor with a Verifier for license checks and an RxAndroidBle client. The license
 * JSON goes through unlockWithLicenseKey, which fills the Verifier, and connectTo opens a link
 * only while that Verifier reports the license valid. Speed, stop, name, MAC and bypass calls
 * build byte packets from the controller's rotator protocol object and send them with
 * writeCommand. Calls that need that object, such as setSpeedBySecondsPerRound and stop, log an
 * error and report a connection failure when it is null.
 */
package app.pivo.android.basicsdk;

import app.pivo.protocol.BleRotatorController;
import app.pivo.protocol.LicenseChecker;
import app.pivo.protocol.RotatorBase;
import app.pivo.protocol.exception.InvalidLicenseException;
import app.pivo.protocol.exception.LicenseMissingException;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.pivo.android.basicsdk.util.Direction;
import app.pivo.android.basicsdk.util.PivoDevice;
import app.pivo.android.basicsdk.util.Version;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.internal.RxBleLog;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PivoSdk {
    /**
     * Filled by init. getInstance returns this field unchanged, so it is null until something sets
     * it.
     */
    public static PivoSdk instance;

    public static PivoSdk getInstance() {
        return instance;
    }

    /**
     * Only ever assigned a BleRotatorController, in the constructor, which is what the many casts
     * in this class depend on.
     */
    private RotatorBase controller;

    public static void init(Context context) {
        instance = new PivoSdk(context);
    }

    /**
     * Creates the controller, gives it the context and a new Verifier, raises RxAndroidBle logging
     * to DEBUG and keeps the client that getClient returns.
     */
    public PivoSdk(Context context) {
        BleRotatorController bleController = new BleRotatorController();
        bleController.context = context;
        bleController.verifier = new Verifier(context);
        RxBleClient.setLogLevel(RxBleLog.DEBUG);
        bleController.client = bleController.getClient();
        controller = bleController;
    }

    /**
     * Loads the key, separates the signature from the license JSON, then checks the fields and the
     * signature. Every failure, checked or not, leaves through sneakyThrow unwrapped, so callers
     * can receive LicenseMissingException, InvalidLicenseException, PackageMismatchException,
     * PlanException, LicenseDateException or NumberFormatException without any throws clause.
     */
    public void unlockWithLicenseKey(String sign) {
        try {
            if (sign == null || TextUtils.isEmpty(sign))
                throw (new LicenseMissingException("License is not provided."));

            LicenseChecker checker = ((BleRotatorController) controller).verifier;
            // If the controller has no verifier, no check runs and the call returns normally.
            if (checker != null) {
                Verifier verifier = (Verifier) checker;
                String encodedKey = verifier.getPublicKey(verifier.context.getAssets());
                PublicKey publicKey;
                try {
                    // The key text is base64 of an X.509-encoded public key, and getType names the
                    // KeyFactory algorithm.
                    byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
                    publicKey = KeyFactory.getInstance(verifier.getType()).generatePublic(keySpec);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    e.printStackTrace();
                    publicKey = null;
                }
                verifier.publicKey = publicKey;
                try {
                    // the signature covers the license without its own "signature" entry
                    JSONObject license = new JSONObject(sign);
                    verifier.signature = license.getString("signature");
                    license.remove("signature");
                    // The signed bytes are this re-serialised JSON, not the caller's original
                    // text.
                    verifier.licenseData = license.toString();
                    // Field checks run before validated is set, so a rejected field leaves
                    // validated at whatever value it held before.
                    verifier.validateLicenseFields(license);
                    verifier.validated = true;
                    // Throws when the signature over licenseData does not verify, unless
                    // isLicenseValid accepts the package name without it.
                    if (!verifier.isLicenseValid())
                        throw new InvalidLicenseException("Invalid license is provided.");
                } catch (JSONException e) {
                    // Reached for malformed JSON or a missing signature, createdAt or expiredAt
                    // key, because validateLicenseFields rethrows the JSONException unchanged.
                    throw new InvalidLicenseException("Invalid license is provided.");
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void scan() {
        controller.startScan();
    }

    /**
     * Connects only when a Verifier exists and reports a valid license; otherwise it logs an error
     * and throws nothing. It resolves the BLE device from the given MAC address, clears
     * notificationsReady and disconnects any existing link before connectDevice, so the new device
     * replaces the old one.
     */
    public void connectTo(PivoDevice pivoDevice) {
        if (!(((BleRotatorController) controller).verifier != null ? ((Verifier) ((BleRotatorController) controller).verifier).isLicenseValid() : false))
            Log.e("TurntableKit", "******************* Exception: " + "Invalid license is provided." + " *********************");
        else {
            ((BleRotatorController) controller).macAddress = pivoDevice.getMacAddress();
            ((BleRotatorController) controller).device = ((BleRotatorController) controller).getClient().getBleDevice(((BleRotatorController) controller).macAddress);
            ((BleRotatorController) controller).notificationsReady = false;
            controller.disconnect();
            ((BleRotatorController) controller).connectDevice();
        }
    }

    /**
     * Uses the same controller disconnect call as disconnect(), with no separate stop-scan call.
     */
    public void stopScan() {
        controller.disconnect();
    }

    /**
     * Stores the speed on the rotator, then writes a speed packet built from a copy of
     * commandBuffer. Version 0 sends command 0x06 with the speedToCode code. Newer rotators use
     * that form for speeds in the extended table, and command 0x10 with half the seconds for the
     * rest of the fine table. For example, 250 s is in the fine table but not the extended one, so
     * byte 3 becomes toHexByte(125), which is 125.
     */
    public void setSpeedBySecondsPerRound(int speed) {
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
        } else if (!((BleRotatorController) controller).rotator.isSupportedSpeed(speed)) {
            String errorMessage = "The given speed is not supported, please call to get supported speeds from getSupportedSpeedsInSecondsPerRound()";
            Log.e("TurntableKit", errorMessage);
        } else {
            ((BleRotatorController) controller).rotator.speed = speed;
            // Stays empty when the version is neither V0 nor above V0, and that empty array is
            // what gets written.
            byte[] command = new byte[0];
            if (((BleRotatorController) controller).rotator.version.isV0()) {
                command = ((BleRotatorController) controller).rotator.commandBuffer.clone();
                command[2] = 0x06; //SPEED COMMAND
                command[3] = ((BleRotatorController) controller).rotator.speedToCode(speed);
            } else if (((BleRotatorController) controller).rotator.version.isAboveV0()) {
                // Checked first, so a value found in both tables, such as 10 or 600, is sent with
                // the table code instead of half seconds.
                if (((BleRotatorController) controller).rotator.contains(((BleRotatorController) controller).rotator.getExtendedSpeeds(), speed)) {
                    command = ((BleRotatorController) controller).rotator.commandBuffer.clone();
                    command[2] = 0x06; //SPEED COMMAND
                    command[3] = ((BleRotatorController) controller).rotator.speedToCode(speed);
                } else if (((BleRotatorController) controller).rotator.contains(((BleRotatorController) controller).rotator.getFineSpeeds(), speed)) {
                    int speedValue = speed / 2;
                    command = ((BleRotatorController) controller).rotator.commandBuffer.clone();
                    command[2] = 0x10; //SPEED COMMAND
                    command[3] = ((BleRotatorController) controller).rotator.toHexByte(speedValue);
                } else
                    ((BleRotatorController) controller).rotator.speed = 10;
            }
            ((BleRotatorController) controller).writeCommand(command);
        }

    }

    /**
     * V0 gets the 11 base speeds. Newer rotators get the fine table: even values from 10 s (6 s
     * with extendedSpeeds) to 510 s, plus ten longer speeds. With no rotator the array is empty.
     */
    public int[] getSupportedSpeedsInSecondsPerRound() {
        int[] result;
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
            result = new int[0];
        } else {
            if (((BleRotatorController) controller).rotator.version.isV0())
                result = ((BleRotatorController) controller).rotator.getBaseSpeeds();
            else {
                if (((BleRotatorController) controller).rotator.version.isAboveV0())
                    result = ((BleRotatorController) controller).rotator.getFineSpeeds();
                else
                    result = new int[0];
            }
        }
        return result;
    }

    /**
     * Returns the base values for V0 and the 17 extended values above it, and an empty array with
     * no rotator or an unknown version.
     */
    public int[] getSupportedSpeedsByRemoteInSecondsPerRound() {
        int[] result;
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
            result = new int[0];
        } else {
            if (((BleRotatorController) controller).rotator.version.isV0())
                result = new int[]{10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600};
            else if (((BleRotatorController) controller).rotator.version.isAboveV0())
                result = ((BleRotatorController) controller).rotator.getExtendedSpeeds();
            else
                result = new int[0];
        }
        return result;
    }

    public void disconnect() {
        controller.disconnect();
    }

    /**
     * The controller handles the angle and chooses the packet. The overloads that take a speed go
     * through rotateAtSpeed.
     */
    public void turnLeft(int degree) {
        ((BleRotatorController) controller).rotate(degree, Direction.LEFT);
    }

    public void turnLeft(int degree, int speed) {
        ((BleRotatorController) controller).rotateAtSpeed(degree, Direction.LEFT, speed);
    }

    public void turnRight(int degree) {
        ((BleRotatorController) controller).rotate(degree, Direction.RIGHT);
    }

    public void turnRight(int degree, int speed) {
        ((BleRotatorController) controller).rotateAtSpeed(degree, Direction.RIGHT, speed);
    }

    /**
     * -1 is the degree value that the turn builders in RotatorProtocol treat specially, sending 0
     * as the angle byte.
     */
    public void turnRightContinuously() {
        ((BleRotatorController) controller).rotate(-1, Direction.RIGHT);
    }

    public void turnRightContinuously(int speed) {
        ((BleRotatorController) controller).rotateAtSpeed(-1, Direction.RIGHT, speed);
    }

    public void turnLeftContinuously() {
        ((BleRotatorController) controller).rotate(-1, Direction.LEFT);
    }

    public void turnLeftContinuously(int speed) {
        ((BleRotatorController) controller).rotateAtSpeed(-1, Direction.LEFT, speed);
    }

    public void requestBatteryLevel() {
        controller.requestBatteryLevel();
    }

    /**
     * Sends the rotator's stopCommand array itself, not a copy, and clears writeAcknowledged after
     * the write call.
     */
    public void stop() {
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
        } else {
            byte[] command = ((BleRotatorController) controller).rotator.stopCommand;
            ((BleRotatorController) controller).writeCommand(command);
            ((BleRotatorController) controller).writeAcknowledged = false;
        }
    }

    /**
     * Returns silently without a rotator, a connection or a connection observable. Once those
     * checks pass, a null name throws NullPointerException. The packet is a 5-byte header with the
     * length in byte 3, followed by one byte per char, so "Cam" gives 8 bytes. Only the low 8 bits
     * of each char and of the length are sent, so a 300-char name reports a length of 44.
     */
    public void changeName(String name) {
        if (((BleRotatorController) controller).rotator == null || !((BleRotatorController) controller).isConnected() || ((BleRotatorController) controller).connectionObservable == null)
            return;

        int nameLength = name.length();
        byte[] command = new byte[5 + nameLength];
        command[0] = 5;
        command[1] = (byte) 0xAF;
        command[2] = 0x7f; //COMMAND CODE
        command[3] = (byte) nameLength; //DATA LENGTH lsb
        command[4] = 0;

        for (int i = 0; i < name.length(); ++i)
            command[5 + i] = (byte) name.charAt(i);

        ((BleRotatorController) controller).writeCommand(command);
    }

    public boolean isPivoConnected() {
        return controller.isConnected();
    }

    public String getPivoVersion() {
        String result;
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
            result = "UNKNOWN";
        } else
            result = "VERSION_" + ((BleRotatorController) controller).rotator.version.getVersion();

        return result;
    }

    public Version getVersion() {
        Version result;
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
            result = null;
        } else
            result = ((BleRotatorController) controller).rotator.version;

        return result;
    }

    /**
     * Returns nothing. It writes a request packet and also stores it as commandBuffer, so later
     * speed and turn packets cloned from commandBuffer start from these bytes. Rotators below
     * version 5 only get an extra log line, and the request is still sent.
     */
    public void getMacAddress() {
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
        } else {
            if (((BleRotatorController) controller).rotator.version.getVersion() < 5)
                Log.e("TurntableKit", "There is no connected rotator");

            byte[] command = new byte[]{5, -81, 27, 0, 0, 0};
            ((BleRotatorController) controller).rotator.commandBuffer = command;
            ((BleRotatorController) controller).writeCommand(command);
        }
    }

    /**
     * Sets reconnectEnabled. Enabling stops any running timer before starting it again; disabling
     * only stops it.
     */
    public void keepAlive(boolean enabled) {
        ((BleRotatorController) controller).reconnectEnabled = enabled;
        if (enabled) {
            ((BleRotatorController) controller).stopTimer();
            ((BleRotatorController) controller).startTimer();
        } else {
            ((BleRotatorController) controller).stopTimer();
        }
    }

    /**
     * Sends nothing when bypass is unsupported; otherwise byte 3 carries the on or off value.
     */
    public void enableBypass(boolean shouldEnableBypass) {
        if (((BleRotatorController) controller).rotator == null) {
            Log.e("TurntableKit", "There is no connected rotator");
            ((BleRotatorController) controller).notifyConnectionFailure();
        } else if (((BleRotatorController) controller).isBypassSupported()) {
            byte[] command = new byte[]{5, -81, 96, (byte) (shouldEnableBypass ? -96 : -95), 0, 0};
            ((BleRotatorController) controller).writeCommand(command);
        }
    }

    /**
     * Reports the controller's bypassEnabled flag, which no method of this class sets.
     */
    public boolean isBypassOn() {
        return ((BleRotatorController) controller).bypassEnabled;
    }

    public boolean isBypassSupported() {
        return controller.isBypassSupported();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged. The RuntimeException return type lets callers
        // write throw.
        throw (T) throwable;
    }
}
