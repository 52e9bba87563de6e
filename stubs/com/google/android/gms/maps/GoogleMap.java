// Stand-in for Google Maps' GoogleMap (not served on Maven Central). There are no map tiles: the
// map keeps its markers, lines, camera and listeners, draws the lines and markers in Web Mercator
// on a plain background, and answers taps on markers, long presses and drags from its view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public interface OnMarkerClickListener {
        /** @return true when the click is handled, false for the default (info window, camera) */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    };
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    /** The view showing this map, set by SupportMapFragment while it has one. */
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers.keySet(), redraw);
        markers.put(marker, options);
        redraw.run();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw.run();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw.run();
    }

    public void moveCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Enabling needs no location permission here, where the real map throws SecurityException
        // without one; this stub just leaves the dot out of draw when the last fix cannot be read.
        myLocationEnabled = enabled;
        redraw.run();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Calls back at once with the map as its view shows it now. */
    public void snapshot(SnapshotReadyCallback callback) {
        int w = view == null ? 1 : Math.max(1, view.getWidth());
        int h = view == null ? 1 : Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        redraw.run();
    }

    // Web Mercator: the world is the unit square, x eastwards from 180° W, y southwards.
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** The world's width in pixels at zoom 0. */
    double tileSize() {
        return 256 * (view == null ? 1 : view.getResources().getDisplayMetrics().density);
    }

    private double scale() {
        return tileSize() * Math.pow(2, zoom);
    }

    private PointF toScreen(LatLng p) {
        return new PointF(
                (float) ((worldX(p.longitude) - worldX(target.longitude)) * scale() + view.getWidth() / 2f),
                (float) ((worldY(p.latitude) - worldY(target.latitude)) * scale() + view.getHeight() / 2f));
    }

    private LatLng fromScreen(float x, float y) {
        return fromWorld(worldX(target.longitude) + (x - view.getWidth() / 2f) / scale(),
                worldY(target.latitude) + (y - view.getHeight() / 2f) / scale());
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 232, 224));
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(4 * density);
        for (PolylineOptions polyline : polylines) {
            Path path = new Path();
            for (LatLng p : polyline.getPoints()) {
                PointF s = toScreen(p);
                if (path.isEmpty()) {
                    path.moveTo(s.x, s.y);
                } else {
                    path.lineTo(s.x, s.y);
                }
            }
            line.setColor(polyline.getColor());
            canvas.drawPath(path, line);
        }
        if (myLocationEnabled) {
            // The dot is the last known fix at draw time, GPS before network, with no accuracy
            // circle and no redraw when the device moves, unlike the real location layer.
            Location here = lastKnownLocation(context);
            if (here != null) {
                PointF s = toScreen(new LatLng(here.getLatitude(), here.getLongitude()));
                Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                dot.setColor(Color.rgb(66, 133, 244));
                canvas.drawCircle(s.x, s.y, 7 * density, dot);
            }
        }
        for (Map.Entry<Marker, MarkerOptions> e : markers.entrySet()) {
            icon(e.getValue(), context).draw(canvas);
        }
        // Every marker flagged as shown gets a window, because a direct showInfoWindow call does
        // not hide the others; the real map keeps at most one info window open.
        for (Map.Entry<Marker, MarkerOptions> e : markers.entrySet()) {
            if (e.getKey().isInfoWindowShown()) {
                drawInfoWindow(canvas, e.getKey(), icon(e.getValue(), context).getBounds());
            }
        }
    }

    /** The marker's image, with its bounds placed on the screen. */
    private Drawable icon(MarkerOptions options, Context context) {
        Drawable d = options.getIcon().getDrawable(context);
        PointF s = toScreen(options.getPosition());
        int left = Math.round(s.x - options.getAnchorU() * d.getBounds().width());
        int top = Math.round(s.y - options.getAnchorV() * d.getBounds().height());
        d.setBounds(left, top, left + d.getBounds().width(), top + d.getBounds().height());
        return d;
    }

    private void drawInfoWindow(Canvas canvas, Marker marker, android.graphics.Rect iconBounds) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // Contents go on a bare white rectangle above the icon, not inside the frame and
                // pointer that the real map wraps around them.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        canvas.save();
        if (window != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.translate(iconBounds.centerX() - window.getMeasuredWidth() / 2f,
                    iconBounds.top - window.getMeasuredHeight());
            Paint back = new Paint();
            back.setColor(Color.WHITE);
            canvas.drawRect(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight(), back);
            window.draw(canvas);
        } else if (marker.getTitle() != null) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(14 * view.getResources().getDisplayMetrics().density);
            // Title and snippet share one line, where the real default window puts the snippet on
            // a second line.
            String label = marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + " " + marker.getSnippet();
            float width = text.measureText(label);
            canvas.translate(iconBounds.centerX() - width / 2, iconBounds.top);
            Paint back = new Paint();
            back.setColor(Color.WHITE);
            canvas.drawRect(-4, text.ascent() - 4, width + 4, text.descent() - text.ascent(), back);
            text.setColor(Color.BLACK);
            canvas.drawText(label, 0, -text.descent(), text);
        }
        canvas.restore();
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** A tap: the top marker under it gets the click, or its info window and the camera. */
    void onTap(float x, float y) {
        List<Marker> order = new ArrayList<>(markers.keySet());
        for (int i = order.size() - 1; i >= 0; i--) {
            Marker marker = order.get(i);
            if (icon(markers.get(marker), view.getContext()).getBounds().contains((int) x, (int) y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    hideInfoWindows();
                    marker.showInfoWindow();
                    setCamera(marker.getPosition(), zoom);
                }
                return;
            }
        }
        hideInfoWindows();
    }

    private void hideInfoWindows() {
        for (Marker m : new ArrayList<>(markers.keySet())) {
            if (m.isInfoWindowShown()) {
                m.hideInfoWindow();
            }
        }
    }

    void onLongPress(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    /** A drag moves the map with the finger. */
    void onDrag(float dx, float dy) {
        setCamera(fromScreen(view.getWidth() / 2f + dx, view.getHeight() / 2f + dy), zoom);
    }
}
