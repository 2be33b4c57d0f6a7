/*
 * Exercises MapsActivity opened from a unit card: marker, info panel and trail, the answer to the
 * location-permission request, the traffic and my-location toggles, locating a unit and sending an
 * engine command. The map is read through anfitrion.mapa, a MapStandIn whose fields record
 * markers, trails, camera, traffic and my-location state. Reports sent with
 * Anfitrion.tracker.reportar come back as "posicion" events, so one report can be checked both on
 * the map and in AppConfig.GAdapter.
 */
package pa.com.rjtracker.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pa.com.rjtracker.gps.activities.MapsActivity;
import pa.com.rjtracker.gps.activities.RJTrackerActivity;
import pa.com.rjtracker.gps.modelo.ItemGPS;
import pa.com.rjtracker.gps.stubs.Anfitrion;
import pa.com.rjtracker.gps.stubs.MapStandIn;
import pa.com.rjtracker.gps.utils.AppConfig;
import pa.com.rjtracker.gps.utils.PermissionUtils;

public class MapaTest extends SesionBase {

    /**
     * Logs in without keeping the session, taps the map icon of row fila, and waits until
     * MapsActivity is current and item 0 is a different object. clear plus addItem creates new
     * ItemGPS instances, so a reference comparison detects the refill.
     */
    private MapsActivity abrirMapa(int fila) throws Exception {
        RJTrackerActivity tracker = iniciarSesion("demo", "demo123", false);
        anfitrion.seguir();
        ItemGPS antes = AppConfig.GAdapter.getItem(0);
        ((RecyclerView) tracker.findViewById(R.id.rv)).findViewHolderForAdapterPosition(fila).itemView
                .findViewById(R.id.imageViewMap).performClick();
        // The map reconnects to the tracker, whose "unidades" reply refills the list.
        esperar(() -> anfitrion.actual() instanceof MapsActivity && AppConfig.GAdapter.getItem(0) != antes);
        return (MapsActivity) anfitrion.actual();
    }

