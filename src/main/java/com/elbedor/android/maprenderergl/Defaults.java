/*
 * Holds the fixed defaults used by the renderer setup. The library and file names, colours and
 * trim level feed the MapRendererGL constructor and its memory handling.
 */
package com.elbedor.android.maprenderergl;

import android.graphics.Color;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Language;

public class Defaults {
	
    public static final int DEFAULT_ZOOMLEVEL_LOCATIONFOUND = 18;

    public static final int DEFAULT_MULTISAMPLE_COUNT = 0;

    public static final float DEFAULT_LOCATION_LOCK_BREAK_THRESHOLD = 40.f;
    
    /**
     * System.loadLibrary turns this name into libMapRendererGL.so.
     */
    public static final String DEFAULT_LIBRARY_MAPRENDERERGL = "MapRendererGL";
    /**
     * Fill and outline share the same value with alpha 0x26, which is 38 of 255.
     */
    public final static int COLOR_LOCATION_CIRCLE_FILL = Color.argb(0x26, 26, 102, 227);
    public final static int COLOR_LOCATION_CIRCLE_OUTLINE = Color.argb(0x26, 26, 102, 227);
    public final static int COLOR_NO_MAP = Color.argb(0xff, 0x55, 0x55, 0x55);
    /**
     * getDir creates this private directory. Styles are then looked up in its "styles" subfolder.
     */
    public static final String DEFAULT_DIR_ASSETS = "rendererassets";
    public static final String DEFAULT_DIR_STYLES = "styles";
    public static final String DEFAULT_FN_MINIDUMP_UPLOAD = "libminidump_upload.so";
    public static final Language DEFAULT_LANGUAGE = Language.EN;
    
    public static final int DEFAULT_ZOOM_LEVEL = 15;
    
    public static final double DEFAULT_ACCURACY = -1.0;
    
    public static final CamProperties DEFAULT_CAM_PROPERTIES = new CamProperties( 48.2084324, 16.3732847, 14.0f, 0f, 1.5707964f ) ;

    public static final boolean DEFAULT_CAM_ROTATION_ON = false ;
    public static final boolean DEFAULT_CAM_PINCH_ON = true ;
    public static final boolean DEFAULT_CAM_TILT_ON = false ;

    /**
     * Used by freeMemory for any trim level it does not recognise; it reaches the native side as
     * 1.
     */
    public static final MapRendererGL.TrimMemoryVerbosity DEFAULT_TRIM_MEMORY_VERBOSITY = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_LOW;

    public static final String DEFAULT_FN_GLMAPVIEW_PREFERENCES = "GLMapView";

}
