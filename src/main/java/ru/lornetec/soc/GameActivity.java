/*
 * Runs the native engine inside an SDL activity and configures it from launch intent extras.
 * onCreate picks software or hardware window rendering and exports log paths, the crash file,
 * buffer size and audio drivers as environment variables before handing off to SDL. It then adds
 * touch controls and a credits overlay above the surface. note() appends timestamped lifecycle
 * lines to activity.txt, but only once onCreate has set that file from the crash path. The
 * controls stay hidden until a polled native call reports a visible cursor, BACK becomes ESCAPE,
 * and onDestroy ends the process.
 */
package ru.lornetec.soc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

// SDL activity for the game: sizes the render buffer from the launch intent
// and shows on-screen touch controls.
public class GameActivity extends SDLActivity {
    /**
     * Native libraries for SDL to load, with c++_shared and SDL2 listed ahead of main.
     */
    @Override protected String[] getLibraries() {
        return new String[]{"c++_shared", "SDL2", "main"};
    }

    /**
     * Null until onCreate gets past the broken-libraries check, which is why the focus and key
     * handlers test it for null.
     */
    private TouchControls controls;

    // Engine command-line arguments, passed as a whitespace-separated "args" extra.
    @Override protected String[] getArguments() {
        Intent intent = getIntent();
        java.util.List<String> args = new java.util.ArrayList<>();
        String extra = intent.getStringExtra("args");
        // Example: " -a  b " trims to "-a  b" and splits into ["-a","b"]. An empty extra splits
        // into [""], which the isEmpty check drops, so no arguments are passed.
        if (extra != null) for (String a : extra.trim().split("\\s+"))
            if (!a.isEmpty()) args.add(a);
        return args.toArray(new String[0]);
    }

