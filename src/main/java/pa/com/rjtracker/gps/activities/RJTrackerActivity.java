/*
 * Tracker screen: holds the shared unit adapter (AppConfig.GAdapter) and the application's tracker
 * socket, shows GPSUnitsFragment, MyAccountFragment and logout from its action-bar menu, and turns
 * the tracker's "unidades" and "posicion" events into list and map updates on the main thread.
 */
package pa.com.rjtracker.gps.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.adapters.GPSAdapter;
import pa.com.rjtracker.gps.fragments.GPSUnitsFragment;
import pa.com.rjtracker.gps.fragments.MyAccountFragment;
import pa.com.rjtracker.gps.modelo.ItemGPS;
import pa.com.rjtracker.gps.utils.AppConfig;
import pa.com.rjtracker.gps.utils.RJTrackerApplication;
import pa.com.rjtracker.gps.utils.SessionManager;

public class RJTrackerActivity extends AppCompatActivity {

    /**
     * Set in onCreate from RJTrackerApplication.getSocket(). Every emit, connect and disconnect in
     * this class goes through it, so it is null until onCreate has run.
     */
    public Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rjtracker);
        // Each onCreate overwrites AppConfig.TrackerAct, so the static always refers to the most
        // recently created tracker screen.
        AppConfig.TrackerAct = this;
        mSocket = ((RJTrackerApplication) getApplication()).getSocket();
        // A new empty adapter replaces AppConfig.GAdapter on every onCreate. The socket listeners
        // read AppConfig.GAdapter when an event arrives, so they always fill the adapter stored
        // there at that moment, not necessarily this one.
        AppConfig.GAdapter = new GPSAdapter(this, new ArrayList<ItemGPS>());
        // onCreate itself never connects the socket; the list stays empty until
        // connectToTrackerServer runs and the server answers "unidades".
        mostrarFragment(new GPSUnitsFragment(this));
    }

    /**
     * Uses replace without addToBackStack, so the previous page is dropped and Back does not
     * return to it.
     */
    private void mostrarFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.trackerContainer, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rjtracker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_unidades:
                mostrarFragment(new GPSUnitsFragment(this));
                return true;
            case R.id.menu_mi_cuenta:
                mostrarFragment(new MyAccountFragment());
                return true;
            case R.id.menu_cerrar_sesion:
                // Logout order: clear the saved session, drop the socket connection, then start
                // MainActivity and finish this one so Back cannot reopen the tracker.
                new SessionManager(getApplicationContext()).destroySession();
                disconnectFromTrackerServer();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void connectToTrackerServer() {
        // AppConfig.EVENTOS_ASIGNADOS lets the three listeners be registered only once while it
        // stays true; without it every call would add another set and each event would be handled
        // several times. The listeners stay on the shared socket across disconnects and later
        // activities.
        if (!AppConfig.EVENTOS_ASIGNADOS) {
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // Runs on every connect and reconnect, so the unit list is requested again
                        // each time. AppConfig.user must be set before connecting.
                        mSocket.emit("unidades", new JSONObject().put("id", AppConfig.user.getId()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            mSocket.on("unidades", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    // Socket callbacks arrive off the main thread, so the adapter is changed only
                    // inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray unidades = (JSONArray) args[0];
                            // The whole list is rebuilt: clear, then one ItemGPS per array element
                            // in server order. optJSONObject gives null for an element that is not
                            // an object, and that null is handed to ItemGPS as is.
                            AppConfig.GAdapter.clear();
                            for (int i = 0; i < unidades.length(); i++) {
                                AppConfig.GAdapter.addItem(new ItemGPS(unidades.optJSONObject(i)));
                            }
                            AppConfig.GAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
            mSocket.on("posicion", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actualizarPosicion(new ItemGPS((JSONObject) args[0]));
                        }
                    });
                }
            });
            AppConfig.EVENTOS_ASIGNADOS = true;
        }
        mSocket.connect();
    }

    /**
     * Finds the unit by a linear search on ID. With units [101, 102, 103], a position for 102
     * stops i at 1 and replaces that row, while one for 104 runs i to 3, which equals the count,
     * so it is appended. The open map is updated only when it shows the same ID, and MActDevice is
     * swapped so later comparisons use the newest data.
     */
    private void actualizarPosicion(ItemGPS gps) {
        GPSAdapter adapter = AppConfig.GAdapter;
        int i = 0;
        while (i < adapter.getItemCount() && !adapter.getItem(i).getID().equals(gps.getID())) i++;
        if (i < adapter.getItemCount()) {
            adapter.setItem(i, gps);
        } else {
            adapter.addItem(gps);
        }
        adapter.notifyDataSetChanged();
        if (AppConfig.MAct != null && AppConfig.MActDevice != null && AppConfig.MActDevice.getID().equals(gps.getID())) {
            AppConfig.MActDevice = gps;
            AppConfig.MAct.actualizarUbicacion(gps);
        }
    }

    public void disconnectFromTrackerServer() {
        // Listeners stay registered and the flag stays true, so a later connectToTrackerServer
        // only reconnects.
        mSocket.disconnect();
    }

    public void solicitarUbicacionGPS(String gps_id) {
        try {
            // If building the JSON fails, only the stack trace is printed and nothing is emitted.
            mSocket.emit("solicitar_ubicacion", new JSONObject().put("gps_id", gps_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
