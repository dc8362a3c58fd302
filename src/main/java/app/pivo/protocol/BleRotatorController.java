/*
 * Drives a BLE rotator through RxAndroidBle. startScan publishes matching devices. connectDevice
 * opens a shared connection to macAddress, and service discovery picks the service equal to
 * BleUuids.SERVICE_UUID and sets up notifications on each of its characteristics. Each incoming
 * notification goes through handleNotification, which parses version, handshake, battery,
 * remote-control, name, MAC and bypass frames and publishes PivoEvents on numbered channels.
 * Outgoing bytes go through writeCommand, which keeps each pending write in writeQueue until a
 * success or failure callback removes the head. The rotator field stays null until discovery finds
 * the service, and the battery timer starts only once the version reply or the handshake
 * completes.
 */
package app.pivo.protocol;

import android.app.ActivityManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import app.pivo.android.basicsdk.Verifier;
import app.pivo.android.basicsdk.events.PivoEvent;
import app.pivo.android.basicsdk.events.PivoEventBus;
import app.pivo.android.basicsdk.util.Direction;
import app.pivo.android.basicsdk.util.PivoDevice;
import app.pivo.android.basicsdk.util.PivoType;
import app.pivo.android.basicsdk.util.Version;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.SubscriptionList;
import rx.subjects.PublishSubject;

/**
 * BLE implementation of {@link RotatorBase}
 */
public class BleRotatorController extends RotatorBase {

    private static final String TAG = "PivoBasicSDK";

    public Context context;
    /**
     * Declared as LicenseChecker but cast to Verifier in onServicesDiscovered and startScan, so it
     * must hold a Verifier when those run or the cast throws ClassCastException.
     */
    public LicenseChecker verifier;
    /**
     * Read only by connectDevice; a null or empty value creates no device and only logs "NULL".
     */
    public String macAddress;
    /**
     * Created lazily by getClient, but startScan reads this field directly.
     */
    public RxBleClient client;
    /**
     * Set by connectDevice; isConnected reads its connection state.
     */
    public RxBleDevice device;
    /**
     * Null until onServicesDiscovered matches the service UUID; holds the version, the speed and
     * lastCommand, and builds every auth and turn packet.
     */
    public RotatorProtocol rotator;
    /**
     * Shared through ConnectionSharingAdapter, so setupNotification and writeCommand flatMap onto
     * the one open link rather than each opening a new one.
     */
    public Observable<RxBleConnection> connectionObservable;
    // Whether a notification channel has already been set up.
    public Boolean notificationsReady = false;
    /**
     * Set by every write success and cleared when a later unmatched notification is published as a
     * plain PivoEvent on channel 5.
     */
    public boolean writeAcknowledged = false;

    // Disconnect signal subject used to terminate the connection observable.
    public final PublishSubject<Void> disconnectSignal = PublishSubject.create();
    /**
     * Holds the connection, discovery and notification subscriptions. clearSubscriptions swaps in
     * a new list because an unsubscribed SubscriptionList unsubscribes anything added to it later.
     */
    public SubscriptionList subscriptions = new SubscriptionList();
    /**
     * Non-null while a scan runs; startScan returns early while it is set.
     */
    public Subscription scanSubscription;
    /**
     * FIFO of pending write subscriptions. Each success or failure removes the head, whichever
     * write actually finished.
     */
    public LinkedList<Subscription> writeQueue = new LinkedList<>();
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs this
     * object; timer ticks and connection checks run there.
     */
    public final Handler handler = new Handler();
    /**
     * A single Runnable instance, so stopTimer's removeCallbacks finds every posted tick.
     */
    public final Runnable timerTask = this::onTimerTick;
    /**
     * Guards startTimer against a second loop and is read by onTimerTick before it reposts.
     */
    public boolean timerRunning = false;
    public boolean reconnectEnabled = true;
    /**
     * Updated from bypass frames in handleNotification and reset to false by
     * notifyConnectionFailure.
     */
    public boolean bypassEnabled = false;

    /**
     * Lazily creates the client on first use; later calls return the same instance.
     */
    public final RxBleClient getClient() {
        if (client == null) {
            client = RxBleClient.create(context);
        }
        return client;
    }

