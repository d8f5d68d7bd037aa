// Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity), written from this app's calls:
// the native engine can't run here, so onCreate only lays out the surface and logs what it would
// start, and key and mouse input is logged with the tag SDL.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static boolean mBrokenLibraries;
    protected static RelativeLayout mLayout;
    protected static SDLSurface mSurface;

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        Log.i(TAG, "libraries " + Arrays.toString(getLibraries()));
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        Log.i(TAG, "start engine " + Arrays.toString(getArguments()));
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i(TAG, "mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }
}
