/*
 * Robolectric tests that drive PivoSdk against a StandStub and check the exact frames it writes
 * and the events it posts. Each test connects a licensed stand of a given version through Harness
 * and runs a command. It then reads the frame back from the stub with written, or takes the
 * matching event from its channel with Harness.await. The stub records frames and answers on its
 * own thread, so every check waits through Harness.until instead of reading at once. Tests that
 * check that no frame was sent idle the main looper first.
 */
package app.pivo.android.basicsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.pivo.android.basicsdk.events.PivoEvent;
import app.pivo.stubs.StandStub;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private final Harness harness = new Harness();
    private final PivoSdk sdk = harness.sdk;

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * Runs the command and waits until the stand has received a frame with the code.
     */
    private byte[] written(StandStub stand, int code, Runnable command) {
        // A new frame is recognised by identity, not content: the stub stores a clone of each
        // write, so a repeat of the same bytes is still a different array. If the command writes
        // nothing with that code, until gives null after five seconds, and head then throws
        // NullPointerException.
        byte[] before = stand.lastWritten(code);
        command.run();
        return harness.until(() -> {
            byte[] last = stand.lastWritten(code);
            return last != before ? last : null;
        }, Duration.ZERO);
    }

    private static byte[] head(byte[] frame) {
        // Only the first six bytes are compared, since Arrays.copyOf cuts longer frames; a shorter
        // frame would be padded with zeros.
        return Arrays.copyOf(frame, 6);
    }

    @Test
    public void turnsAndStopWriteTheirFramesAndAreAcknowledged() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        // Drops whatever channel 5 collected while connecting, so the plain PivoEvent awaited next
        // is the acknowledgement of turnLeft; await matches the class exactly, so a BatteryChanged
        // is never taken for it.
        harness.events.get(5).clear();
        assertArrayEquals(new byte[]{5, -81, 0x23, 0x11, 0, 22}, head(written(stand, 0x23, () -> sdk.turnLeft(90))));
        assertNotNull(harness.await(5, PivoEvent.class));
        assertArrayEquals(new byte[]{5, -81, 0x21, 0x15, 0, 45}, head(written(stand, 0x21, () -> sdk.turnRight(180, 60))));
        // The speed argument selects the code: 60 goes out under 0x21 with 0x15 in byte 3, and 250
        // goes out under 0x22 with 125.
        assertArrayEquals(new byte[]{5, -81, 0x22, 125, 0, 22}, head(written(stand, 0x22, () -> sdk.turnRight(90, 250))));
        assertArrayEquals(new byte[]{5, -81, 0x23, 0x11, 0, 0}, head(written(stand, 0x23, () -> sdk.turnLeftContinuously())));
        assertArrayEquals(new byte[]{5, -81, 0x21, 0x16, 0, 0}, head(written(stand, 0x21, () -> sdk.turnRightContinuously(120))));
        // stop is compared whole, because its frame is exactly six bytes.
        assertArrayEquals(new byte[]{5, -81, 0, 0, 0, 0}, written(stand, 0, sdk::stop));
    }

    @Test
    public void speedIsWrittenAsTableOrFineCodeAndListsFollowTheVersion() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        // 60 seconds per round goes out as code 0x06 with 0x15 in byte 3, and 250 goes out as code
        // 0x10 with 125.
        assertArrayEquals(new byte[]{5, -81, 0x06, 0x15, 0, 1}, head(written(stand, 0x06, () -> sdk.setSpeedBySecondsPerRound(60))));
        assertArrayEquals(new byte[]{5, -81, 0x10, 125, 0, 1}, head(written(stand, 0x10, () -> sdk.setSpeedBySecondsPerRound(250))));
        // No frame may follow a speed of 7 seconds per round; idling lets the command's
        // main-thread work run before the counts are compared.
        int frames = stand.written.size();
        sdk.setSpeedBySecondsPerRound(7);
        shadowOf(getMainLooper()).idle();
        assertEquals(frames, stand.written.size());
        // Version 3 offers 261 speeds to setSpeedBySecondsPerRound and 17 to the remote; version 0
        // below offers 11.
        assertEquals(261, sdk.getSupportedSpeedsInSecondsPerRound().length);
        assertEquals(17, sdk.getSupportedSpeedsByRemoteInSecondsPerRound().length);
    }

    @Test
    public void v0SpeedListsAndTableCode() throws Exception {
        StandStub stand = harness.licensed().connect(0);
        assertEquals(11, sdk.getSupportedSpeedsInSecondsPerRound().length);
        assertEquals(3600, sdk.getSupportedSpeedsByRemoteInSecondsPerRound()[10]);
        // The whole version 0 frame for 50 seconds is six bytes, with 0x14 in byte 3 and 0 in byte
        // 5, where version 3 writes 1.
        assertArrayEquals(new byte[]{5, -81, 0x06, 0x14, 0, 0}, written(stand, 0x06, () -> sdk.setSpeedBySecondsPerRound(50)));
    }

    @Test
    public void batteryLevelAndKeepAlive() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        // the timer asks once at connection; its answer must come before the level changes
        assertEquals(80, harness.await(5, PivoEvent.BatteryChanged.class).getLevel());
        stand.batteryLevel = 57;
        sdk.requestBatteryLevel();
        assertEquals(57, harness.await(5, PivoEvent.BatteryChanged.class).getLevel());
        // Counts the battery requests (code 4) recorded by this stand since it connected.
        Supplier<Long> requests = () -> stand.written.stream().filter(f -> f[2] == 4).count();
        sdk.keepAlive(true);
        // Waits, without moving the clock, for a request beyond the one made at connection, then
        // moves the clock 20 seconds and expects at least one more.
        long sent = harness.until(() -> requests.get() > 1 ? requests.get() : null, Duration.ZERO);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNotNull(harness.until(() -> requests.get() > sent ? true : null, Duration.ZERO));
        sdk.keepAlive(false);
        long stopped = requests.get();
        // After keepAlive(false), 60 seconds of looper time must add no request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(stopped, (long) requests.get());
    }

    @Test
    public void batteryTimerEndsWithTheLostLinkAndRestartsOnce() throws Exception {
        harness.licensed().connect(1);
        sdk.disconnect();
        assertNotNull(harness.until(() -> sdk.isPivoConnected() ? null : true, Duration.ZERO));
        // The clock moves 21 seconds after the first link drops. The new stand's frame list starts
        // empty, and after 19 more seconds it must hold exactly the one request made at
        // connection. So no timer from the first link survives, and only one runs for the second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        StandStub stand = harness.connect(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        // Waiting for the stop frame makes sure the earlier frames are recorded, since the stub's
        // single answer thread handles writes in the order they come.
        written(stand, 0, sdk::stop);
        assertEquals(1, stand.written.stream().filter(f -> f[2] == 4).count());
    }

    @Test
    public void renameSendsTheNameAndReportsIt() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        // The name travels as raw bytes after a five-byte header; the stub reads it from byte 5 to
        // the end and echoes the frame back, which produces NameChanged.
        assertArrayEquals(new byte[]{5, -81, 0x7f, 4, 0, 'D', 'e', 's', 'k'}, written(stand, 0x7f, () -> sdk.changeName("Desk")));
        assertEquals("Desk", harness.await(4, PivoEvent.NameChanged.class).getName());
    }

    @Test
    public void versionOfTheConnectedStand() throws Exception {
        harness.licensed().connect(3);
        // The version comes back as text, "VERSION_3" for a stand that reported 3.
        assertEquals("VERSION_3", sdk.getPivoVersion());
        assertEquals(3, sdk.getVersion().getVersion());
    }

    @Test
    public void withoutStandCommandsReportConnectionFailure() {
        assertEquals("UNKNOWN", sdk.getPivoVersion());
        assertNull(sdk.getVersion());
        // A ConnectionFailure is expected on channel 1 before any command, and turnLeft must add
        // another.
        assertNotNull(harness.await(1, PivoEvent.ConnectionFailure.class));
        sdk.turnLeft(90);
        assertNotNull(harness.await(1, PivoEvent.ConnectionFailure.class));
    }

    @Test
    public void macAddressIsReported() throws Exception {
        harness.licensed().connect(3);
        sdk.getMacAddress();
        // The stub replies with the six address bytes; they come back as upper-case hex, each
        // followed by a space, including the last.
        assertEquals("0A 1B 2C 3D 4E 5F ", harness.await(6, PivoEvent.MacAddress.class).getMacAddress());
    }

    @Test
    public void bypassFollowsTheStand() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        assertTrue(sdk.isBypassSupported());
        // The stub sets bypassOn only when byte 3 of the 0x60 frame is 0xA0, and its echo produces
        // the BypassEvent.
        sdk.enableBypass(true);
        assertTrue(harness.await(7, PivoEvent.BypassEvent.class).isEnabled());
        assertTrue(sdk.isBypassOn() && stand.bypassOn);
        sdk.enableBypass(false);
        assertFalse(harness.await(7, PivoEvent.BypassEvent.class).isEnabled());
        assertFalse(sdk.isBypassOn());
    }

    @Test
    public void v1StandHasNoBypass() throws Exception {
        StandStub stand = harness.licensed().connect(1);
        // Without bypass support, enableBypass must write no 0x60 frame; idling first lets any
        // queued write happen before the check.
        assertFalse(sdk.isBypassSupported());
        sdk.enableBypass(true);
        shadowOf(getMainLooper()).idle();
        assertNull(stand.lastWritten(0x60));
    }

    @Test
    public void remoteKeysGiveTheirEvents() throws Exception {
        StandStub stand = harness.licensed().connect(3);
        // pressKey(state, direction, code) sends one key frame; on version 3, code 84 must give
        // RCLeft with state 1 and also RCLeftPressed.
        stand.pressKey(1, 0, 84);
        assertEquals(1, harness.await(3, PivoEvent.RCLeft.class).getState());
        assertNotNull(harness.await(3, PivoEvent.RCLeftPressed.class));
        // Code 0x15 with direction 1 is a 60-second speed key, the same byte that
        // setSpeedBySecondsPerRound(60) writes; it posts RCSpeed and then RCSpeedUp.
        stand.pressKey(1, 1, 0x15);
        PivoEvent.RCSpeed speed = harness.await(3, PivoEvent.RCSpeed.class);
        assertEquals(60, speed.getSeconds());
        assertEquals(1, speed.getDirection());
        assertEquals(60, harness.await(3, PivoEvent.RCSpeedUp.class).getSeconds());
        stand.pressKey(0, 0, 0x17);
        // Takes the RCSpeed of the 0x17 key off the list, so that only its RCSpeedDown of 300
        // seconds is checked.
        harness.await(3, PivoEvent.RCSpeed.class);
        assertEquals(300, harness.await(3, PivoEvent.RCSpeedDown.class).getSeconds());
    }

    @Test
    public void v0RemoteKeysUseTheirOwnCodes() throws Exception {
        StandStub stand = harness.licensed().connect(0);
        // On version 0 the left key is 38, and 84 is a speed key of 10 seconds whose RCSpeed keeps
        // direction -1.
        stand.pressKey(1, 0, 38);
        assertNotNull(harness.await(3, PivoEvent.RCLeft.class));
        stand.pressKey(1, 0, 84);
        PivoEvent.RCSpeed speed = harness.await(3, PivoEvent.RCSpeed.class);
        assertEquals(10, speed.getSeconds());
        assertEquals(-1, speed.getDirection());
    }
}
