/*
 * Lets the app's map code run without Play services by putting proxy fakes behind the maps SDK.
 * The constructor installs process-wide camera-update and bitmap-descriptor factories through the
 * SDK's static zza methods, then wraps a fake map delegate in a GoogleMap. Calls the app makes on
 * that map are dispatched by method name to map(), and calls on markers to marker(); both update
 * the shared camera, markers, positions and callbacks. Tests then read pins(), camera,
 * myLocationEnabled and infoWindow(). The factories installed last are the ones in effect, and the
 * camera factory answers unknown updates with this instance's camera.
 */
package com.priverix.mobileaccountmanagement;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's map. Google Play services can't run here, so MapFragment never calls back; this is a
 * GoogleMap over a fake of the Play services delegate, as the device's map would be: it keeps the
 * camera (telling the camera listener after each move, as the map does once a move ends), the
 * markers the app adds and the info-window adapter, and opens a marker's info window as a tap does.
 */
final class HostMap {
    /**
     * The GoogleMap to hand to the app in place of the one MapFragment would deliver.
     */
    final GoogleMap map;
    /** The markers on the map, each as the delegate the app's Marker wraps. */
    final List<Object> markers = new ArrayList<>();
    /**
     * Keyed by the marker fake's identity; remove takes a marker out of markers only, so its entry
     * stays here.
     */
    private final Map<Object, LatLng> positions = new HashMap<>();
    /**
     * Starts at target 0,0 with zoom 2, tilt 0 and bearing 0.
     */
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    boolean myLocationEnabled;
    private zzl cameraListener;
    private zzh infoWindowAdapter;

