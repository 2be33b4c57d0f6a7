/*
 * Shared set-up of the tests: the login and tracker stand-ins run once per test run, each test
 * starts the app like a new process and ends by closing it, and iniciarSesion logs in through the
 * launcher's own form.
 */
package pa.com.rjtracker.gps;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import pa.com.rjtracker.gps.activities.MainActivity;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.stubs.Anfitrion;
import pa.com.rjtracker.gps.utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public abstract class SesionBase {
    protected final Anfitrion anfitrion = new Anfitrion();

    @BeforeClass
    public static void servidores() throws Exception {
        Anfitrion.servidores();
    }

    /** The socket (cached by the socket.io client) and its listeners outlive each test, as AppConfig does. */
    @Before
    public void nuevoProceso() {
        AppConfig.filtro_unidades_buscador = "";
    }

    @After
    public void cerrar() {
        anfitrion.cerrar();
    }

    protected void esperar(BooleanSupplier condicion) throws Exception {
        assertTrue(anfitrion.esperar(10000, condicion));
    }

    protected MainActivity escribirCredenciales(String usuario, String clave, boolean mantener) {
        MainActivity main = anfitrion.abrir(MainActivity.class, null);
        ((EditText) main.findViewById(R.id.login_emailid)).setText(usuario);
        ((EditText) main.findViewById(R.id.login_password)).setText(clave);
        ((CheckBox) main.findViewById(R.id.login_mantenersesion)).setChecked(mantener);
        main.findViewById(R.id.loginBtn).performClick();
        return main;
    }

    protected RJTrackerActivity iniciarSesion(String usuario, String clave, boolean mantener) throws Exception {
        escribirCredenciales(usuario, clave, mantener);
        esperar(() -> anfitrion.actual() instanceof RJTrackerActivity && AppConfig.GAdapter.getItemCount() > 0);
        return (RJTrackerActivity) anfitrion.actual();
    }
}
