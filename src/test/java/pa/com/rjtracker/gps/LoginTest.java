/*
 * Drives the launcher's login and forgot-password screens against the login and tracker servers
 * that SesionBase starts, checking what lands in AppConfig, SessionManager, dialogs and toasts.
 * Each test types into the real form through iniciarSesion or escribirCredenciales, then reads
 * server replies through mensajeDialogo or ShadowToast. Closing and reopening MainActivity with
 * anfitrion shows whether a saved session skips the form.
 */
package pa.com.rjtracker.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import pa.com.rjtracker.gps.activities.MainActivity;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.fragments.ForgotPassword_Fragment;
import pa.com.rjtracker.gps.fragments.Login_Fragment;
import pa.com.rjtracker.gps.stubs.Anfitrion;
import pa.com.rjtracker.gps.stubs.LoginServer;
import pa.com.rjtracker.gps.utils.AppConfig;
import pa.com.rjtracker.gps.utils.SessionManager;

public class LoginTest extends SesionBase {

    /**
     * Waits until the newest dialog is showing and has lblMensaje, then returns that label's text.
     * esperar fails the test if that never happens.
     */
    private String mensajeDialogo() throws Exception {
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lblMensaje) != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return ((TextView) dialogo.findViewById(R.id.lblMensaje)).getText().toString();
    }

    @Test
    public void loginOpensTrackerAndStaysLoggedInUntilLogout() throws Exception {
        // Keep-session is checked, so the session must hold the expected MD5 value after login,
        // and the user id must be "1".
        RJTrackerActivity tracker = iniciarSesion("demo", "demo123", true);
        assertEquals("1", AppConfig.user.getId());
        assertEquals("629ecde99b6124eda55916d7ee4a0ae8", new SessionManager(tracker).getMD5Password());

        anfitrion.cerrar();
        // With a saved session, reopening the launcher must go straight to the tracker, and the
        // demo account's three units must arrive without anything being typed.
        anfitrion.abrir(MainActivity.class, null);
        esperar(() -> anfitrion.actual() instanceof RJTrackerActivity && AppConfig.GAdapter.getItemCount() == 3);

        // Logout through the menu must return to MainActivity and clear the session. Reopening
        // afterwards must stay on MainActivity even after asentar(500).
        shadowOf(anfitrion.actual()).clickMenuItem(R.id.menu_cerrar_sesion);
        esperar(() -> anfitrion.actual() instanceof MainActivity);
        assertFalse(new SessionManager(anfitrion.actual()).isLoggedIn());
        anfitrion.cerrar();
        anfitrion.abrir(MainActivity.class, null);
        anfitrion.asentar(500);
        assertTrue(anfitrion.actual() instanceof MainActivity);
    }

    @Test
    public void loginWithoutKeepingSessionIsNotSaved() throws Exception {
        // Keep-session is off: the account's single unit loads, but nothing is saved.
        iniciarSesion("flota", "flota2024", false);
        assertEquals(1, AppConfig.GAdapter.getItemCount());
        assertFalse(new SessionManager(anfitrion.actual()).isLoggedIn());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowServerError() throws Exception {
        MainActivity main = escribirCredenciales("demo", "mala", true);
        // A wrong password leaves the app on MainActivity and shows the server's error in the
        // dialog. btnAceptar closes it before the next attempt.
        assertEquals("Usuario o contraseña incorrectos.", mensajeDialogo());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        ((EditText) main.findViewById(R.id.login_emailid)).setText("");
        main.findViewById(R.id.loginBtn).performClick();
        // An empty user name also ends in a dialog message and no navigation.
        assertEquals("Ingrese su usuario y contraseña.", mensajeDialogo());
        assertTrue(anfitrion.actual() instanceof MainActivity);
    }

    @Test
    public void serverDownShowsConnectionToast() throws Exception {
        // The login server is stopped to force the onFailure path. The finally block recreates it
        // on the port taken from AppConfig.URL, so later tests still find it.
        Anfitrion.login.detener();
        try {
            escribirCredenciales("demo", "demo123", false);
            esperar(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Error al intentar establecer la conexión con el servidor"));
        } finally {
            Anfitrion.login = new LoginServer(URI.create(AppConfig.URL).getPort());
        }
    }

    @Test
    public void forgotPasswordSendsEmailAndLeadsBack() throws Exception {
        MainActivity main = anfitrion.abrir(MainActivity.class, null);
        main.findViewById(R.id.forgot_password).performClick();
        anfitrion.seguir();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof ForgotPassword_Fragment);

        // An empty email gives only the custom toast with toast_error text; no dialog may be
        // showing.
        main.findViewById(R.id.forgot_button).performClick();
        assertEquals("Ingresa tu correo electrónico.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_error)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) main.findViewById(R.id.registered_emailid)).setText("demo@rjtracker.test");
        main.findViewById(R.id.forgot_button).performClick();
        // A registered address gets the server's "mensaje", which contains the address. An unknown
        // one gets the "error" text instead.
        assertTrue(mensajeDialogo().contains("demo@rjtracker.test"));
        ((EditText) main.findViewById(R.id.registered_emailid)).setText("nadie@rjtracker.test");
        main.findViewById(R.id.forgot_button).performClick();
        assertEquals("El correo nadie@rjtracker.test no está registrado.", mensajeDialogo());

        main.findViewById(R.id.backToLoginBtn).performClick();
        anfitrion.seguir();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof Login_Fragment);
    }
}
