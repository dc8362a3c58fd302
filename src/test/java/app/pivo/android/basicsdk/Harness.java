/*
 * Each instance subscribes a thread-safe list to every event channel before calling PivoSdk.init,
 * so no early event is missed, and it turns Bluetooth on and grants the location permissions
 * first. Tests then call licensed and connect, and read events with await, which removes the event
 * it returns. The main looper stays paused, so nothing posted to it runs until until idles it.
 * close ends the subscriptions.
 */
package app.pivo.android.basicsdk;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.pivo.android.basicsdk.events.PivoEvent;
import app.pivo.android.basicsdk.events.PivoEventBus;
import app.pivo.android.basicsdk.util.PivoDevice;
import app.pivo.protocol.BleRotatorController;
import app.pivo.stubs.StandStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;

import rx.Subscription;

/**
 * Sets up PivoSdk as an app does, collects the events of every channel, and waits for them while
 * running the paused main looper.
 */
public class Harness {
    /**
     * Indexed by channel; events are added on whichever thread posts them while the test thread
     * iterates and removes, hence CopyOnWriteArrayList.
     */
    public final List<List<Object>> events = new ArrayList<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final PivoSdk sdk;

    public Harness() {
        for (int channel = 0; channel < 8; channel++) {
            List<Object> received = new CopyOnWriteArrayList<>();
            events.add(received);
            subscriptions.add(PivoEventBus.subscribe(channel, received::add));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        PivoSdk.init(app);
        sdk = PivoSdk.getInstance();
    }

    /**
     * For tests only: gives the controller a Verifier that accepts, as a valid licence would.
     */
    public Harness licensed() throws ReflectiveOperationException {
        // Reflection is needed because controller is private; only its verifier is replaced, so
        // scan and connect run without unlocking.
        Field field = PivoSdk.class.getDeclaredField("controller");
        field.setAccessible(true);
        ((BleRotatorController) field.get(sdk)).verifier = new Verifier(app) {
            @Override
            public boolean isLicenseValid() {
                return true;
            }
        };
        return this;
    }

    /**
     * Connects to a new stand of the given version and waits for ConnectionComplete.
     */
    public StandStub connect(int version) {
        // Every stand gets the same address, and the stub's constructor hooks that device's GATT
        // connection, so connectTo reaches this stand. Moving the clock 100 ms per round lets
        // delayed connection steps run.
        StandStub stand = new StandStub("Pivo", "0A:1B:2C:3D:4E:5F", version);
        sdk.connectTo(new PivoDevice(stand.name, stand.device.getAddress()));
        assertNotNull(await(0, PivoEvent.ConnectionComplete.class, Duration.ofMillis(100)));
        return stand;
    }

    public <T> T await(int channel, Class<T> type) {
        return await(channel, type, Duration.ZERO);
    }

    public <T> T await(int channel, Class<T> type, Duration tick) {
        return until(() -> {
            // The list's iterator is a snapshot, so removing during the loop is allowed; matching
            // is on the exact class, and the removal means each event serves only one await.
            for (Object event : events.get(channel))
                if (event.getClass() == type && events.get(channel).remove(event)) return type.cast(event);
            return null;
        }, tick);
    }

    /**
     * Runs the main looper, advancing its clock by tick each round, until found gives a value
     * (an awaited event is taken from its channel's list); null after five seconds.
     */
    public <T> T until(Supplier<T> found, Duration tick) {
        // The five-second deadline is wall-clock time, separate from the looper clock that tick
        // moves; found always runs at least once.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(getMainLooper()).idleFor(tick);
            T value = found.get();
            if (value != null) return value;
            try {
                // The short sleep lets the stub's answer thread and the Bluetooth callbacks
                // progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void close() {
        sdk.disconnect();
        shadowOf(getMainLooper()).idle();
        // Unsubscribing stops later tests' events on the static bus from landing in these lists.
        for (Subscription subscription : subscriptions) subscription.unsubscribe();
    }
}
