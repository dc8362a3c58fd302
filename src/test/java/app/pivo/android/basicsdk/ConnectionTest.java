/*
 * Robolectric tests of scanning and connecting through PivoSdk against StandStub. They check that
 * an advertised stand is reported and that the scan stops. They check that a version 1 stand
 * connects without any handshake frame 111 and that a version 3 stand completes the handshake.
 * They also check that a stand giving a wrong handshake result is refused.
 */
package app.pivo.android.basicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import app.pivo.android.basicsdk.events.PivoEvent;
import app.pivo.android.basicsdk.util.PivoDevice;
import app.pivo.stubs.StandStub;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Harness harness = new Harness();
    private final PivoSdk sdk = harness.sdk;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void scanFindsTheStand() throws Exception {
        harness.licensed();
        StandStub stand = new StandStub("Pivo Pod", "0A:1B:2C:3D:4E:5F", 3);
        // The advertisement must be in place before scan starts, since the shadow scanner gives it
        // only to scans started afterwards.
        stand.advertise();
        sdk.scan();
        PivoEvent.Scanning found = harness.await(2, PivoEvent.Scanning.class);
        assertEquals("Pivo Pod", found.getDevice().getName());
        assertEquals("0A:1B:2C:3D:4E:5F", found.getDevice().getMacAddress());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        sdk.stopScan();
        // The empty scan list is awaited, not read once, so stopScan may finish in a later looper
        // task.
        assertNotNull(harness.until(() -> scanner.getActiveScans().isEmpty() ? true : null, Duration.ZERO));
    }

    @Test
    public void v1StandConnectsWithoutHandshake() throws Exception {
        StandStub stand = harness.licensed().connect(1);
        assertTrue(sdk.isPivoConnected());
        assertNull(stand.lastWritten(111));
        sdk.disconnect();
        assertNotNull(harness.until(() -> sdk.isPivoConnected() ? null : true, Duration.ZERO));
    }

    @Test
    public void v3StandConnectsThroughTheHandshake() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        assertTrue(sdk.isPivoConnected());
        // Byte 5 of the last 111 frame is 1 when the SDK accepted the stand's result; the stub
        // answers success only with this 1 together with a matching value.
        assertEquals(1, stand.lastWritten(111)[5]);
    }

    @Test
    public void wrongHandshakeIsRefused() throws Exception {
        harness.licensed();
        StandStub stand = new StandStub("Pivo", "0A:1B:2C:3D:4E:5F", 3);
        stand.wrongHandshake = true;
        sdk.connectTo(new PivoDevice(stand.name, stand.device.getAddress()));
        // The stub adds 1 to its handshake result. With the clock moving 100 ms per round, no
        // ConnectionComplete may come within five seconds, and the SDK's last 111 frame must carry
        // 0 in byte 5.
        assertNull(harness.await(0, PivoEvent.ConnectionComplete.class, Duration.ofMillis(100)));
        assertEquals(0, stand.lastWritten(111)[5]);
        assertFalse(sdk.isPivoConnected());
    }
}
