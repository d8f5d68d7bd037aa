/*
 * Gives the Robolectric UI tests their shared steps: touch events built from fractions of a view's
 * size, depth-first lookup of views by class or exact text, clicks, waiting on background work,
 * and the messages logged under the tag SDL. click and until both idle the main looper, so posted
 * Runnables, dialogs and results from worker threads are delivered before the test looks at the
 * screen.
 */
package ru.lornetec.soc;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Fingers on a view, at shares of its size; the views and SDL calls a test looks for. */
final class Touch {
    private Touch() {}

    /** One event with fingers 0..n-1 at the given (x, y) shares. */
    static boolean send(View v, int action, float... xy) {
        // Integer division ignores a trailing odd value; on an 800 by 400 view, the shares (0.5,
        // 0.25) give the point (400, 100).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] * v.getWidth();
            coords[i].y = xy[2 * i + 1] * v.getHeight();
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state are 0, both precisions 1,
        // and device, edge flags, source and flags 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        return v.dispatchTouchEvent(e);
    }

    static void tap(View v, float x, float y) {
        send(v, MotionEvent.ACTION_DOWN, x, y);
        send(v, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(View v, float x, float y, float toX, float toY) {
        send(v, MotionEvent.ACTION_DOWN, x, y);
        send(v, MotionEvent.ACTION_MOVE, toX, toY);
        send(v, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Second finger action for pointer 1. */
    static int second(int action) {
        // Puts pointer index 1 into the action, so ACTION_POINTER_DOWN (5) becomes 5 | 256 = 261.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, which are walked in order, so the first match
        // in a depth-first walk is returned, or null if there is none.
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view whose text is {@code text}. */
    static void click(View root, String text) {
        View v = byText(root, text);
        if (v == null) throw new AssertionError("no view " + text);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static TextView byText(View root, String text) {
        // contentEquals compares the whole text, so a label that only contains the text does not
        // match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until done holds, while worker threads go on. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling on each round runs what worker threads posted to the main looper, and the
            // sleep lets those threads move on. A condition still false after 30 seconds fails the
            // test.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What the SDL stand-in was handed since the last call. */
    static List<String> sdl() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) out.add(item.msg);
        // ShadowLog.clear drops the logs of every tag, not just SDL, so each call sees only
        // messages logged since the previous call.
        ShadowLog.clear();
        return out;
    }
}
