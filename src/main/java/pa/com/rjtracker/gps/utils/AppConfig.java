/*
 * Process-wide static state shared by the app. It holds the server endpoints, which system
 * properties can override, along with the current user and references to the live activities, the
 * list adapter and the selected devices. The mutable references start as null and hold whatever a
 * screen last assigned.
 */
package pa.com.rjtracker.gps.utils;

import android.location.Geocoder;

import pa.com.rjtracker.gps.activities.MapsActivity;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.adapters.GPSAdapter;
import pa.com.rjtracker.gps.modelo.ItemGPS;
import pa.com.rjtracker.gps.modelo.User;

public class AppConfig {
    /**
     * System.getProperty lets a JVM property replace the socket server address; otherwise the
     * built-in default is used.
     */
    public static final String GTRACKER_SERVER_URL = System.getProperty("rjtracker.tracker", "https://gps.fleet.example:2040");
    public static final long TIME_DIFF = 0;
    public static final String URL = System.getProperty("rjtracker.url", "https://gps.fleet.example/android/app.php");
    public static Geocoder geocoder;
    public static User user = new User();
    public static RJTrackerActivity TrackerAct = null;
    public static GPSAdapter GAdapter = null;
    public static String APPNAME = "RJTracker";
    public static MapsActivity MAct = null;
    public static ItemGPS MActDevice = null;
    /**
     * The device that CommandsDialog acts on: its name is shown there, and its id goes into every
     * command payload.
     */
    public static ItemGPS MComDevice = null;
    public static boolean EVENTOS_ASIGNADOS = false;
    public static String filtro_unidades_buscador = "";
}
