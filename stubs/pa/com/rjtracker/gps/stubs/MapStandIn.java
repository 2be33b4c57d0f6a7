/*
 * Stand-in for the Google map renderer, which never starts on this host (getMapAsync does not call
 * back). A GoogleMap built on a plain delegate that keeps what the app sets: markers (position,
 * rotation, icon resource, visibility), trail polylines, camera target and zoom, traffic and
 * my-location flags, with a plain projection (screen point = coordinates times 1e6). Like the
 * renderer, it refuses the my-location layer without the location permission.
 */
package pa.com.rjtracker.gps.stubs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzap;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Each map interface the app reaches is a reflection proxy made by delegado, whose handlers send
 * calls by method name into the public fields, so a test reads marcadores, trazos, camara and the
 * flags directly. The constructor also hands proxy delegates to CameraUpdateFactory and
 * BitmapDescriptorFactory, so it has to run before the app builds camera updates or icons. Each
 * icon descriptor carries its raw first argument, so a resource descriptor holds the resource id
 * that marcador reads back.
 */
public class MapStandIn {
    public static class Marcador {
        public LatLng posicion;
        public float rotacion;
        public int icono;
        public boolean visible = true;
    }

    public final List<Marcador> marcadores = new ArrayList<>();
    public final List<List<LatLng>> trazos = new ArrayList<>();
    public boolean trafico, miUbicacion;
    public CameraPosition camara = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public final GoogleMap mapa;

    public MapStandIn() {
        CameraUpdateFactory.zza(delegado(ICameraUpdateFactoryDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "newLatLngZoom": return ObjectWrapper.wrap(new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0));
                // Unlike the real map, which picks a zoom that fits the bounds, a bounds update
                // here only moves the target to their centre and keeps the current zoom.
                case "newLatLngBounds": return ObjectWrapper.wrap(((LatLngBounds) a[0]).getCenter());
                default: return ObjectWrapper.wrap(a == null ? camara.target : a[0]);
            }
        }));
        BitmapDescriptorFactory.zza(delegado(zzi.class, (p, m, a) -> ObjectWrapper.wrap(a == null ? 0 : a[0])));
        mapa = new GoogleMap(delegado(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addMarker": return marcador((MarkerOptions) a[0]);
                case "addPolyline":
                    trazos.add(new ArrayList<>(((PolylineOptions) a[0]).getPoints()));
                    // The polyline handle ignores every call, so later point changes or removals
                    // are not recorded in trazos.
                    return delegado(zzap.class, (p2, m2, a2) -> null);
                case "setTrafficEnabled": trafico = (Boolean) a[0]; return null;
                case "isTrafficEnabled": return trafico;
                case "setMyLocationEnabled":
                    if ((Boolean) a[0] && RuntimeEnvironment.getApplication().checkSelfPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("the my-location layer needs the location permission");
                    }
                    miUbicacion = (Boolean) a[0];
                    return null;
                case "isMyLocationEnabled": return miUbicacion;
                case "getCameraPosition": return camara;
                // Both calls take effect at once; there is no animation and no completion
                // callback.
                case "moveCamera": case "animateCamera": mover(ObjectWrapper.unwrap((IObjectWrapper) a[0])); return null;
                case "getUiSettings": return delegado(IUiSettingsDelegate.class, (p2, m2, a2) -> null);
                case "getProjection": return delegado(IProjectionDelegate.class, (p2, m2, a2) -> {
                    if (m2.getName().equals("fromScreenLocation")) {
                        Point punto = (Point) ObjectWrapper.unwrap((IObjectWrapper) a2[0]);
                        return new LatLng(punto.y / 1e6, punto.x / 1e6);
                    }
                    LatLng coords = (LatLng) a2[0];
                    return ObjectWrapper.wrap(new Point((int) Math.round(coords.longitude * 1e6), (int) Math.round(coords.latitude * 1e6)));
                });
                default: return null;
            }
        }));
    }

    private void mover(Object destino) {
        camara = destino instanceof CameraPosition ? (CameraPosition) destino : new CameraPosition((LatLng) destino, camara.zoom, 0, 0);
    }

    private zzah marcador(MarkerOptions opciones) {
        Marcador marcador = new Marcador();
        marcador.posicion = opciones.getPosition();
        marcador.rotacion = opciones.getRotation();
        marcadores.add(marcador);
        return delegado(zzah.class, (p, m, a) -> {
            switch (m.getName()) {
                case "zzj": return marcador.posicion;
                case "zzw": marcador.posicion = (LatLng) a[0]; return null;
                case "zze": return marcador.rotacion;
                case "zzx": marcador.rotacion = (Float) a[0]; return null;
                case "zzt": marcador.icono = (Integer) ObjectWrapper.unwrap((IObjectWrapper) a[0]); return null;
                case "zzB": marcador.visible = (Boolean) a[0]; return null;
                case "zzI": return marcador.visible;
                // Marker calls not matched above are ignored, so a removed marker stays in
                // marcadores.
                default: return null;
            }
        });
    }

    /** A proxy of a map interface; Object's methods answer by identity, primitives default to 0/false. */
    private static <T> T delegado(Class<T> tipo, InvocationHandler manejador) {
        return tipo.cast(Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[]{tipo}, (p, m, a) -> {
            switch (m.getName()) {
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return tipo.getSimpleName();
            }
            Object valor = manejador.invoke(p, m, a);
            if (valor != null || !m.getReturnType().isPrimitive() || m.getReturnType() == void.class) return valor;
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == float.class ? (Object) 0f : (Object) 0;
        }));
    }
}
