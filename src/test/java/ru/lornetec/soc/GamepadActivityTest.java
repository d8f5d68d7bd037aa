/*
 * Changes bindings on the GamepadActivity screen, then checks what GameFiles.prepare writes into
 * user.ltx. prepare receives only the context, the folder and the size, so the choices made on
 * screen reach it only through state that the app keeps.
 */
package ru.lornetec.soc;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GamepadActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void boundButtonsReachUserLtxAtPlay() throws Exception {
        GamepadActivity activity = Robolectric.buildActivity(GamepadActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Touch.click(screen, "Use these bindings");
        // Labels read action, colon, two spaces, button; a click makes the row wait for the next
        // key, which the dispatched R1 press fills as gpad_rb.
        Touch.click(screen, "Jump:  A");
        assertTrue(Touch.byText(screen, "Jump:  press a button...") != null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        Touch.click(screen, "Fire:  RT");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // A long click clears the binding, which is then shown as a dash.
        Touch.byText(screen, "Aim:  LT").performLongClick();
        assertTrue(Touch.byText(screen, "Aim:  -") != null);

        Context app = RuntimeEnvironment.getApplication();
        File root = tmp.getRoot();
        File user = new File(root, "openxray/appdata/user.ltx");
        user.getParentFile().mkdirs();
        GameFiles.writeText(user, "bind_gpad jump gpad_a\nbind_gpad jumper gpad_x\nunbind_gpad wpn_zoom\nmouse_sens 0.3\n");
        GameFiles.prepare(app, root, 1280, 720, s -> { });
        String ltx = GameFiles.readText(user);
        // jump is rebound in place, while jumper, a separate command that shares the prefix, stays
        // as it was; quit gpad_start is written though neither the file nor the screen set it.
        assertTrue(ltx, ltx.contains("bind_gpad jump gpad_rb\n") && ltx.contains("bind_gpad wpn_fire gpad_left\n")
                && ltx.contains("unbind_gpad wpn_zoom\n") && ltx.contains("bind_gpad jumper gpad_x\n")
                && ltx.contains("mouse_sens 0.3\n") && ltx.contains("bind_gpad quit gpad_start\n"));
        assertFalse(ltx.contains("bind_gpad jump gpad_a"));
        // Splitting with limit -1 gives one more piece than there are matches, so the unbind line
        // must appear exactly once.
        assertEquals(1, ltx.split("unbind_gpad wpn_zoom", -1).length - 1);

        Touch.click(screen, "Reset");
        assertTrue(Touch.byText(screen, "Jump:  A") != null);
        // After Reset, this second click on Use these bindings is expected to make prepare write
        // no gpad line at all.
        Touch.click(screen, "Use these bindings");
        GameFiles.writeText(user, "mouse_sens 0.3\n");
        GameFiles.prepare(app, root, 1280, 720, s -> { });
        assertFalse(GameFiles.readText(user).contains("gpad"));
    }
}
