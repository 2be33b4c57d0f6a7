/*
 * Shows one tracked GPS device, the one held in AppConfig.MActDevice, on a Google map, with a text
 * panel for its name, speed and last sync time. Once the map is ready, the marker is placed,
 * rotated by the device heading, and given an icon chosen by speed and input state. Each later
 * position passed to actualizarUbicacion extends a coloured trail from the previous point and
 * slides the marker across. A handler loop refreshes the text panel every 10 seconds between
 * onResume and onPause. State is shared through static AppConfig fields: the activity registers
 * itself as MAct, reads MActDevice and asks TrackerAct for positions. mMap, markerGPS and
 * coords_anterior are set in onMapReady; until then a location update refreshes only the panel and
 * the map controls do nothing.
 */
package pa.com.rjtracker.gps.activities;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import pa.com.rjtracker.gps.R;
import pa.com.rjtracker.gps.modelo.ItemGPS;
import pa.com.rjtracker.gps.utils.AppConfig;
import pa.com.rjtracker.gps.utils.PermissionUtils;
import pa.com.rjtracker.gps.utils.dialogs.CommandsDialog;
import pa.com.rjtracker.gps.utils.dialogs.DialogPregunta;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set from the device ID in onMapReady, so a location request made before the map is ready
     * sends the empty string.
     */
    public String gps_id = "";
    /**
     * Created in onMapReady together with mMap; actualizarUbicacion returns after the panel while
     * mMap is still null.
     */
    Marker markerGPS = null;
    FloatingActionButton vPosicion;
    TextView mapNombre, mapSpeed, mapSpeedKmText, mapSyncTime;
    CheckBox chkTrafico,chkMiUbicacion;
    FloatingActionButton btnTransmitirComando;

    //Permisos
    private GoogleMap mMap;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Set by a denied permission result and cleared once the error dialog has been shown, so the
     * dialog appears once per denial.
     */
    private boolean mPermissionDenied = false;

    /**
     * Gives the anonymous listeners a reference to the activity, since inside them `this` is the
     * listener.
     */
    public MapsActivity main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Registered in a static field so other classes can reach the open map; onDestroy clears
        // it again.
        AppConfig.MAct=this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A permit-all thread policy stops StrictMode from flagging disk or network work done on
        // the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Botones
        vPosicion = findViewById(R.id.MapGPSLocalizar);
        mapNombre = findViewById(R.id.MapGPSTitle);
        mapSyncTime = findViewById(R.id.MapGPSSyncTime);
        mapSpeed = findViewById(R.id.MapGPSSpeed);
        mapSpeedKmText = findViewById(R.id.MapGPSkmtext);
        // A short tap first redraws from the device data already cached, then asks the tracker for
        // a fresh position.
        vPosicion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizarUbicacion(AppConfig.MActDevice);
                AppConfig.TrackerAct.solicitarUbicacionGPS(gps_id);
            }
        });
        // A long press asks for confirmation first, and only the accept button sends the request.
        // Returning true consumes the press, so the short-click handler does not also fire.
        vPosicion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final DialogPregunta pre = new DialogPregunta(AppConfig.MAct);
                pre.show();
                pre.setMessage("¿Desea solicitar la ubicación actual del dispositivo GPS?<br /><br />Tenga en cuenta que el uso excesivo de esta función aumenta considerablemente el consumo de datos");
                pre.btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppConfig.TrackerAct.solicitarUbicacionGPS(gps_id);
                        pre.dismiss();
                    }
                });

                return true;
            }
        });

        //Checkboxes
        chkTrafico = findViewById(R.id.MapGPSTrafico);
        // Toggles the traffic layer once onMapReady has assigned mMap.
        chkTrafico.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mMap != null) mMap.setTrafficEnabled(b);
            }
        });
        btnTransmitirComando = findViewById(R.id.btnTransmitirComando);
        main=this;
        btnTransmitirComando.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MComDevice is copied from MActDevice before the dialog opens, so the commands
                // target the device shown on screen.
                CommandsDialog comandos = new CommandsDialog(main);
                AppConfig.MComDevice=AppConfig.MActDevice;
                comandos.showDialog();
            }
        });

        chkMiUbicacion = findViewById(R.id.MapGPSMiUbicacion);
        // Does nothing before onMapReady, and the layer is switched only with the location
        // permission. When unchecked, the camera jumps back to the device at zoom 15. The following
        // actualizarUbicacion still appends a trail segment, which has zero length if the position
        // has not changed.
        chkMiUbicacion.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mMap == null) return;
                if (ContextCompat.checkSelfPermission(main, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(b);
                }
                if (!b){
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(AppConfig.MActDevice.getField("lat")),Double.parseDouble(AppConfig.MActDevice.getField("lng"))), 15);
                    mMap.moveCamera(cameraUpdate);
                }
                actualizarUbicacion(AppConfig.MActDevice);
            }
        });

        //Cargar mapa
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously and onMapReady runs later, so this refreshData call fills
        // only the text panel.
        mapFragment.getMapAsync(this);
        refreshData(AppConfig.MActDevice);
    }

    /**
     * Start point of the next trail segment; replaced by the new position after each polyline is
     * drawn.
     */
    private LatLng coords_anterior = null;

    // Create a Handler that we can use to post Runnables to the main thread
    private Handler handler = new Handler();
    /**
     * The runnable reschedules itself only while this is true, so stopRefresh both clears the flag
     * and removes any pending post, and no tick runs after onPause.
     */
    private boolean started = false;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick updates only the text panel; the marker and trail move only through
            // actualizarUbicacion.
            refreshData(AppConfig.MActDevice);
            //Here we restart the scheduler in 10 seconds
            if (started)
                startRefresh();
        }
    };

    public void stopRefresh() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    public void startRefresh() {
        started = true;
        handler.postDelayed(runnable, 1000 * 10);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Device fields are strings parsed with parseDouble and parseFloat, so a missing or
        // non-numeric lat, lng or rumbo, or a non-numeric velocidad, throws here.
        gps_id = AppConfig.MActDevice.getID();
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        coords_anterior = new LatLng(Double.parseDouble(AppConfig.MActDevice.getField("lat")), Double.parseDouble(AppConfig.MActDevice.getField("lng")));
        MarkerOptions markerOptions = new MarkerOptions().position(coords_anterior);
        // Anchoring at the centre makes the heading rotation spin the icon about the actual
        // position.
        markerOptions.anchor(0.5f, 0.5f);
        markerGPS = mMap.addMarker(markerOptions);
        markerGPS.setRotation(Float.parseFloat(AppConfig.MActDevice.getField("rumbo")));

        // Icon choice: speed 0 gives the stopped icon with no rotation. Speeds up to 5 give
        // parado1 when the first character of entradas is "1" and parado0 otherwise. Anything
        // above 5 gives the heading icon. For example, velocidad "3" with entradas "10" gives
        // parado1.
        if (Double.parseDouble(AppConfig.MActDevice.getField("velocidad")) == 0)
        {
            markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado));
            markerGPS.setRotation(0);
        }else if (Double.parseDouble(AppConfig.MActDevice.getField("velocidad")) <= 5)
        {
            if (AppConfig.MActDevice.getField("entradas").substring(0, 1).equals("1") && Double.parseDouble(AppConfig.MActDevice.getField("velocidad")) == 0) {
                markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado));
                markerGPS.setRotation(0);
            } else if (AppConfig.MActDevice.getField("entradas").substring(0, 1).equals("1")) {
                markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado1));
            } else {
                markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado0));
            }
        }else
        {
            markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo));
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coords_anterior, 15);
        mMap.moveCamera(cameraUpdate);
        // The tracker connection starts only after the marker and camera have been set up.
        AppConfig.TrackerAct.connectToTrackerServer();

        mMap.setOnMyLocationButtonClickListener(this);
        mMap.setOnMyLocationClickListener(this);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        //Check if the map is not null and if the location view exists
        if(mMap != null && findViewById(Integer.parseInt("1")) != null) {
            // Get the location button view
            View mapView = (View)findViewById(Integer.parseInt("1")).getParent();
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mapView.findViewById(Integer.parseInt("2")).getLayoutParams();
            // Move to the bottom and set margins
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 30, 260);
        }

        // Runs last and may start a permission request, whose result comes back through
        // onRequestPermissionsResult.
        enableMyLocation();
    }

    private void enableMyLocation() {
        // Without the permission it asks for it and returns. enableMyLocation is called again
        // after a grant, and it only enables the layer once mMap exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for any other request code are not handled here.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The error dialog is shown from here, where fragment transactions can be committed,
        // rather than from the permission callback.
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        }
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so other classes no longer reach a destroyed activity.
        AppConfig.MAct=null;
        super.onDestroy();
    }

    /**
     * Taps on the my-location dot are deliberately ignored.
     */
    @Override
    public void onMyLocationClick(Location location) {

    }

    public void refreshData(ItemGPS gps) {
        // calcularCampos runs before any getField call below.
        gps.calcularCampos();
        mapNombre.setText(gps.getField("nombre"));
        mapSpeed.setText(gps.getField("velocidad"));
        mapSyncTime.setText(gps.getField("ultimo_sincronizacion"));

        // Estado "0" greys all four labels. Otherwise the name turns black and the speed and its
        // unit use the fixed ARGB colour 0xff125688, while the sync time stays light grey either
        // way.
        if (gps.getEstado().equals("0")) {
            mapNombre.setTextColor(Color.LTGRAY);
            mapSpeed.setTextColor(Color.LTGRAY);
            mapSpeedKmText.setTextColor(Color.LTGRAY);
            mapSyncTime.setTextColor(Color.LTGRAY);
        } else {
            mapNombre.setTextColor(Color.BLACK);
            mapSpeed.setTextColor(0xff125688);
            mapSpeedKmText.setTextColor(0xff125688);
            mapSyncTime.setTextColor(Color.LTGRAY);
        }
    }

    public void actualizarUbicacion(ItemGPS gps) {
        refreshData(gps);
        if (mMap == null) return;
        // The trail is green above 5 and orange at 5 or below. Unlike onMapReady, speed 0 gets the
        // stopped icon here only when entradas starts with "1". For example, velocidad "0" with
        // entradas "0" gives parado0 and keeps the heading rotation.
        int color_ruta = Color.rgb(64, 130, 35);
        markerGPS.setRotation(Float.parseFloat(gps.getField("rumbo")));
        if (Double.parseDouble(gps.getField("velocidad")) <= 5) {
            color_ruta = Color.rgb(219, 137, 10);
            if (gps.getField("entradas").substring(0, 1).equals("1") && Double.parseDouble(gps.getField("velocidad")) == 0) {

                markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado));
                markerGPS.setRotation(0);
            } else if (gps.getField("entradas").substring(0, 1).equals("1")) {
                markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado1));
            } else {
                markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo_parado0));
            }
        } else {
            markerGPS.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.marker_rumbo));
        }

        LatLng coords = new LatLng(Double.parseDouble(gps.getField("lat")), Double.parseDouble(gps.getField("lng")));
        // Centres on the new point at the current zoom, so an update does not reset a zoom the
        // user has chosen.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coords, mMap.getCameraPosition().zoom);

        // Draws one segment from the previous point to the new one, 15 px wide with round caps and
        // joints so consecutive segments meet smoothly. Segments accumulate on the map and are
        // never removed here.
        mMap.addPolyline(new
                PolylineOptions()
                .add(coords_anterior, coords)
                .width(15)
                .startCap(new RoundCap())
                .endCap(new RoundCap())
                .jointType(JointType.ROUND)
                .color(color_ruta));
        coords_anterior = coords;
        // When the location layer is on, the user's position is known and the checkbox is ticked,
        // the camera frames both points with 400 px padding. The animateCamera call after this
        // block then reuses the same bounds update.
        if (mMap.isMyLocationEnabled()) {
            if (mMap.getMyLocation() != null && chkMiUbicacion.isChecked()) {
                LatLng coordsMe = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(coords);
                builder.include(coordsMe);
                LatLngBounds bounds = builder.build();
                int padding = 400; // offset from edges of the map in pixels
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.animateCamera(cameraUpdate);
            }
        }
        mMap.animateCamera(cameraUpdate);
        // Passing false leaves the marker visible when the slide ends.
        animateMarker(markerGPS, coords, false);
    }


    /**
     * Slides the marker linearly over 1000 ms on the main thread. The start point is the marker
     * position converted to a screen point and back through the current projection. Each frame
     * uses t = elapsed/1000, capped at 1 so the last frame lands on the target, so at 500 ms the
     * marker sits midway between the start and target coordinates.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                // Blends longitude and latitude separately, with weight t on the target and 1 − t
                // on the start.
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Frames repeat until t reaches 1, and only then is visibility applied.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Instead of the default camera move, this redraws from the cached device data, which also
        // appends a trail segment.
        actualizarUbicacion(AppConfig.MActDevice);
        // Return true to consume the event so the default camera move does not occur
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ties the refresh loop to the foreground; onPause stops it.
        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefresh();
    }

}
