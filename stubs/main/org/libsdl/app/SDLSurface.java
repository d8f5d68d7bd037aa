// Stand-in for SDL's Java surface (org.libsdl.app.SDLSurface): the engine and its renderer can't
// run here, so this is a plain SurfaceView with the one flag that GameActivity sets.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    /** Report the surface size as the device size; read by the engine, kept here only. */
    public static boolean sReportSurfaceAsDevice;

    public SDLSurface(Context context) {
        super(context);
    }
}
