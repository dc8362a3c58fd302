/*
 * Robolectric tests of PivoSdk's singleton, its licence checks and its licence gate.
 * unlockRejectsEachFaultyLicence feeds unlockWithLicenseKey one faulty licence at a time, built by
 * licence. unlockError reports which exception class came back, so each case names the check it
 * must trip. The last test leaves the harness unlicensed and checks that neither scan nor
 * connectTo acts.
 */
package app.pivo.android.basicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.pivo.android.basicsdk.events.PivoEvent;
import app.pivo.android.basicsdk.util.PivoDevice;
import app.pivo.protocol.exception.InvalidLicenseException;
import app.pivo.protocol.exception.LicenseDateException;
import app.pivo.protocol.exception.LicenseMissingException;
import app.pivo.protocol.exception.PackageMismatchException;
import app.pivo.protocol.exception.PlanException;
import app.pivo.stubs.StandStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PivoSdkTest {
    private final Harness harness = new Harness();
    private final PivoSdk sdk = harness.sdk;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void initGivesOneUnconnectedSdk() {
        assertSame(sdk, PivoSdk.getInstance());
        assertFalse(sdk.isPivoConnected());
    }

    @Test
    public void unlockRejectsEachFaultyLicence() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String app = harness.app.getPackageName();
        // Null and empty both count as a missing licence; text that is not a licence, or one whose
        // signature key is renamed, is invalid.
        assertEquals(LicenseMissingException.class, unlockError(null));
        assertEquals(LicenseMissingException.class, unlockError(""));
        assertEquals(InvalidLicenseException.class, unlockError("not a licence"));
        assertEquals(InvalidLicenseException.class, unlockError(licence(app, "basic", now - 10, now + 100).toString().replace("signature", "sig")));
        // Each case from here changes one field of an otherwise well-formed licence: another
        // package, the plan pro, an expiry already past, or a creation time still ahead.
        assertEquals(PackageMismatchException.class, unlockError(licence("com.other.app", "basic", now - 10, now + 100).toString()));
        assertEquals(PlanException.class, unlockError(licence(app, "pro", now - 10, now + 100).toString()));
        assertEquals(LicenseDateException.class, unlockError(licence(app, "basic", now - 100, now - 10).toString()));
        assertEquals(LicenseDateException.class, unlockError(licence(app, "basic", now + 100, now + 1000).toString()));
        // every field right: the verifier stand-in still refuses the signature
        assertEquals(InvalidLicenseException.class, unlockError(licence(app, "basic", now - 10, now + 100).toString()));
    }

    @Test
    public void withoutLicenceNeitherScanNorConnectRuns() {
        StandStub stand = new StandStub("Pivo", "0A:1B:2C:3D:4E:5F", 3);
        stand.advertise();
        sdk.scan();
        sdk.connectTo(new PivoDevice(stand.name, stand.device.getAddress()));
        // With no licence no Scanning event comes, so this await takes the full five seconds.
        assertNull(harness.await(2, PivoEvent.Scanning.class));
        assertFalse(sdk.isPivoConnected());
    }

    private static JSONObject licence(String app, String plan, long createdAt, long expiredAt) throws Exception {
        // The times are Unix seconds written as strings, and the signature is a fixed string.
        return new JSONObject().put("appIdentifier", app).put("plan", plan)
                .put("createdAt", String.valueOf(createdAt)).put("expiredAt", String.valueOf(expiredAt))
                .put("signature", "c2lnbmF0dXJl");
    }

    private Class<?> unlockError(String licence) {
        try {
            sdk.unlockWithLicenseKey(licence);
        } catch (Exception e) {
            return e.getClass();
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no exception for " + licence);
        return null;
    }
}