    HostMap() {
        // newLatLngZoom gives a camera at that target and zoom, newLatLngBounds the fit() camera,
        // and any other update the current camera, leaving it unchanged; the result is wrapped
        // because moveCamera unwraps it in map().
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(
                name.equals("newLatLngZoom") ? new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0)
                        : name.equals("newLatLngBounds") ? fit((LatLngBounds) args[0]) : camera)));
        // Each descriptor wraps only the factory method's name; no image is made.
        BitmapDescriptorFactory.zza(fake(zze.class, (name, args) -> ObjectWrapper.wrap(name)));
        map = new GoogleMap(fake(IGoogleMapDelegate.class, this::map));
    }

    /** The positions of the markers on the map. */
    List<LatLng> pins() {
        List<LatLng> pins = new ArrayList<>();
        for (Object marker : markers) {
            pins.add(positions.get(marker));
        }
        return pins;
    }

    /** The info window the map shows for a tap on the marker at this position. */
    View infoWindow(LatLng position) throws Exception {
        for (Object marker : markers) {
            if (positions.get(marker).equals(position)) {
                // Asks the adapter's zzh first and falls back to zzi when that gives null;
                // setInfoWindowAdapter must have been called, and the first marker at an equal
                // position wins.
                View window = ObjectWrapper.unwrap(infoWindowAdapter.zzh((zzt) marker));
                return window != null ? window : ObjectWrapper.unwrap(infoWindowAdapter.zzi((zzt) marker));
            }
        }
        throw new AssertionError("no marker at " + position);
    }

    private Object map(String name, Object[] args) {
        switch (name) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
                // The camera changes at once, but the listener is told only when the main looper
                // runs the posted task, for example in settle.
                camera = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                // Captured so the listener gets this move's camera even if another move happens
                // before the post runs.
                final CameraPosition moved = camera;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (cameraListener != null) cameraListener.onCameraChange(moved);
                    } catch (Exception e) {
                        // Checked exceptions from the listener are rethrown unchecked, since a
                        // Runnable cannot throw them.
                        throw new IllegalStateException(e);
                    }
                });
                return null;
            case "setOnCameraChangeListener":
                cameraListener = (zzl) args[0];
                return null;
            case "setInfoWindowAdapter":
                infoWindowAdapter = (zzh) args[0];
                return null;
            case "setMyLocationEnabled":
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "getUiSettings":
                // A fresh fake on each call that ignores every setting and returns defaults.
                return fake(IUiSettingsDelegate.class, (n, a) -> null);
            case "getProjection":
                return fake(IProjectionDelegate.class, (n, a) -> {
                    // The corners are southwest, (south, east), (north, west) and northeast, in
                    // that order, all from visible().
                    LatLngBounds b = visible();
                    return n.equals("getVisibleRegion") ? new VisibleRegion(b.southwest, new LatLng(b.southwest.latitude, b.northeast.longitude),
                            new LatLng(b.northeast.latitude, b.southwest.longitude), b.northeast, b) : null;
                });
            case "addMarker":
                // The one-element array lets the answer lambda refer to the proxy that is created
                // only after the lambda.
                Object[] self = new Object[1];
                self[0] = fake(zzt.class, (n, a) -> marker(self[0], n, a));
                markers.add(self[0]);
                // The position is read from the MarkerOptions once, when the marker is added.
                positions.put(self[0], ((com.google.android.gms.maps.model.MarkerOptions) args[0]).getPosition());
                return self[0];
            default:
                return null;
        }
    }

    private Object marker(Object marker, String name, Object[] args) {
        switch (name) {
            case "remove":
                markers.remove(marker);
                return null;
            case "getId":
                // Built from the identity hash, so it stays stable for a marker's life.
                return "m" + System.identityHashCode(marker);
            case "setPosition":
                positions.put(marker, (LatLng) args[0]);
                return null;
            case "getPosition":
                return positions.get(marker);
            case "zzj":
                // With no arguments this returns the marker's identity hash; with one argument it
                // returns whether that argument is this same marker.
                return args == null ? System.identityHashCode(marker) : (Object) (args[0] == marker);
            default:
                return null;
        }
    }

    /** The camera that shows the bounds whole on a phone's screen. */
    private static CameraPosition fit(LatLngBounds bounds) {
        // span is the larger of the latitude and longitude extents, and zoom is log2(360 / span) +
        // 1, capped at 21. A span of 0.5 gives log2(720) + 1, about 10.49; a span of 0 gives 21.
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        float zoom = span == 0 ? 21 : (float) Math.min(21, Math.log(360 / span) / Math.log(2) + 1);
        return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
    }

    private LatLngBounds visible() {
        // half is 180 / 2^zoom degrees; at the start zoom of 2 that is 45, so the view reaches 45
        // degrees each way from the target, with latitude clamped to ±85.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng c = camera.target;
        return new LatLngBounds(new LatLng(Math.max(-85, c.latitude - half), c.longitude - half),
                new LatLng(Math.min(85, c.latitude + half), c.longitude + half));
    }

    /**
     * Lets the answer lambdas throw the checked exceptions the delegate interfaces declare.
     */
    private interface Answer {
        Object answer(String name, Object[] args) throws Exception;
    }

    /** A delegate of the given interface that answers through {@code answer} (null, 0 or false by default). */
    private static <T> T fake(Class<T> type, Answer answer) {
        // Object methods answer by identity, so fakes work as HashMap keys and with List.remove;
        // asBinder gives null.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return method.getParameterCount() == 0 ? System.identityHashCode(proxy) : null;
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName() + "@" + System.identityHashCode(proxy);
                case "asBinder":
                    return null;
                default:
            }
            Object result = answer.answer(method.getName(), args);
            // A null answer is replaced by a primitive zero, so methods with a primitive return
            // type do not fail on unboxing null.
            return result != null ? result : defaultOf(method);
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object defaultOf(Method method) {
        Class<?> t = method.getReturnType();
        // zeros and types line up by index; any other return type, void included, gets null.
        Object[] zeros = {false, 0f, 0, 0d, 0L};
        List<Class<?>> types = List.of(boolean.class, float.class, int.class, double.class, long.class);
        return types.contains(t) ? zeros[types.indexOf(t)] : null;
    }
}