    /**
     * Resolves the device from macAddress and subscribes to a new connection observable. Each
     * emitted connection goes to discoverServices, and any connection error goes to
     * onConnectionError, which publishes a failure.
     */
    public final void connectDevice() {
        // Setup device.
        RxBleDevice bleDevice = null;
        if (!TextUtils.isEmpty(macAddress)) {
            bleDevice = getClient().getBleDevice(macAddress);
            device = bleDevice;
        }
        // bleDevice is null only when macAddress is empty; in that case the device field keeps its
        // previous value.
        if (bleDevice != null) {
            // Setup connection observable.
            connectionObservable = createConnectionObservable();
            // Connect to the Device.
            subscriptions.add(connectionObservable
                    .subscribe(this::discoverServices, this::onConnectionError));
        } else {
            Log.d(TAG, "NULL");
        }
    }

    /**
     * Create the connection observable which will handle connecting.
     */
    public final Observable<RxBleConnection> createConnectionObservable() {
        // takeUntil(disconnectSignal) completes the connection when disconnect or startScan emits
        // on the subject, which closes the BLE link. The sharing adapter then lets later flatMaps
        // reuse the link while it stays subscribed.
        return device
                .establishConnection(false)
                // Enable disconnect signal observable.
                .takeUntil(disconnectSignal)
                // Subscribe to disconnect handler.
                .doOnUnsubscribe(this::onConnectionClosed)
                // Make establish connection observable shared.
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Logs the error and publishes a connection failure; it does not tear down subscriptions
     * itself.
     */
    public final void onConnectionError(Throwable throwable) {
        Log.d(TAG, "onConnectionFailure");
        notifyConnectionFailure();
    }

    /**
     * Runs on each emitted connection. The discovery result is observed on the main thread, so
     * onServicesDiscovered and the notification setup it triggers start there.
     */
    public final void discoverServices(RxBleConnection connection) {
        // Discover the BLE services on the Device once the connection is set up.
        Subscription subscription = connection
                // Discover the Bluetooth Services offered by the remote device.
                .discoverServices()
                // Make sure the response happens on the UI thread.
                .observeOn(AndroidSchedulers.mainThread())
                // Subscribe to disconnect handler.
                .doOnUnsubscribe(this::onConnectionClosed)
                .subscribe(this::onServicesDiscovered, this::onConnectionError);

        // Added to the shared list so clearSubscriptions can cancel discovery.
        subscriptions.add(subscription);
    }

    /**
     * Tears down in order: the scan, then the connection, discovery and notification
     * subscriptions, then every pending write.
     */
    public final void clearSubscriptions() {
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
        }
        subscriptions.unsubscribe();
        subscriptions = new SubscriptionList();
        // Clear the write queue.
        while (!writeQueue.isEmpty()) {
            try {
                writeQueue.remove().unsubscribe();
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hooked into both doOnUnsubscribe calls; it does nothing when the subscription ends.
     */
    public final void onConnectionClosed() {
        // Nothing to do when the connection is closed.
    }

    /**
     * Skipped silently when the device is not connected, so that characteristic never feeds
     * handleNotification.
     */
    public final void setupNotification(
            final BluetoothGattCharacteristic characteristic
    ) {
        // Check if connection is established.
        if (isConnected()) {
            Subscription subscription =
                    connectionObservable
                            // FlatMap to notification observable.
                            .flatMap(rxBleConnection ->
                                    rxBleConnection.setupNotification(characteristic.getUuid(), NotificationSetupMode.COMPAT))
                            // Move onto the main thread to handle results.
                            .observeOn(AndroidSchedulers.mainThread())
                            // Subscribe to notification setup.
                            .subscribe(this::onNotificationSetup, this::onNotificationError);

            subscriptions.add(subscription);
        }
    }

    /**
     * Subscribes handleNotification to one characteristic's stream. The first successful setup
     * only sets notificationsReady, and each later one schedules a check. For example, a service
     * with three characteristics yields two checks, each sent 2 s after its setup.
     */
    public final void onNotificationSetup(Observable<byte[]> observable) {
        Log.d(TAG, "Notification channel created successfully");
        // Move onto the main thread to handle results.
        Subscription subscription = observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleNotification, this::onNotificationError);
        subscriptions.add(subscription);
        // A channel was already set up before, so schedule a connection check.
        if (notificationsReady) {
            scheduleCheckConnection();
        }
        notificationsReady = true;
    }

    /**
     * Frames shorter than 6 bytes are rejected. The rest are dispatched mostly on byte 2, in a
     * fixed order. The handshake comes first, then any frame parseBatteryLevel accepts, then
     * version, remote, MAC, bypass, ignored replies and name. Anything left publishes a write
     * acknowledgement.
     */
    public final void handleNotification(byte[] bytes) {
        if (bytes.length < 6) {
            logBytes(bytes, " ERROR: Bytes less than 6:");
            return;
        }
        if (bytes[2] == 111) {
            if (bytes[3] == 1) {
                if (bytes.length < 14) {
                    logBytes(bytes, " ERROR: Bytes less than 14:");
                    return;
                }
                // Big-endian from bytes 6 to 9, with each byte masked to 0..255 before shifting.
                // For example, 00 00 01 02 gives 258.
                int challenge = (bytes[6] & 0xff) << 24 | (bytes[7] & 0xff) << 16 | (bytes[8] & 0xff) << 8 | (bytes[9] & 0xff);
                // Bytes 10 to 13 are packed the same way. They are read after challenge, but
                // buildAuthPacket takes authCode first.
                int authCode = (bytes[10] & 0xff) << 24 | (bytes[11] & 0xff) << 16 | (bytes[12] & 0xff) << 8 | (bytes[13] & 0xff);
                // A null packet means nothing is sent and the handshake stops here.
                byte[] cmd = rotator.buildAuthPacket((byte) 2, authCode, challenge);
                if (cmd == null) {
                    return;
                }

                writeCommand(cmd);
                // Byte 5 of the packet that was just written is checked after the write is queued.
                // onStateChanged(0) already calls disconnect, so the second disconnect runs only
                // if the device still reports connected.
                if (cmd[5] == 0) // Verification failed means that connection has failed
                {
                    this.onStateChanged(0);

                    if (this.isConnected()) {
                        this.disconnect();
                    }
                }
            } else if (bytes[3] == 3) {
                // A final reply whose byte 5 is 1 completes the connection through
                // onStateChanged(2). Any other value goes through state 1, which disconnects.
                if (bytes[5] == 1) { // Verification okay, this means that connection is complete
                    this.onStateChanged(2);
                } else {
                    this.onStateChanged(1);
                }
            }
        } else if (rotator.parseBatteryLevel(bytes) != -1) {
            // parseBatteryLevel runs a second time here to get the value that passed the -1 test
            // on the line above.
            int batteryLevel = rotator.parseBatteryLevel(bytes);
            PivoEventBus.publish(5, new PivoEvent.BatteryChanged(batteryLevel));
        } else {
            // Parse version and device type.
            Version parsedVersion;
            // A version frame has byte 2 equal to 3 and byte 4 equal to 1. For byte 3 of 16, 32 or
            // 48, the number comes from byte 5; for 0 to 4 it is fixed. For example, byte 3 of 32
            // with byte 5 of 2 gives Version(2, SILVER). Any other byte 3 leaves rotator.version
            // unchanged, and parsedVersion still takes that earlier value.
            if (bytes[2] == 3 && bytes[4] == 1) {
                switch (bytes[3]) {
                    case 16:
                        rotator.version = new Version(bytes[5], PivoType.RED);
                        break;
                    case 32:
                        rotator.version = new Version(bytes[5], PivoType.SILVER);
                        break;
                    case 48:
                        rotator.version = new Version(bytes[5], PivoType.BLACK);
                        break;
                    case 0:
                        rotator.version = new Version(0, PivoType.RED);
                        break;
                    case 1:
                        rotator.version = new Version(1, PivoType.RED);
                        break;
                    case 2:
                        rotator.version = new Version(2, PivoType.SILVER);
                        break;
                    case 3:
                        rotator.version = new Version(3, PivoType.RED);
                        break;
                    case 4:
                        rotator.version = new Version(4, PivoType.BLACK);
                        break;
                    default:
                        break;
                }
                parsedVersion = rotator.version;
            } else {
                parsedVersion = null;
            }

            if (parsedVersion != null) {
                // Versions above V1 must pass the auth handshake before completing. Others start
                // the battery timer and publish ConnectionComplete at once.
                if (rotator.version.isAboveV1()) {
                    if (rotator == null) {
                        Log.e(TAG, "There is no connected rotator");
                        this.notifyConnectionFailure();
                    } else {
                        // Type 0 with zero authCode and zero challenge opens the handshake. The
                        // reply with 1 at index 3 triggers the type 2 answer above.
                        byte[] authPacket = rotator.buildAuthPacket((byte) 0, 0, 0);
                        writeCommand(authPacket);
                    }
                } else {
                    startTimer();
                    PivoEventBus.publish(0, new PivoEvent.ConnectionComplete());
                }

            } else if (bytes[2] == 5) {
                // Parse the remote control command and its arguments.
                RemoteCommand command;
                // The length and byte 2 were already checked above, so this branch always builds a
                // command unless the version is neither V0 nor above V0.
                if (bytes.length >= 6 && bytes[2] == 5) {
                    // Only a byte 3 of exactly 1 gives state 1; every other value gives 0.
                    int state = bytes[3] == 1 ? 1 : 0;
                    if (rotator.version.isV0()) {
                        // V0 and newer firmware use different byte 5 codes for the same buttons.
                        // For example, 36 is RIGHT on V0, while on newer firmware RIGHT is 86 and
                        // 36 falls through to a speed change.
                        switch (bytes[5]) {
                            case -1:
                                command = RemoteCommand.OFF.withValues(state, -1);
                                break;
                            case 0:
                                command = RemoteCommand.STOP.withValues(state, -1);
                                break;
                            case 1:
                                command = RemoteCommand.CAMERA.withValues(state, -1);
                                break;
                            case 10:
                                command = RemoteCommand.MODE.withValues(state, -1);
                                break;
                            case 33:
                                command = RemoteCommand.RIGHT_CONTINUOUS.withValues(state, -1);
                                break;
                            case 35:
                                command = RemoteCommand.LEFT_CONTINUOUS.withValues(state, -1);
                                break;
                            case 36:
                                command = RemoteCommand.RIGHT.withValues(state, -1);
                                break;
                            case 38:
                                command = RemoteCommand.LEFT.withValues(state, -1);
                                break;
                            default:
                                // Any unlisted code is treated as a speed level code. V0 frames
                                // carry no direction, so it is set to -1.
                                RotatorProtocol.SpeedLevel speedLevel = RotatorProtocol.SpeedLevel.fromCode(bytes[5]);
                                // state, speedDirection and speedLevel live on the shared enum
                                // constant, so their values persist until the next remote frame
                                // overwrites them.
                                command = RemoteCommand.SPEED_CHANGE;
                                command.state = state;
                                command.speedDirection = -1;
                                command.speedLevel = speedLevel;
                                break;
                        }
                    } else if (rotator.version.isAboveV0()) {
                        switch (bytes[5]) {
                            case -1:
                                command = RemoteCommand.OFF.withValues(state, -1);
                                break;
                            case 0:
                                command = RemoteCommand.STOP.withValues(state, -1);
                                break;
                            case 1:
                                command = RemoteCommand.CAMERA.withValues(state, -1);
                                break;
                            case 10:
                                command = RemoteCommand.MODE.withValues(state, -1);
                                break;
                            case 81:
                                command = RemoteCommand.LEFT_CONTINUOUS.withValues(state, -1);
                                break;
                            case 83:
                                command = RemoteCommand.RIGHT_CONTINUOUS.withValues(state, -1);
                                break;
                            case 84:
                                command = RemoteCommand.LEFT.withValues(state, -1);
                                break;
                            case 86:
                                command = RemoteCommand.RIGHT.withValues(state, -1);
                                break;
                            default:
                                // Only newer firmware reads a direction, from byte 4: 1 gives 1,
                                // and any other value gives 0.
                                int speedDirection = bytes[4] == 1 ? 1 : 0;
                                RotatorProtocol.SpeedLevel speedLevel = RotatorProtocol.SpeedLevel.fromCode(bytes[5]);
                                command = RemoteCommand.SPEED_CHANGE;
                                command.state = state;
                                command.speedDirection = speedDirection;
                                command.speedLevel = speedLevel;
                                break;
                        }
                    } else {
                        command = null;
                    }
                } else {
                    command = null;
                }

                Object event;
                // LEFT and RIGHT publish two events on channel 3: the state-carrying event first,
                // then the pressed event below. Any command without a case here, such as OFF,
                // returns without publishing.
                switch (command) {
                    case LEFT:
                        PivoEventBus.publish(3, new PivoEvent.RCLeft(command.state));
                        event = new PivoEvent.RCLeftPressed();
                        break;
                    case RIGHT:
                        PivoEventBus.publish(3, new PivoEvent.RCRight(command.state));
                        event = new PivoEvent.RCRightPressed();
                        break;
                    case STOP:
                        event = new PivoEvent.RCStop(command.state);
                        break;
                    case MODE:
                        event = new PivoEvent.RCMode(command.state);
                        break;
                    case LEFT_CONTINUOUS:
                        event = new PivoEvent.RCLeftContinuous(command.state);
                        break;
                    case RIGHT_CONTINUOUS:
                        event = new PivoEvent.RCRightContinuous(command.state);
                        break;
                    case CAMERA:
                        event = new PivoEvent.RCCamera(command.state);
                        break;
                    case SPEED_CHANGE:
                        final RotatorProtocol.SpeedLevel level = command.speedLevel;
                        // Seconds per round for each speed level.
                        int seconds;
                        // Maps the level's ordinal to seconds per round. For example, ordinal 5
                        // gives 120 s. Ordinal 0 and any ordinal above 16 fall to the 10 s
                        // default.
                        switch (level.ordinal()) {
                            case 1:
                                seconds = 20;
                                break;
                            case 2:
                                seconds = 30;
                                break;
                            case 3:
                                seconds = 50;
                                break;
                            case 4:
                                seconds = 60;
                                break;
                            case 5:
                                seconds = 120;
                                break;
                            case 6:
                                seconds = 300;
                                break;
                            case 7:
                                seconds = 600;
                                break;
                            case 8:
                                seconds = 1200;
                                break;
                            case 9:
                                seconds = 1800;
                                break;
                            case 10:
                                seconds = 3600;
                                break;
                            case 11:
                                seconds = 7200;
                                break;
                            case 12:
                                seconds = 10800;
                                break;
                            case 13:
                                seconds = 21600;
                                break;
                            case 14:
                                seconds = 43200;
                                break;
                            case 15:
                                seconds = 64800;
                                break;
                            case 16:
                                seconds = 86400;
                                break;
                            default:
                                seconds = 10;
                                break;
                        }
                        // V0 publishes one speed event without direction. Newer firmware first
                        // publishes the combined RCSpeed, then an up or down event.
                        if (rotator.version.isV0()) {
                            event = new PivoEvent.RCSpeed(seconds, command.state);
                        } else {
                            PivoEventBus.publish(3, new PivoEvent.RCSpeed(seconds, command.speedDirection, command.state));
                            // A speedDirection other than 1 or 0 returns here, after the combined
                            // RCSpeed on the line above has already been published.
                            if (command.speedDirection == 1) {
                                event = new PivoEvent.RCSpeedUp(seconds, command.state);
                            } else if (command.speedDirection == 0) {
                                event = new PivoEvent.RCSpeedDown(seconds, command.state);
                            } else {
                                return;
                            }
                        }
                        break;
                    default:
                        return;
                }
                PivoEventBus.publish(3, event);
            } else if (bytes[2] == 0x1b) {
                if (bytes.length >= 8) {
                    // Takes bytes 3 to 8 and renders them through logBytes. The published string
                    // therefore has two hex digits and a trailing space per byte, for example "01
                    // 02 03 04 05 06 ".
                    String macAddress = logBytes(Arrays.copyOfRange(bytes, 3, 9), "MacAddress: ");
                    PivoEventBus.publish(6, new PivoEvent.MacAddress(macAddress));
                }
            } else if (bytes[2] == 0x60) {
                logBytes(bytes, "Bypass: ");
                // Only a byte 3 of 0xA0 turns bypass on; any other value publishes false.
                bypassEnabled = bytes[3] == (byte) 0xA0;
                PivoEventBus.publish(7, new PivoEvent.BypassEvent(bypassEnabled));
            } else if (bytes[2] == 0x10 ||
                    bytes[2] == 0x06 ||
                    (bytes[2] == (byte) 0xfa && bytes[5] == 0x21) ||
                    (bytes[2] == (byte) 0xfa && bytes[5] == 0x23)) {
                // No action for these responses.
            } else if (bytes[2] == 0x7f && bytes[4] == 1) {
                final String deviceName;
                StringBuilder sb = new StringBuilder();
                // Name frames come in two layouts: a header byte 5 with text from index 5, or an
                // AA 55 header with text from index 9. Each byte is cast straight to char, so a
                // byte of 0xC3 is sign-extended and becomes U+FFC3.
                if (bytes[0] == 5 && bytes[2] == 0x7f && bytes.length >= 5) {
                    for (int i = 5; i < bytes.length; i++) {
                        sb.append((char) bytes[i]);
                    }
                    deviceName = sb.toString();
                } else if (bytes[0] == (byte) 0xaa && bytes[1] == 0x55 && bytes.length >= 10) {
                    for (int i = 9; i < bytes.length; i++) {
                        sb.append((char) bytes[i]);
                    }
                    deviceName = sb.toString();
                } else {
                    // A name frame in neither layout publishes an empty name.
                    deviceName = "";
                }
                PivoEventBus.publish(4, new PivoEvent.NameChanged(deviceName));
            } else if ((bytes[2] == 0x51 && bytes[4] == 1) ||
                    (bytes[2] == 0x52 && bytes[4] == 1) ||
                    (bytes[2] == 0x55 && bytes[4] == 1 && bytes[5] == 1) ||
                    (bytes[2] == 0x53 && bytes[4] == 1 && bytes[5] == 0) ||
                    (bytes[2] == 0x54 && bytes[4] == 1 && bytes[5] == 1) ||
                    (bytes[2] == 0x54 && bytes[4] == 1 && bytes[5] == 0) ||
                    (bytes[2] == 0x55 && bytes[4] == 1 && bytes[5] == 0)) {
                // No action for these responses.
            } else if (writeAcknowledged) {
                // Clearing the flag limits this to one generic event per successful write, even if
                // several unmatched frames follow.
                writeAcknowledged = false;
                PivoEventBus.publish(5, new PivoEvent());
            }
        }
    }

    /**
     * Only logs; a failed notification stream is not retried and triggers no failure event.
     */
    public final void onNotificationError(Throwable throwable) {
        Log.d(TAG, "Notifications error: " + throwable);
    }

    /**
     * Removes and unsubscribes the oldest queued write, whichever one completed. On an empty
     * queue, the exception is caught and printed.
     */
    public final void onWriteSuccess(final byte[] value) {
        Log.d(TAG, "Write success");
        writeAcknowledged = true;
        try {
            writeQueue.remove().unsubscribe();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a connection failure, which stops the timer, then drops the oldest queued write
     * the same way as the success path.
     */
    public final void onWriteFailure(Throwable throwable) {
        Log.e(TAG, "Write failed");
        notifyConnectionFailure();
        try {
            writeQueue.remove().unsubscribe();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the device state and the observable are checked because isConnected looks only at the
     * device. Each call subscribes a separate write on the shared link and appends it to
     * writeQueue, and the two logs show the queue size before and after.
     */
    public final void writeCommand(byte[] command) {
        if (!isConnected() || connectionObservable == null) {
            notifyConnectionFailure();
            return;
        }
        Log.e(TAG, "Write queue size = " + writeQueue.size());
        Subscription subscription = this.connectionObservable
                .flatMap(rxBleConnection -> writeCharacteristic(command, rxBleConnection))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWriteSuccess, this::onWriteFailure);
        writeQueue.add(subscription);
        Log.e(TAG, "Write queue size = " + writeQueue.size());
    }

    private Observable<byte[]> writeCharacteristic(byte[] data, RxBleConnection connection) {
        // Every command goes to the one fixed write characteristic.
        return connection.writeCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID, data);
    }

    /**
     * Walks the services and assigns rotator on every candidate, so a non-matching candidate sets
     * it back to null. The loop stops at the first match. The license check runs for each
     * candidate examined and sets extendedSpeeds on the match.
     */
    public final void onServicesDiscovered(RxBleDeviceServices services) {
        BluetoothGattService service = null;
        for (BluetoothGattService candidate : services.getBluetoothGattServices()) {
            UUID uuid = candidate.getUuid();
            Verifier licenseVerifier = (Verifier) verifier;
            final boolean licenseChecked = licenseVerifier.checkAllowedPackageName(licenseVerifier.context.getPackageName());
            RotatorProtocol protocol = null;
            if (BleUuids.SERVICE_UUID.equals(uuid)) {
                protocol = new RotatorProtocol();
                protocol.extendedSpeeds = licenseChecked;
            }
            rotator = protocol;
            if (protocol != null) {
                service = candidate;
                break;
            }
        }
        // Null when some service was examined and none matched the service UUID.
        if (rotator == null) {
            notifyConnectionFailure();
            return;
        }
        // Every characteristic of the matched service gets a notification setup, and each success
        // feeds the check scheduling in onNotificationSetup.
        if (service != null && service.getUuid() != null) {
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                setupNotification(characteristic);
            }
        } else {
            notifyConnectionFailure();
        }
    }

    // Timer that requests the battery level while the app is in the foreground; runs every 20 seconds.
    public final void onTimerTick() {
        Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb afficher  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");
        // The battery request is sent only while the app is in the foreground; background ticks
        // skip it.
        if (timerRunning) {
            if (isApplicationInForeground()) {
                requestBatteryLevel();
            }
        }
        // The next tick is posted while the timer runs, also with the app in the background. A
        // stopTimer call during this tick, e.g. on a lost link, ends the loop here.
        if (timerRunning) {
            handler.postDelayed(timerTask, 20000L);
        }
    }

    /**
     * True only when a running process has foreground importance and a name exactly equal to the
     * package name. A null process list gives false, and a process named like "pkg:remote" does
     * not match.
     */
    private boolean isApplicationInForeground() {
        //Checking if application is in foreground
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns early if a loop already runs. Otherwise the task runs directly on the caller's
     * thread instead of being posted, so the first battery request goes out at once.
     */
    public final void startTimer() {
        if (timerRunning) {
            return;
        }
        Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb startTimer  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");

        timerRunning = true;
        timerTask.run();
    }

    /**
     * Removing pending ticks before clearing the flag means a tick that is running now sees false
     * and does not repost.
     */
    public final void stopTimer() {
        Log.d(TAG, "Timer \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb stopTimer  \u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb\u00bb");

        handler.removeCallbacks(timerTask);
        timerRunning = false;
    }

    public final void scheduleCheckConnection() {
        Log.d(TAG, "postConnectionReceived");
        // Each call posts a new method-reference Runnable, so stopTimer's
        // removeCallbacks(timerTask) does not cancel a pending check.
        handler.postDelayed(this::checkConnection, 2000L);
    }

    private void checkConnection() {
        if (rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            notifyConnectionFailure();
        } else {
            Log.d(TAG, "checkConnection");
            // Connection check request.
            byte[] cmd = new byte[]{5, -81, 3, 0, 0, 0};
            // The check command is stored in lastCommand before writing, the same way
            // requestBatteryLevel stores its command; the two commands differ only in byte 2.
            rotator.lastCommand = cmd;
            writeCommand(cmd);
        }
        // Unsubscribing the scan stops only the scan; the connection and the check write stay.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
        }
    }

    @Override
    public boolean isConnected() {
        // Reads only the live device state, so it can be true while connectionObservable is still
        // null.
        return device != null &&
                device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * Formats each byte as two uppercase hex digits and a space. For example, {0x05, (byte) 0xAF}
     * gives "05 AF ". The log line carries the prefix, but the returned string does not.
     */
    public final String logBytes(byte[] bytes, String prefix) {
        final StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b));
        }
        Log.d(TAG, prefix + builder);

        return builder.toString();
    }

    public final void onStateChanged(int state) {
        // State 2 means the rotator was verified; any other state disconnects.
        if (state == 2) {
            this.startTimer();
            PivoEventBus.publish(0, new PivoEvent.ConnectionComplete());
        } else {
            this.disconnect();
        }
    }

    /**
     * Resets bypass, stops the battery loop and publishes on channel 1. It does not disconnect or
     * clear subscriptions.
     */
    public final void notifyConnectionFailure() {
        bypassEnabled = false;
        stopTimer();
        Log.e(TAG, "postConnectionFailure");
        PivoEventBus.publish(1, new PivoEvent.ConnectionFailure());
    }

    /**
     * Refuses to start while a scan runs or without a valid license. It tears down any existing
     * link, then scans with low latency, keeping only devices that advertise the service UUID.
     * CALLBACK_TYPE_ALL_MATCHES reports the same device on every advertisement.
     */
    @Override
    public void startScan() {
        if (scanSubscription != null) {
            return;
        }
        final boolean licenseValid = verifier != null && ((Verifier) verifier).isLicenseValid();
        if (!licenseValid) {
            Log.e(TAG, "******************* Exception: Invalid license is provided. *********************");
            return;
        }
        // Each emission makes a takeUntil downstream complete and drop its subscription to the
        // subject; the loop repeats until none remain.
        while (disconnectSignal.hasObservers()) {
            disconnectSignal.onNext(null);
        }
        clearSubscriptions();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(BleUuids.SERVICE_UUID))
                        .build()
        );
        // client is read directly rather than through getClient(), so it must already be set.
        // When this scan ends, scanSubscription is cleared so that a new scan can start.
        scanSubscription = client.scanBleDevices(settings, filters.toArray(new ScanFilter[]{}))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(() -> scanSubscription = null)
                .subscribe(this::onScanResult, throwable -> Log.e(TAG, "NotFound"));
    }

    /**
     * Each result is published on channel 2 with the device's name, which may be null, and its MAC
     * address.
     */
    public final void onScanResult(ScanResult scanResult) {
        if (scanResult.getBleDevice() != null) {
            PivoEventBus.publish(2, new PivoEvent.Scanning(new PivoDevice(
                    scanResult.getBleDevice().getName(), scanResult.getBleDevice().getMacAddress())));
        }
    }

    /**
     * Same teardown as at the start of startScan, without scanning. It publishes no event and
     * leaves rotator and the timer as they are.
     */
    @Override
    public void disconnect() {
        while (disconnectSignal.hasObservers()) {
            disconnectSignal.onNext(null);
        }
        clearSubscriptions();
    }

    /**
     * An angle of -1 passes the lower-bound check; smaller values are rejected. V0 always uses
     * buildTurnCommand. Newer firmware uses it for speeds in the extended list, and uses the
     * variant with speed / 2 for fine speeds, so 15 becomes 7 by integer division.
     */
    public final void rotateAtSpeed(int angle, Direction direction, int speed) {
        if (rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            notifyConnectionFailure();
            return;
        }
        if (angle < -1) {
            Log.e(TAG, "The given rotation angle is unsupported, please give positive numbers");
            return;
        }
        if (!rotator.isSupportedSpeed(speed)) {
            Log.e(TAG, "The given speed is not supported, please call to get supported speeds from getSupportedSpeedsInSecondsPerRound()");
            return;
        }

        byte[] cmd;
        if (!rotator.version.isV0()) {
            if (rotator.version.isAboveV0()) {
                if (rotator.contains(rotator.getExtendedSpeeds(), speed)) {
                    cmd = rotator.buildTurnCommand(angle, direction, speed);
                } else if (rotator.contains(rotator.getFineSpeeds(), speed)) {
                    cmd = rotator.buildTurnCommandVariant(angle, direction, speed / 2);
                } else {
                    cmd = null;
                }
            } else {
                cmd = null;
            }
        } else {
            cmd = rotator.buildTurnCommand(angle, direction, speed);
        }
        writeCommand(cmd);
    }

    /**
     * Uses the stored rotator.speed with the same version and list selection as rotateAtSpeed, but
     * without the isSupportedSpeed check.
     */
    public final void rotate(int angle, Direction direction) {
        if (rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            notifyConnectionFailure();
            return;
        }
        if (angle < -1) {
            Log.e(TAG, "The given rotation angle is unsupported, please give positive numbers");
            return;
        }
        byte[] cmd;
        if (!rotator.version.isV0()) {
            if (rotator.version.isAboveV0()) {
                if (rotator.contains(rotator.getExtendedSpeeds(), rotator.speed)) {
                    cmd = rotator.buildTurnCommand(angle, direction, rotator.speed);
                } else if (rotator.contains(rotator.getFineSpeeds(), rotator.speed)) {
                    cmd = rotator.buildTurnCommandVariant(angle, direction, rotator.speed / 2);
                } else {
                    cmd = null;
                }
            } else {
                cmd = null;
            }
        } else {
            cmd = rotator.buildTurnCommand(angle, direction, rotator.speed);
        }
        writeCommand(cmd);
    }

    /**
     * Returns silently when no rotator exists. A lost link stops the timer instead of publishing a
     * failure, which ends the 20 s loop.
     */
    @Override
    public void requestBatteryLevel() {
        if (rotator == null) {
            return;
        }
        Log.d(TAG, "Battery level request is sent.");
        if (!isConnected() || connectionObservable == null) {
            stopTimer();
            return;
        }
        // Battery level request.
        byte[] cmd = new byte[]{5, -81, 4, 0, 0, 0};
        rotator.lastCommand = cmd;
        writeCommand(cmd);
    }

    /**
     * Only versions above V1 report bypass support. A missing rotator also publishes a connection
     * failure as a side effect.
     */
    @Override
    public boolean isBypassSupported() {
        if (this.rotator == null) {
            Log.e(TAG, "There is no connected rotator");
            notifyConnectionFailure();
            return false;
        } else {
            return rotator.version.isAboveV1();
        }
    }
}
