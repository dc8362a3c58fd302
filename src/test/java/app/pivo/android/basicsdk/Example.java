/*
 * A runnable walk-through of the public API. It prints every event on channels 0 to 7, initialises
 * PivoSdk and tries to unlock with a licence. It then calls scan, the query methods, turnLeft,
 * requestBatteryLevel and stopScan in order, printing each call and its result. No stand is set
 * up, so the output shows how each call behaves without one.
 */
package app.pivo.android.basicsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import app.pivo.android.basicsdk.events.PivoEventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app uses the library, with Robolectric as the Android host. Not part of the test run:
 * mvn -B test -Dtest=Example [-Dlicence='{...}']
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        for (int channel = 0; channel < 8; channel++) {
            // A final copy of the loop variable, which the lambda needs.
            int number = channel;
            PivoEventBus.subscribe(channel, event -> System.out.println("  event on channel " + number + ": " + event.getClass().getSimpleName()));
        }
        Context context = RuntimeEnvironment.getApplication();
        PivoSdk.init(context);
        PivoSdk sdk = PivoSdk.getInstance();

        long now = System.currentTimeMillis() / 1000;
        // A sample licence built from the app's package, the basic plan, and Unix-second times one
        // minute back and one day ahead; -Dlicence replaces it.
        String sample = new JSONObject().put("appIdentifier", context.getPackageName()).put("plan", "basic")
                .put("createdAt", String.valueOf(now - 60)).put("expiredAt", String.valueOf(now + 86400))
                .put("signature", "c2FtcGxl").toString();
        String licence = System.getProperty("licence", sample);
        System.out.println("unlockWithLicenseKey(" + licence + ")");
        // A refusal is printed rather than thrown, so the calls below still run.
        try {
            sdk.unlockWithLicenseKey(licence);
            System.out.println("  unlocked");
        } catch (Exception e) {
            System.out.println("  refused: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        System.out.println("scan()");
        sdk.scan();
        idle();
        System.out.println("isPivoConnected()");
        System.out.println("  gives " + sdk.isPivoConnected());
        System.out.println("getPivoVersion()");
        System.out.println("  gives " + sdk.getPivoVersion());
        idle();
        System.out.println("getSupportedSpeedsInSecondsPerRound()");
        System.out.println("  gives " + sdk.getSupportedSpeedsInSecondsPerRound().length + " speeds");
        idle();
        System.out.println("turnLeft(90)");
        sdk.turnLeft(90);
        idle();
        System.out.println("requestBatteryLevel()");
        sdk.requestBatteryLevel();
        idle();
        System.out.println("stopScan()");
        sdk.stopScan();
        idle();
    }

    private static void idle() throws InterruptedException {
        // The sleep gives the SDK's other threads time to act, and idle then runs what they posted
        // to the main looper.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
    }
}