    /**
     * Robolectric only records the request, so the result is passed to onRequestPermissionsResult
     * by hand, with the recorded request code. The permission is granted in the shadow application
     * first, so later permission checks agree with the result.
     */
    private void responderPermiso(MapsActivity mapa, int resultado) throws Exception {
        if (resultado == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        mapa.onRequestPermissionsResult(shadowOf(mapa).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{resultado});
        anfitrion.pila.peek().pause().resume();
        anfitrion.seguir();
    }

    @Test
    public void unitOnMapShowsPanelMarkerAndTrail() throws Exception {
        // Row 1 is "Pickup 02". Before any report, its marker has icon marker_rumbo, rotation 180
        // and latitude 9.0012.
        MapsActivity mapa = abrirMapa(1);
        MapStandIn.Marcador marcador = anfitrion.mapa.marcadores.get(0);
        assertEquals("Pickup 02", ((TextView) mapa.findViewById(R.id.MapGPSTitle)).getText().toString());
        assertEquals(R.mipmap.marker_rumbo, marcador.icono);
        assertEquals(180f, marcador.rotacion, 0);
        assertEquals(9.0012, marcador.posicion.latitude, 1e-9);

        // After this report the panel shows speed "0", the marker switches to marker_rumbo_parado
        // with rotation 0 at 8.96/-79.55, and row 1 in the list gets lat "8.9600". The same event
        // updates both the map and the list.
        Anfitrion.tracker.reportar("102,8.9600,-79.5500,90,3,10,3");
        esperar(() -> anfitrion.mapa.trazos.size() == 1);
        anfitrion.asentar(0);
        assertEquals("0", ((TextView) mapa.findViewById(R.id.MapGPSSpeed)).getText().toString());
        assertEquals(R.mipmap.marker_rumbo_parado, marcador.icono);
        assertEquals(0f, marcador.rotacion, 0);
        assertEquals(8.96, marcador.posicion.latitude, 1e-9);
        assertEquals(-79.55, marcador.posicion.longitude, 1e-9);
        assertEquals("8.9600", AppConfig.GAdapter.getItem(1).getField("lat"));
    }

    @Test
    public void locationPermissionDeniedShowsDialogThatClosesMap() throws Exception {
        // A denied answer must leave PermissionDeniedDialog under tag "dialog" with my-location
        // off. Dismissing it finishes MapsActivity through the dialog's finish flag, which returns
        // the app to RJTrackerActivity.
        MapsActivity mapa = abrirMapa(0);
        responderPermiso(mapa, PackageManager.PERMISSION_DENIED);
        assertTrue(mapa.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PermissionUtils.PermissionDeniedDialog);
        assertFalse(anfitrion.mapa.miUbicacion);
        ShadowDialog.getLatestDialog().dismiss();
        esperar(() -> anfitrion.actual() instanceof RJTrackerActivity);
    }

    @Test
    public void trafficAndMyLocationLayersSwitch() throws Exception {
        MapsActivity mapa = abrirMapa(0);
        // After the grant, my-location is on. The camera is moved away between two presses of
        // MapGPSMiUbicacion; the second press turns my-location off and leaves the camera at
        // latitude 8.9824 with zoom 15.
        responderPermiso(mapa, PackageManager.PERMISSION_GRANTED);
        assertTrue(anfitrion.mapa.miUbicacion);
        mapa.findViewById(R.id.MapGPSTrafico).performClick();
        assertTrue(anfitrion.mapa.trafico);
        mapa.findViewById(R.id.MapGPSMiUbicacion).performClick();
        anfitrion.mapa.camara = new CameraPosition(new LatLng(0, 0), 3, 0, 0);
        mapa.findViewById(R.id.MapGPSMiUbicacion).performClick();
        assertFalse(anfitrion.mapa.miUbicacion);
        assertEquals(8.9824, anfitrion.mapa.camara.target.latitude, 1e-6);
        assertEquals(15, anfitrion.mapa.camara.zoom, 0);
        mapa.findViewById(R.id.MapGPSTrafico).performClick();
        assertFalse(anfitrion.mapa.trafico);
    }

    @Test
    public void mapControlsWaitForTheMapAndThePermission() throws Exception {
        iniciarSesion("demo", "demo123", false);
        // MActDevice is set by hand because this MapsActivity is built directly rather than opened
        // from a card.
        AppConfig.MActDevice = AppConfig.GAdapter.getItem(0);
        ActivityController<MapsActivity> controlador = Robolectric.buildActivity(MapsActivity.class).setup();
        anfitrion.pila.push(controlador);
        MapsActivity mapa = controlador.get();
        // These clicks come before onMapReady, so each control must cope with having no map yet.
        mapa.findViewById(R.id.MapGPSLocalizar).performClick();
        mapa.findViewById(R.id.MapGPSTrafico).performClick();
        mapa.findViewById(R.id.MapGPSMiUbicacion).performClick();
        MapStandIn mapaListo = new MapStandIn();
        mapa.onMapReady(mapaListo.mapa);
        // The permission request from onMapReady is still unanswered.
        mapa.findViewById(R.id.MapGPSMiUbicacion).performClick();
        mapa.findViewById(R.id.MapGPSMiUbicacion).performClick();
        // With the permission still unanswered, my-location stays off on the ready map, and that
        // map holds exactly two trails.
        assertFalse(mapaListo.miUbicacion);
        assertEquals(2, mapaListo.trazos.size());
    }

    @Test
    public void locateAsksTrackerAndLongPressCancelSendsNothing() throws Exception {
        MapsActivity mapa = abrirMapa(0);
        // A long press asks for confirmation. Cancelling must send nothing, so no trail appears
        // even after asentar(1000).
        mapa.findViewById(R.id.MapGPSLocalizar).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar).performClick();
        anfitrion.asentar(1000);
        assertEquals(0, anfitrion.mapa.trazos.size());

        mapa.findViewById(R.id.MapGPSLocalizar).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        esperar(() -> anfitrion.mapa.trazos.size() == 1);

        // A short press locates without a dialog; the trail count rises from 1 to 3.
        mapa.findViewById(R.id.MapGPSLocalizar).performClick();
        esperar(() -> anfitrion.mapa.trazos.size() == 3);
    }

    @Test
    public void commandFromMapTurnsEngineOff() throws Exception {
        MapsActivity mapa = abrirMapa(0);
        // Engine-off needs the command password and a completed slide. The change is seen when
        // MActDevice's "entradas" becomes "00", which also switches the marker to
        // marker_rumbo_parado0 and updates row 0 in the list.
        mapa.findViewById(R.id.btnTransmitirComando).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEngineOFF).performClick();
        anfitrion.seguir();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editPassword)).setText("YOUR_COMMAND_PASS");
        ((SlideToActView) ShadowDialog.getLatestDialog().findViewById(R.id.slideAceptar)).completeSlider();
        esperar(() -> AppConfig.MActDevice.getField("entradas").equals("00"));
        anfitrion.asentar(0);
        assertEquals(R.mipmap.marker_rumbo_parado0, anfitrion.mapa.marcadores.get(0).icono);
        assertEquals("00", AppConfig.GAdapter.getItem(0).getField("entradas"));
    }
}
