/*
 * Plays a rotating stand on Robolectric's Bluetooth shadows. The constructor registers the
 * device's name and a GATT connection interceptor. connect then takes over the app's callback, so
 * each write is recorded in written and answered on one background thread. send delivers the
 * replies as notifications on the notify characteristic. Public fields such as version,
 * batteryLevel and wrongHandshake shape the replies, and a test sets them before the command they
 * should affect.
 */
package app.pivo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import app.pivo.android.basicsdk.util.PivoType;
import app.pivo.protocol.BleUuids;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the rotating stand, a Bluetooth LE device that is not rebuilt. It plays the stand
 * on Robolectric's Bluetooth shadows: it advertises the stand's service, accepts a GATT connection
 * and answers, from one background thread, each frame that the library writes, from that frame
 * and its own state. Its handshake math is the auth-lib stand-in's (stubs/auth-lib.c).
 */
public class StandStub {

    public final BluetoothDevice device;
    public int version;
    public PivoType type = PivoType.RED;
    public int batteryLevel = 80;
    public boolean bypassOn;
    public String name;
    /**
     * Makes the handshake result for the app's nonce wrong, so the library must refuse the stand.
     */
    public boolean wrongHandshake;
    public final List<byte[]> written = new CopyOnWriteArrayList<>();

    private final ExecutorService answers = Executors.newSingleThreadExecutor();
    private final BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
            BleUuids.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            BleUuids.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int challenge;

    public StandStub(String name, String macAddress, int version) {
        this.name = name;
        this.version = version;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, service));
    }

    private static int authAnswer(int version, int code) {
        return ((code ^ 0x5BD1E995) * (int) 2654435761L) ^ version;
    }

    /**
     * Puts one advertisement, with the stand's service UUID and name, before the scanner; the shadow
     * hands it to each scan that starts later and whose filter it matches.
     */
    public void advertise() {
        int uuid16 = (int) (BleUuids.SERVICE_UUID.getMostSignificantBits() >>> 32);
        byte[] nameBytes = name.getBytes();
        byte[] adv = ByteBuffer.allocate(6 + nameBytes.length).put(new byte[]{3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8)})
                .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, System.nanoTime());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    private void connect(BluetoothGatt gatt, BluetoothGattService service) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(writeCharacteristic);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                app.onCharacteristicWrite(gatt, characteristic, status);
                answers.execute(() -> answer(frame));
            }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Sends one remote-control key frame, as the stand does on a key press.
     */
    public void pressKey(int state, int direction, int code) {
        answers.execute(() -> send(5, -81, 5, state, direction, code));
    }

    public byte[] lastWritten(int code) {
        for (int i = written.size() - 1; i >= 0; i--)
            if (written.get(i)[2] == (byte) code) return written.get(i);
        return null;
    }

    private void answer(byte[] frame) {
        written.add(frame);
        switch (frame[2] & 0xff) {
            case 3:
                send(5, -81, 3, (type.ordinal() + 1) * 16, 1, version);
                break;
            case 111:
                handshake(frame);
                break;
            case 4:
                send(5, -81, 4, 0, 1, batteryLevel);
                break;
            case 0x7f:
                name = new String(frame, 5, frame.length - 5);
                byte[] named = frame.clone();
                named[4] = 1;
                send(named);
                break;
            case 0x1b:
                ByteBuffer mac = ByteBuffer.allocate(9).put(new byte[]{5, -81, 0x1b});
                for (String part : device.getAddress().split(":")) mac.put((byte) Integer.parseInt(part, 16));
                send(mac.array());
                break;
            case 0x60:
                bypassOn = frame[3] == (byte) 0xA0;
                send(5, -81, 0x60, frame[3], 1, 0);
                break;
            default:
                // turn, speed and stop frames: a plain acknowledgement
                send(5, -81, frame[2], frame[3], 1, frame[5]);
                break;
        }
    }

    private void handshake(byte[] frame) {
        if (frame[3] == 0) {
            int nonce = ByteBuffer.wrap(frame, 6, 4).getInt();
            int result = authAnswer(version, nonce) + (wrongHandshake ? 1 : 0);
            challenge = new SecureRandom().nextInt();
            send(ByteBuffer.allocate(14).put(new byte[]{5, -81, 111, 1, 0, 0})
                    .putInt(challenge).putInt(result).array());
        } else if (frame[3] == 2) {
            boolean right = frame[5] == 1 && ByteBuffer.wrap(frame, 10, 4).getInt() == authAnswer(version, challenge);
            send(5, -81, 111, 3, 0, right ? 1 : 0);
        }
    }

    private void send(int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) frame[i] = (byte) values[i];
        send(frame);
    }

    private void send(byte[] frame) {
        notifyCharacteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, notifyCharacteristic);
    }
}
