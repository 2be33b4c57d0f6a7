/*
 * Checks the unit list on the tracker screen: card text, colours and icons, how tracker reports
 * change a card, the search filter, the My Account page and the lock command dialog. Cards are
 * read through fila from the RecyclerView R.id.rv, so a row must already be bound; tests call
 * anfitrion.seguir() before the first lookup. Reports go out through Anfitrion.tracker.reportar,
 * and each check waits with esperar until the card reflects them.
 */
package pa.com.rjtracker.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ncorti.slidetoact.SlideToActView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.stubs.Anfitrion;
import pa.com.rjtracker.gps.utils.AppConfig;

public class UnidadesTest extends SesionBase {

    private View fila(RJTrackerActivity tracker, int posicion) {
        // Returns the bound item view for that adapter position. A row that is not bound gives a
        // null holder and the test fails there.
        return ((RecyclerView) tracker.findViewById(R.id.rv)).findViewHolderForAdapterPosition(posicion).itemView;
    }

    private String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void unitListShowsCardsAndDeviceReportsMoveThem() throws Exception {
        RJTrackerActivity tracker = iniciarSesion("demo", "demo123", false);
        assertEquals(3, AppConfig.GAdapter.getItemCount());
        anfitrion.seguir();
        // Before any report, row 2 ("Bus Escolar") has a light-grey title, signal0 and
        // marker_rumbo_parado0.
        View bus = fila(tracker, 2);
        assertEquals("Bus Escolar", texto(bus, R.id.GPSTitle));
        assertEquals(Color.LTGRAY, ((TextView) bus.findViewById(R.id.GPSTitle)).getCurrentTextColor());
        assertEquals(R.mipmap.signal0, shadowOf(((ImageView) bus.findViewById(R.id.imgSenial)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.marker_rumbo_parado0, shadowOf(((ImageView) bus.findViewById(R.id.imgEstadoVehiculo)).getDrawable()).getCreatedFromResId());

        // After this report the card must show speed "30", "Justo ahora", a black title, signal3
        // and marker_rumbo.
        Anfitrion.tracker.reportar("103,8.9600,-79.5500,90,30,10,3");
        esperar(() -> texto(fila(tracker, 2), R.id.GPSSpeed).equals("30"));
        bus = fila(tracker, 2);
        assertEquals("Justo ahora", texto(bus, R.id.GPSSyncTime));
        assertEquals(Color.BLACK, ((TextView) bus.findViewById(R.id.GPSTitle)).getCurrentTextColor());
        assertEquals(R.mipmap.signal3, shadowOf(((ImageView) bus.findViewById(R.id.imgSenial)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.marker_rumbo, shadowOf(((ImageView) bus.findViewById(R.id.imgEstadoVehiculo)).getDrawable()).getCreatedFromResId());

        // The same report with an empty field in place of "30" must show speed "0" and
        // marker_rumbo_parado.
        Anfitrion.tracker.reportar("103,8.9600,-79.5500,90,,10,3");
        esperar(() -> texto(fila(tracker, 2), R.id.GPSSpeed).equals("0"));
        assertEquals(R.mipmap.marker_rumbo_parado, shadowOf(((ImageView) fila(tracker, 2).findViewById(R.id.imgEstadoVehiculo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchHidesCardsWhoseNameLacksTheText() throws Exception {
        RJTrackerActivity tracker = iniciarSesion("demo", "demo123", false);
        EditText buscador = tracker.findViewById(R.id.et_search);
        // "PICK" keeps "Pickup 02" visible, so matching ignores case. Non-matching cards become
        // GONE rather than being removed, and an empty text shows all three again. SesionBase
        // clears the filter before each test, so tests start unfiltered.
        buscador.setText("PICK");
        anfitrion.seguir();
        assertEquals(View.GONE, fila(tracker, 0).getVisibility());
        assertEquals(View.VISIBLE, fila(tracker, 1).getVisibility());
        buscador.setText("zzz");
        anfitrion.seguir();
        for (int i = 0; i < 3; i++) assertEquals(View.GONE, fila(tracker, i).getVisibility());
        buscador.setText("");
        anfitrion.seguir();
        for (int i = 0; i < 3; i++) assertEquals(View.VISIBLE, fila(tracker, i).getVisibility());
    }

    @Test
    public void myAccountShowsTheUser() throws Exception {
        RJTrackerActivity tracker = iniciarSesion("flota", "flota2024", false);
        // The flota account's name, email and phone must appear on MyAccountFragment.
        shadowOf(tracker).clickMenuItem(R.id.menu_mi_cuenta);
        anfitrion.seguir();
        assertEquals("Flota Norte", ((TextView) tracker.findViewById(R.id.txtUNombre)).getText().toString());
        assertEquals("flota@rjtracker.test", ((TextView) tracker.findViewById(R.id.txtUEmail)).getText().toString());
        assertEquals("+507 6000-0002", ((TextView) tracker.findViewById(R.id.txtUTelefono)).getText().toString());
    }

    @Test
    public void commandFromListChangesDoorsOnlyAfterSlideWithPassword() throws Exception {
        RJTrackerActivity tracker = iniciarSesion("demo", "demo123", false);
        anfitrion.seguir();
        fila(tracker, 1).findViewById(R.id.imageViewSettings).performClick();
        assertEquals("Pickup 02", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textGPS)).getText().toString());
        // Picking the lock command and dismissing the dialog sends nothing; "entradas" stays "10".
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBloqueoON).performClick();
        anfitrion.seguir();
        ShadowDialog.getLatestDialog().dismiss();
        anfitrion.asentar(1000);
        assertEquals("10", AppConfig.GAdapter.getItem(1).getField("entradas"));

        fila(tracker, 1).findViewById(R.id.imageViewSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBloqueoON).performClick();
        anfitrion.seguir();
        ((SlideToActView) ShadowDialog.getLatestDialog().findViewById(R.id.slideAceptar)).completeSlider();
        anfitrion.asentar(1000);
        assertEquals("10", AppConfig.GAdapter.getItem(1).getField("entradas"));

        fila(tracker, 1).findViewById(R.id.imageViewSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBloqueoON).performClick();
        anfitrion.seguir();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPassword)).setText("YOUR_COMMAND_PASS");
        ((SlideToActView) ShadowDialog.getLatestDialog().findViewById(R.id.slideAceptar)).completeSlider();
        // With the password, the slide sends the command; "entradas" becomes "11" and the dialog
        // closes itself.
        esperar(() -> AppConfig.GAdapter.getItem(1).getField("entradas").equals("11"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
