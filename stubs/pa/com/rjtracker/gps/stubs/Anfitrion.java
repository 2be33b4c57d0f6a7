/*
 * The host's part under Robolectric (stands in for Android's activity manager and the map
 * renderer's start): starts the login and tracker stand-ins once, on the ports that rjtracker.url
 * and rjtracker.tracker name; launches each activity the app starts, drops the ones it finishes,
 * hands a new MapsActivity the map stand-in, and lets the main looper and network replies run.
 */
package pa.com.rjtracker.gps.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import pa.com.rjtracker.gps.activities.MapsActivity;
import pa.com.rjtracker.gps.utils.AppConfig;

public class Anfitrion {
    public static LoginServer login;
    public static TrackerServer tracker;
    public final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
    public MapStandIn mapa;

    public static synchronized void servidores() throws Exception {
        if (login == null) {
            login = new LoginServer(URI.create(AppConfig.URL).getPort());
            tracker = new TrackerServer(URI.create(AppConfig.GTRACKER_SERVER_URL).getPort());
        }
    }

    public Activity actual() {
        return pila.isEmpty() ? null : pila.peek().get();
    }

    public <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        if (!pila.isEmpty()) pila.peek().pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(clase, intent).setup();
        pila.push(controller);
        if (controller.get() instanceof MapsActivity) {
            mapa = new MapStandIn();
            ((MapsActivity) controller.get()).onMapReady(mapa.mapa);
        }
        return controller.get();
    }

    /** Runs the main looper, then opens the activities the app started and drops the finished ones. */
    @SuppressWarnings("unchecked")
    public void seguir() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents with no component (the permission request) are answered by the "permiso" command.
            if (intent.getComponent() != null) abrir((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        }
        boolean tope = false;
        for (ActivityController<? extends Activity> c : pila.toArray(new ActivityController<?>[0])) {
            if (c.get().isFinishing()) {
                if (c == pila.peek()) {
                    c.pause().stop();
                    tope = true;
                }
                pila.remove(c.destroy());
            }
        }
        if (tope && !pila.isEmpty()) pila.peek().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes every screen and the tracker connection, as when the app's process ends. */
    public void cerrar() {
        if (!pila.isEmpty()) pila.peek().pause().stop();
        while (!pila.isEmpty()) pila.pop().destroy();
        if (AppConfig.TrackerAct != null) AppConfig.TrackerAct.disconnectFromTrackerServer();
    }

    /** Follows the app for up to ms milliseconds, until the condition holds; false if it never does. */
    public boolean esperar(long ms, BooleanSupplier condicion) throws Exception {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            seguir();
            if (condicion.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fin) return false;
            Thread.sleep(20);
        }
    }

    /** Lets ms milliseconds of replies arrive, then runs the animations and timers they started. */
    public void asentar(long ms) throws Exception {
        esperar(ms, () -> false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        seguir();
    }
}
