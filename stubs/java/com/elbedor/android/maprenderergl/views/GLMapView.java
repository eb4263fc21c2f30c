/*
 * Stand-in for the native renderer's map view (com.elbedor.android.maprenderergl.views.GLMapView),
 * whose renderer library is absent. It draws no map: a plain view that keeps the camera (Web
 * Mercator, 256-pixel tiles), the overlay pins, the user's location and heading, draws them as
 * simple shapes, and turns touches into the listener calls the map screen expects: a tap on a pin
 * (TouchableItemTouchListener), a long press (NewUserPinListener), a drag (moves the camera,
 * breaks a location lock) and a pinch (zoom, ZoomListener). The map under the camera is the
 * registered map whose extent holds its centre (MapRendererGL.getMapIDForLatLng).
 */
package com.elbedor.android.maprenderergl.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.elbedor.android.lib.common.JNICallback;
import com.elbedor.android.maprenderergl.Defaults;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.exceptions.NotInitializedException;
import com.elbedor.android.maprenderergl.interfaces.LocationLockBrokenListener;
import com.elbedor.android.maprenderergl.interfaces.NewUserPinListener;
import com.elbedor.android.maprenderergl.interfaces.TouchNotifiable;
import com.elbedor.android.maprenderergl.interfaces.TouchableItemTouchListener;
import com.elbedor.android.maprenderergl.interfaces.ZoomListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GLMapView extends View {

    private static final double TILE_SIZE = 256;
    private static final float PIN_RADIUS_DP = 12;
    private static final float MAX_ZOOM = 20;

    private CamProperties cam;
    private final List<Overlay> overlays = new ArrayList<>();
    private boolean hasUserLocation;
    private double userLat, userLon;
    private float userAccuracy;
    private Float userHeading;
    private int lockMode;
    private float dragSinceLock;

    private ZoomListener zoomListener;
    private LocationLockBrokenListener locationLockBrokenListener;
    private NewUserPinListener newUserPinListener;
    private TouchableItemTouchListener touchableItemTouchListener;
    private TouchNotifiable touchNotifiable;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    public GLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences prefs = context.getSharedPreferences(Defaults.DEFAULT_FN_GLMAPVIEW_PREFERENCES, Context.MODE_PRIVATE);
        CamProperties d = Defaults.DEFAULT_CAM_PROPERTIES;
        cam = new CamProperties(Double.longBitsToDouble(prefs.getLong("lat", Double.doubleToLongBits(d.getLat()))),
                Double.longBitsToDouble(prefs.getLong("lon", Double.doubleToLongBits(d.getLon()))), prefs.getFloat("zoom", d.getZoom()),
                d.getAzimuth(), d.getElevation());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Overlay hit = overlayAt(e.getX(), e.getY());
                if (hit != null && touchableItemTouchListener != null) {
                    touchableItemTouchListener.onTouchableItemTouched(TouchableItem.forPinLabel(hit.getLabel()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (newUserPinListener != null) {
                    newUserPinListener.onNewUserPinCreated(pointAt(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                GeoPoint centre = pointAt(getWidth() / 2f + dx, getHeight() / 2f + dy);
                setCam(new CamProperties(centre.getLat(), centre.getLon(), cam.getZoom(), cam.getAzimuth(), cam.getElevation()));
                dragSinceLock += Math.abs(dx) + Math.abs(dy);
                if (lockMode != 0 && dragSinceLock > Defaults.DEFAULT_LOCATION_LOCK_BREAK_THRESHOLD) {
                    disableLocationLock();
                    if (locationLockBrokenListener != null) {
                        locationLockBrokenListener.onLocationLockBroken();
                    }
                }
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = (float) (cam.getZoom() + Math.log(detector.getScaleFactor()) / Math.log(2));
                setCam(new CamProperties(cam.getLat(), cam.getLon(), zoom, cam.getAzimuth(), cam.getElevation()));
                return true;
            }
        });
    }

    // ------------------------------------------------------------ camera

    public CamProperties getCam() {
        return cam;
    }

    public void setCam(CamProperties newCam) {
        int oldZoom = (int) cam.getZoom();
        cam = new CamProperties(newCam.getLat(), newCam.getLon(), Math.max(0, Math.min(MAX_ZOOM, newCam.getZoom())),
                newCam.getAzimuth(), newCam.getElevation());
        if ((int) cam.getZoom() != oldZoom && zoomListener != null) {
            zoomListener.onChangedZoomlevel((int) cam.getZoom(), getAccuracy());
        }
        invalidate();
    }

    /**
     * Moves the camera and, once it is there, calls onDone (from the view's message queue).
     */
    public void animateCam(double lat, double lng, float zoom, final JNICallback onDone) {
        setCam(new CamProperties(lat, lng, zoom, cam.getAzimuth(), cam.getElevation()));
        if (onDone != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                }
            });
        }
    }

    public void animateCam(CamProperties target, JNICallback onDone) {
        animateCam(target.getLat(), target.getLon(), target.getZoom(), onDone);
    }

    /**
     * The registered map under the camera's centre; 0 where there is none or no renderer.
     */
    public int getCenterMapID() {
        MapRendererGL renderer = MapRendererGL.getInstance();
        return renderer != null ? renderer.getMapIDForLatLng(cam.getLat(), cam.getLon()) : 0;
    }

    /**
     * Metres per pixel at the camera.
     */
    public double getAccuracy() {
        return metersPerPixel(cam.getZoom(), cam.getLat());
    }

    private static double metersPerPixel(double zoom, double lat) {
        return 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
    }

    public double getAccuracyBlocking(int zoom) throws NotInitializedException {
        requireRenderer();
        return metersPerPixel(zoom, cam.getLat());
    }

    /**
     * The camera that shows the rectangle whole, with a margin.
     */
    public CamProperties getCamPropertiesForRectangleBlocking(double minLat, double maxLat, double minLng, double maxLng)
            throws NotInitializedException {
        requireRenderer();
        if (getWidth() == 0 || getHeight() == 0) {
            throw new NotInitializedException("map view not laid out");
        }
        double dx = Math.max(worldX(maxLng, 0) - worldX(minLng, 0), 1e-9);
        double dy = Math.max(worldY(minLat, 0) - worldY(maxLat, 0), 1e-9);
        double zoom = Math.min(Math.log(getWidth() / dx) / Math.log(2), Math.log(getHeight() / dy) / Math.log(2)) - 0.5;
        return new CamProperties((minLat + maxLat) / 2, (minLng + maxLng) / 2, (float) Math.min(zoom, 18), cam.getAzimuth(), cam.getElevation());
    }

    private static void requireRenderer() throws NotInitializedException {
        if (MapRendererGL.getInstance() == null) {
            throw new NotInitializedException("renderer not initialized");
        }
    }

    // ------------------------------------------------------------ projection

    private static double worldX(double lon, double zoom) {
        return (lon + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldY(double lat, double zoom) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
    }

    private float screenX(double lon) {
        return (float) (getWidth() / 2.0 + worldX(lon, cam.getZoom()) - worldX(cam.getLon(), cam.getZoom()));
    }

    private float screenY(double lat) {
        return (float) (getHeight() / 2.0 + worldY(lat, cam.getZoom()) - worldY(cam.getLat(), cam.getZoom()));
    }

    private GeoPoint pointAt(float x, float y) {
        double scale = TILE_SIZE * Math.pow(2, cam.getZoom());
        double wx = worldX(cam.getLon(), cam.getZoom()) + x - getWidth() / 2.0;
        double wy = worldY(cam.getLat(), cam.getZoom()) + y - getHeight() / 2.0;
        double lon = wx / scale * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
        return new GeoPoint(lat, lon);
    }

    // ------------------------------------------------------------ pins and location

    public void updateOverlays(Collection<Overlay> newOverlays) {
        overlays.clear();
        overlays.addAll(newOverlays);
        invalidate();
    }

    /**
     * The topmost clickable pin within reach of the point.
     */
    private Overlay overlayAt(float x, float y) {
        float reach = PIN_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay o = overlays.get(i);
            if (o.isClickable() && Math.hypot(screenX(o.getLng()) - x, screenY(o.getLat()) - y) <= reach) {
                return o;
            }
        }
        return null;
    }

    /**
     * lockMode 0 leaves the camera, 1 follows the location (2 also the heading); the camera zooms
     * in to the location-found level at most once per lock. onFollowed runs once it is there.
     */
    public void setUserLocation(double lat, double lon, float accuracy, int lockMode, Runnable onFollowed) {
        hasUserLocation = true;
        userLat = lat;
        userLon = lon;
        userAccuracy = accuracy;
        if (lockMode != 0) {
            float zoom = this.lockMode == 0 ? Math.max(cam.getZoom(), Defaults.DEFAULT_ZOOMLEVEL_LOCATIONFOUND) : cam.getZoom();
            this.lockMode = lockMode;
            dragSinceLock = 0;
            setCam(new CamProperties(lat, lon, zoom, cam.getAzimuth(), cam.getElevation()));
            if (onFollowed != null) {
                onFollowed.run();
            }
        }
        invalidate();
    }

    public void disableLocationLock() {
        lockMode = 0;
    }

    public void setUserHeading(float radians) {
        userHeading = radians;
        invalidate();
    }

    public void clearUserLocation() {
        hasUserLocation = false;
        invalidate();
    }

    public void clearUserHeading() {
        userHeading = null;
        invalidate();
    }

    // ------------------------------------------------------------ lifecycle and listeners

    public void onPause(Activity activity) {
        getContext().getSharedPreferences(Defaults.DEFAULT_FN_GLMAPVIEW_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong("lat", Double.doubleToLongBits(cam.getLat())).putLong("lon", Double.doubleToLongBits(cam.getLon()))
                .putFloat("zoom", cam.getZoom()).apply();
    }

    public void onResume(Activity activity) {
        invalidate();
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public void setLocationLockBrokenListener(LocationLockBrokenListener listener) {
        this.locationLockBrokenListener = listener;
    }

    public void setNewUserPinListener(NewUserPinListener listener) {
        this.newUserPinListener = listener;
    }

    public void setTouchableItemTouchListener(TouchableItemTouchListener listener) {
        this.touchableItemTouchListener = listener;
    }

    public void setTouchNotifiable(TouchNotifiable touchNotifiable) {
        this.touchNotifiable = touchNotifiable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchNotifiable != null) {
            touchNotifiable.notifyOnTouch();
        }
        scaleGestures.onTouchEvent(event);
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    // ------------------------------------------------------------ drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getCenterMapID() != 0 ? Color.rgb(0xf2, 0xef, 0xe9) : Defaults.COLOR_NO_MAP);
        float density = getResources().getDisplayMetrics().density;
        for (Overlay o : overlays) {
            paint.setColor(colorOf(o.getType()));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(screenX(o.getLng()), screenY(o.getLat()), (o.isClickable() ? 8 : 11) * density, paint);
        }
        if (hasUserLocation) {
            float x = screenX(userLon), y = screenY(userLat);
            paint.setColor(Defaults.COLOR_LOCATION_CIRCLE_FILL);
            canvas.drawCircle(x, y, (float) Math.max(userAccuracy / getAccuracy(), 6 * density), paint);
            paint.setColor(Color.rgb(26, 102, 227));
            canvas.drawCircle(x, y, 5 * density, paint);
            if (userHeading != null) {
                paint.setStrokeWidth(2 * density);
                canvas.drawLine(x, y, x + (float) Math.sin(userHeading) * 20 * density, y - (float) Math.cos(userHeading) * 20 * density, paint);
            }
        }
    }

    private static int colorOf(Overlay.Type type) {
        switch (type) {
            case USERPIN:
                return Color.rgb(0xef, 0x4f, 0x3d);
            case POIPIN:
                return Color.rgb(0x1a, 0x66, 0xe3);
            default:
                return Color.HSVToColor(new float[]{type.ordinal() * 27 % 360, 0.8f, 0.8f});
        }
    }
}