    // Fix the draw buffer at the size requested by the launcher, if any.
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        SDLSurface surface = super.createSDLSurface(context);
        int w = getIntent().getIntExtra("width", 0);
        int h = getIntent().getIntExtra("height", 0);
        // Both sizes must be positive, so width=1280 without a height leaves the surface at its
        // default size.
        if (w > 0 && h > 0) surface.getHolder().setFixedSize(w, h);
        return surface;
    }

    // Qualcomm SoC: KGSL device nodes, then the SoC manufacturer, then board names.
    static boolean isAdreno() {
        // The checks run in order and the first match returns true; the two device-node paths need
        // no API level.
        if (new File("/dev/kgsl-3d0").exists()) return true;
        if (new File("/sys/class/kgsl/kgsl-3d0").exists()) return true;
        // Build.SOC_MANUFACTURER exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String soc = Build.SOC_MANUFACTURER;
            if (soc != null && (soc.equalsIgnoreCase("QTI")
                || soc.toLowerCase().contains("qualcomm"))) return true;
        }
        // Fallback for older releases or devices whose SoC field doesn't match, for example
        // HARDWARE "qcom".
        String board = (Build.HARDWARE + " " + Build.BOARD).toLowerCase();
        return board.contains("qcom");
    }

    /**
     * Set when the class loads; note() timestamps are seconds since then.
     */
    private static final long t0 = SystemClock.uptimeMillis();
    /**
     * Stays null without a crash_file extra, and then note() writes nothing.
     */
    private static File activityLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Software UI if the launcher asks for it, or by default on Adreno GPUs
        // unless hardware UI was requested.
        String uiRender = getIntent().getStringExtra("ui_render");
        String gpu = getIntent().getStringExtra("gpu");
        boolean gpuIsAdreno = gpu != null && gpu.contains("Adreno");
        // A "sw" value gives software and "hw" gives hardware whatever the GPU. Any other value or
        // null gives software when the gpu extra contains "Adreno" or isAdreno() succeeds;
        // short-circuiting means isAdreno() runs only if needed.
        boolean sw = "sw".equals(uiRender)
            || (!"hw".equals(uiRender) && (gpuIsAdreno || isAdreno()));
        // Hardware acceleration only when the software UI is not used.
        if (!sw) getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Per-run log files next to the crash file, handed to the engine
        // through environment variables.
        String crashPath = getIntent().getStringExtra("crash_file");
        if (crashPath != null) {
            // For a bare file name the parent is null, and the logs then resolve relative to the
            // working directory.
            File dir = new File(crashPath).getParentFile();
            activityLog = new File(dir, "activity.txt");
            // Cleared because note() only appends, so each run starts a fresh log.
            activityLog.delete();
            try {
                android.system.Os.setenv("XRAY_EARLY_LOG",
                    new File(dir, "early.txt").getAbsolutePath(), true);
                android.system.Os.setenv("XRAY_FRAME_TRACE",
                    new File(dir, "frame_trace.txt").getAbsolutePath(), true);
                File sig = new File(dir, "signals.txt");
                // signals.txt is cleared like activity.txt; early.txt and frame_trace.txt are not
                // deleted here.
                sig.delete();
                android.system.Os.setenv("XRAY_SIGNAL_LOG",
                    sig.getAbsolutePath(), true);
            } catch (Exception ignored) { }
            note("create, software ui=" + sw + ", gpu=" + gpu);
        }

        // Environment for the native engine: crash file, FSLTX setting,
        // requested buffer size and audio drivers.
        int reqW = getIntent().getIntExtra("width", 0);
        int reqH = getIntent().getIntExtra("height", 0);
        // A failing setenv also skips the rest of this block. Width and height are exported as "0"
        // when the launcher sent none.
        try {
            if (crashPath != null)
                android.system.Os.setenv("XRAY_CRASH_FILE", crashPath, true);
            String fsltx = getIntent().getStringExtra("fsltx");
            if (fsltx != null)
                android.system.Os.setenv("XRAY_FSLTX", fsltx, true);
            android.system.Os.setenv("SDL_ANDROID_BUFFER_WIDTH",
                Integer.toString(reqW), true);
            android.system.Os.setenv("SDL_ANDROID_BUFFER_HEIGHT",
                Integer.toString(reqH), true);
            String adrv = getIntent().getStringExtra("audio_drivers");
            if (adrv != null)
                android.system.Os.setenv("ALSOFT_DRIVERS", adrv, true);
        } catch (Exception ignored) { }
        // Report the surface size as the device size when a buffer size was requested.
        SDLSurface.sReportSurfaceAsDevice = reqW > 0 && reqH > 0;
        // Fullscreen + keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Also render into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Every setenv call and window flag above comes before this call, so they are already in
        // place when SDL's own onCreate runs.
        super.onCreate(savedInstanceState);
        hideBars();

        // With broken libraries or no layout, no controls or overlays are added and controls stays
        // null.
        if (mBrokenLibraries || mLayout == null) return;
        // Stretch the SDL surface to fill the window.
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        controls = new TouchControls(this,
                intent.getFloatExtra("look_sens", 1.0f),
                intent.getFloatExtra("btn_scale", 1.0f),
                intent.getFloatExtra("btn_alpha", 0.55f), true);
        mLayout.addView(controls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                note("surfaceCreated");
            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                note("surfaceChanged " + w + "x" + h + " format " + format);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                note("surfaceDestroyed");
            }
        });
        // Show the controls once the engine reports a visible cursor, or
        // after 60 s at the latest.
        controls.setVisibility(View.GONE);
        final long shownAt = SystemClock.uptimeMillis();
        final android.os.Handler h = new android.os.Handler(
            android.os.Looper.getMainLooper());
        // The first check comes after 1.5 s, then one every 0.5 s. Any error from the native call
        // counts as a hidden cursor. If the cursor never appears, the check at 1.5+0.5·117 = 60.0
        // s is not over 60000 ms, so the controls appear at about 60.5 s.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                boolean cursorShown = false;
                try { cursorShown = nativeCursorVisible(); } catch (Throwable ignored) { }
                if (cursorShown || SystemClock.uptimeMillis() - shownAt > 60000L) {
                    controls.setVisibility(View.VISIBLE);
                } else {
                    h.postDelayed(this, 500L);
                }
            }
        }, 1500L);

        // Stays empty if the package lookup fails.
        String ver = "";
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        mLayout.addView(new BetaCredits(this, ver), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Synchronized because it is called from lifecycle methods and surface callbacks. The file is
     * opened in append mode and closed on every call. At 3.25 s, "%7.2f" gives "   3.25", and
     * Locale.ROOT keeps the dot as the decimal separator.
     */
    static synchronized void note(String msg) {
        if (activityLog == null) return;
        try (FileWriter w = new FileWriter(activityLog, true)) {
            w.write(String.format(Locale.ROOT, "%7.2f %s\n",
                    (SystemClock.uptimeMillis() - t0) / 1000f, msg));
        } catch (Exception ignored) { }
    }

    @Override protected void onResume() { note("onResume"); super.onResume(); }
    @Override protected void onPause() { note("onPause"); super.onPause(); }
    @Override protected void onStop() { note("onStop"); super.onStop(); }

    /**
     * Below API 30 this does nothing, and only FLAG_FULLSCREEN from onCreate hides the bars.
     */
    private void hideBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Regaining focus hides the bars again, for instance after a swipe revealed them.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        note("focus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideBars();
        // Release held buttons when focus is lost.
        if (!hasFocus && controls != null) controls.releaseAll();
    }

    // Always keep sensor landscape, whatever orientation SDL asks for.
    @Override public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // The size, resizable and hint parameters are ignored.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK is consumed on both actions by returning true, so the system never handles it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // In the controls editor BACK ends the edit; otherwise it acts as ESCAPE.
            if (controls != null && controls.isEditing()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Only the release ends editing; the press is consumed but otherwise ignored.
                    controls.endEdit(true);
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                // Only the first press sends ESCAPE down, so holding BACK does not repeat it.
                onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        note("onDestroy");
        // Killing the process after super.onDestroy means the next launch starts in a new process.
        super.onDestroy();
        // End the whole process together with the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Static natives bound from the loaded libraries; nativeCursorVisible is the only one called
     * in this class.
     */
    static native String nativeSlotInfo();
    static native int[] nativeItemCounts();
    static native void nativeUseItem(String id);
    static native void nativeSetItemLists(String spec);
    static native void nativeTouchCursor(float x, float y);
    static native boolean nativeCursorVisible();
    static native void nativeSetAimAssist(float strength);
}
