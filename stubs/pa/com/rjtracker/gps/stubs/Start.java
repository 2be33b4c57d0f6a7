/*
 * Starts the app on this machine, the host's part only: sets rjtracker.url and rjtracker.tracker
 * to this machine (unless given), runs Sesion under Robolectric (the Android host here), which
 * starts the login and tracker stand-ins, opens the launcher activity and then acts as the user
 * with commands read on standard input (see README): type, tap, longtap, slide, check, menu, back,
 * permiso, dispositivo, restart, screen.
 */
package pa.com.rjtracker.gps.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ncorti.slidetoact.SlideToActView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import pa.com.rjtracker.gps.activities.MainActivity;
import pa.com.rjtracker.gps.activities.MapsActivity;
import pa.com.rjtracker.gps.modelo.User;
import pa.com.rjtracker.gps.utils.AppConfig;

/**
 * main points the app at local ports through system properties, runs Sesion as a single JUnit test
 * under Robolectric and exits with 0 only if it passes. usar starts the servers, opens
 * MainActivity and then reads standard input line by line. Each line goes to ejecutar, a
 * RuntimeException is printed without ending the session, and asentar waits 1.5 s for replies (0
 * for screen). Names resolve against the app's ids, then Android's. pantalla walks the visible
 * views and prints their texts and icons, the map state and the last toast.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("rjtracker.url", System.getProperty("rjtracker.url", "http://localhost:8480/app.php"));
        System.setProperty("rjtracker.tracker", System.getProperty("rjtracker.tracker", "http://localhost:8481"));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result resultado = JUnitCore.runClasses(Sesion.class);
        resultado.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Sesion {
        final Anfitrion anfitrion = new Anfitrion();

        @Test
        public void usar() throws Exception {
            Anfitrion.servidores();
            anfitrion.abrir(MainActivity.class, null);
            anfitrion.asentar(1500);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("Listo. Órdenes: type, tap, longtap, slide, check, menu, back, permiso, dispositivo, restart, screen");
            for (String linea; (linea = in.readLine()) != null; ) {
                String[] p = linea.trim().split("\\s+", 3);
                try {
                    if (!p[0].isEmpty()) ejecutar(p, linea.trim());
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
                anfitrion.asentar(p[0].equals("screen") ? 0 : 1500);
            }
            Anfitrion.login.detener();
            Anfitrion.tracker.detener();
        }

        private void ejecutar(String[] p, String linea) throws Exception {
            Activity actual = anfitrion.actual();
            Dialog dialogo = dialogo();
            switch (p[0]) {
                case "type": ((EditText) vista(p[1], null)).setText(p.length > 2 ? p[2] : ""); break;
                case "tap": vista(p[1], fila(p)).performClick(); break;
                case "longtap": vista(p[1], fila(p)).performLongClick(); break;
                case "slide": ((SlideToActView) vista(p[1], null)).completeSlider(); break;
                case "check": ((CheckBox) vista(p[1], null)).performClick(); break;
                case "menu": shadowOf(actual).clickMenuItem(id(p[1])); break;
                case "back":
                    if (dialogo != null) dialogo.onBackPressed();
                    else actual.onBackPressed();
                    break;
                case "permiso": {
                    ShadowActivity.PermissionsRequest pedido = shadowOf(actual).getLastRequestedPermission();
                    int[] resultados = new int[pedido.requestedPermissions.length];
                    Arrays.fill(resultados, p[1].equals("si") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (p[1].equals("si")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
                    actual.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
                    // On a device the permission dialog pauses the activity and resumes it after
                    // the answer; this pause and resume imitates that.
                    anfitrion.pila.peek().pause().resume();
                    break;
                }
                case "dispositivo": Anfitrion.tracker.reportar(linea.substring(12)); break;
                case "restart":
                    anfitrion.cerrar();
                    AppConfig.user = new User();
                    // Clearing these static fields imitates a new process, since they would
                    // otherwise survive the restart within the same JVM.
                    AppConfig.TrackerAct = null;
                    AppConfig.GAdapter = null;
                    AppConfig.filtro_unidades_buscador = "";
                    anfitrion.abrir(MainActivity.class, null);
                    break;
                case "screen": pantalla(actual, dialogo); break;
                default: System.out.println("Orden desconocida: " + p[0]);
            }
        }

        private static Integer fila(String[] p) {
            return p.length > 2 && p[2].startsWith("row ") ? Integer.valueOf(p[2].substring(4).trim()) : null;
        }

        private static Dialog dialogo() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }

        private int id(String nombre) {
            Activity a = anfitrion.actual();
            int id = a.getResources().getIdentifier(nombre, "id", a.getPackageName());
            return id != 0 ? id : a.getResources().getIdentifier(nombre, "id", "android");
        }

        private View vista(String nombre, Integer fila) {
            Activity a = anfitrion.actual();
            View raiz = a.getWindow().getDecorView();
            if (fila != null) {
                raiz = ((RecyclerView) a.findViewById(id("rv"))).findViewHolderForAdapterPosition(fila).itemView;
            } else if (dialogo() != null && dialogo().getWindow().getDecorView().findViewById(id(nombre)) != null) {
                raiz = dialogo().getWindow().getDecorView();
            }
            View v = raiz.findViewById(id(nombre));
            if (v == null) throw new IllegalArgumentException("no hay vista " + nombre);
            return v;
        }

        private void pantalla(Activity actual, Dialog dialogo) {
            StringBuilder sb = new StringBuilder("== " + actual.getClass().getSimpleName() + "\n");
            textos(actual.getWindow().getDecorView(), sb, "");
            if (dialogo != null) {
                sb.append("-- Diálogo:\n");
                textos(dialogo.getWindow().getDecorView(), sb, "");
            }
            if (actual instanceof MapsActivity && anfitrion.mapa != null) {
                MapStandIn m = anfitrion.mapa;
                for (MapStandIn.Marcador mk : m.marcadores) {
                    sb.append(String.format("-- Mapa: marcador %.5f,%.5f rumbo %.0f icono %s%s\n", mk.posicion.latitude, mk.posicion.longitude,
                            mk.rotacion, mk.icono == 0 ? "-" : actual.getResources().getResourceEntryName(mk.icono), mk.visible ? "" : " oculto"));
                }
                sb.append(String.format("-- Mapa: trazos %d, tráfico %s, mi ubicación %s, cámara %.5f,%.5f zoom %.0f\n", m.trazos.size(),
                        m.trafico ? "sí" : "no", m.miUbicacion ? "sí" : "no", m.camara.target.latitude, m.camara.target.longitude, m.camara.zoom));
            }
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                sb.append("-- Último aviso: ");
                if (toast.getView() != null) textos(toast.getView(), sb, "");
                else sb.append(ShadowToast.getTextOfLatestToast()).append("\n");
            }
            System.out.print(sb);
        }

        private static void textos(View v, StringBuilder sb, String sangria) {
            if (v.getVisibility() != View.VISIBLE) return;
            String nombre = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText)) {
                TextView t = (TextView) v;
                sb.append(sangria).append(nombre).append(v instanceof CheckBox ? (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") : "")
                        .append(t.getText()).append(t.getCurrentTextColor() == Color.LTGRAY ? " (gris)" : "").append("\n");
            } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() > 0) {
                sb.append(sangria).append(nombre).append("icono ").append(v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId())).append("\n");
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    if (v instanceof RecyclerView && g.getChildAt(i).getVisibility() == View.VISIBLE) sb.append(sangria).append("fila ").append(((RecyclerView) v).getChildAdapterPosition(g.getChildAt(i))).append(":\n");
                    textos(g.getChildAt(i), sb, v instanceof RecyclerView ? sangria + "  " : sangria);
                }
            }
        }
    }
}
