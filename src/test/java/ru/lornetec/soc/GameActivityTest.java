/*
 * Robolectric tests for GameActivity, where ShadowGameActivity stands in for the native engine
 * through static fields the tests set and read: inventory, weapon slots, cursor state, item lists
 * and aim assist. Touch.sdl returns the input sent to the engine, and the whole-list assertions
 * read it as holding only what was sent since the previous call. start launches the activity with
 * its arguments and sizes and finds the touch controls. play also shows the cursor long enough for
 * the controls to appear. Each test then taps or drags at fractions of the 800x360 view and checks
 * the engine input, the shadow state or the preferences.
 */
package ru.lornetec.soc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land")
public class GameActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GameActivity activity;
    private TouchControls controls;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("launcher", Context.MODE_PRIVATE);

    /**
     * The shadow's fields are static and outlive a test, so they are reset first, and Touch.sdl is
     * called to drop earlier output.
     */
    @Before
    public void engine() {
        ShadowGameActivity.inventory.clear();
        ShadowGameActivity.slots = "111111";
        ShadowGameActivity.cursorVisible = false;
        Touch.sdl();
    }

    /**
     * The crash file is placed in the temporary folder, and the activity log is read from that
     * same folder.
     */
    private void start(String args) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("args", args).putExtra("width", 1280).putExtra("height", 720)
                .putExtra("crash_file", new File(tmp.getRoot(), "crash.txt").getPath())
                .putExtra("look_sens", 2f);
        activity = Robolectric.buildActivity(GameActivity.class, i).setup().get();
        controls = Touch.find(activity.getWindow().getDecorView(), TouchControls.class);
    }

    /** Started, with the controls shown as the engine's cursor appeared. */
    private void play() {
        // Controls appear within 500 ms of the cursor showing, so 1500 ms is ample; the cursor is
        // hidden again and the output read so that each test starts from an empty list.
        start("");
        ShadowGameActivity.cursorVisible = true;
        idle(1500);
        ShadowGameActivity.cursorVisible = false;
        Touch.sdl();
    }

    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        Touch.send(controls, action, x, y);
    }

    @Test
    public void startsTheEngineWithTheLaunchSettings() {
        start(" -nointro  -ltx user.ltx ");
        // The argument string is split on spaces with the empty pieces dropped, so the doubled and
        // trailing spaces give three arguments.
        assertTrue(Touch.sdl().contains("start engine [-nointro, -ltx, user.ltx]"));
        String log = GameFiles.readText(new File(tmp.getRoot(), "activity.txt"));
        assertTrue(log, log.contains("create") && log.contains("onResume"));
        assertNotNull(Touch.find(controls.getRootView(), BetaCredits.class));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is forwarded as KEYCODE_ESCAPE (111) and does not finish the activity.
        assertEquals(List.of("key down 111", "key up 111"), Touch.sdl());
        assertFalse(activity.isFinishing());

        ShadowGameActivity.cursorVisible = true;
        idle(1500);
        // (0.90, 0.82) is the button that sends KEYCODE_SPACE (62); losing window focus while it
        // is held sends its key up.
        touch(MotionEvent.ACTION_DOWN, .90f, .82f);
        activity.onWindowFocusChanged(false);
        assertEquals(List.of("key down 62", "key up 62"), Touch.sdl());
    }

    @Test
    public void creditsGoOnATapOrAfterTheirTime() {
        start("");
        BetaCredits credits = Touch.find(controls.getRootView(), BetaCredits.class);
        credits.performClick();
        assertNull(credits.getParent());

        start("");
        credits = Touch.find(controls.getRootView(), BetaCredits.class);
        // Credits are still shown after 5100 ms and gone by 5200 ms when nobody taps them.
        idle(5100);
        assertNotNull(credits.getParent());
        idle(100);
        assertNull(credits.getParent());
    }

    @Test
    public void controlsShowOnceTheEngineHasItsCursor() {
        start("");
        idle(3000);
        assertEquals(View.GONE, controls.getVisibility());
        ShadowGameActivity.cursorVisible = true;
        idle(500);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void stickLookAndButtonsSendTheirInput() {
        play();
        // Pushing the stick up and left presses W (51) and A (29); moving back to straight up
        // releases A, and lifting releases W, so keys come up in reverse order.
        touch(MotionEvent.ACTION_DOWN, .15f, .70f);
        touch(MotionEvent.ACTION_MOVE, .09f, .55f);
        touch(MotionEvent.ACTION_MOVE, .15f, .55f);
        touch(MotionEvent.ACTION_UP, .15f, .55f);
        assertEquals(List.of("key down 51", "key down 29", "key up 29", "key up 51"), Touch.sdl());

        // The drag is 0.0125 x 800 = 10 px; with look_sens 2 it becomes the relative mouse move of
        // 20.0.
        touch(MotionEvent.ACTION_DOWN, .5f, .6f);
        touch(MotionEvent.ACTION_MOVE, .5125f, .6f);
        touch(MotionEvent.ACTION_UP, .5125f, .6f);
        // FIRE sends mouse button 1 and the aim button (0.78, 0.42) sends button 2, each as a down
        // and an up; the last tap sends KEYCODE_F (34).
        Touch.tap(controls, .90f, .55f);
        Touch.tap(controls, .78f, .42f);
        Touch.tap(controls, .66f, .82f);
        assertEquals(List.of("mouse 0 2 20.0 0.0 true",
                "mouse 1 0 0.0 0.0 true", "mouse 1 1 0.0 0.0 true",
                "mouse 2 0 0.0 0.0 true", "mouse 2 1 0.0 0.0 true",
                "key down 34", "key up 34"), Touch.sdl());
    }

    @Test
    public void weaponsRowDimsEmptySlotsAndSendsSlotKeys() {
        // The second slot is marked empty, so the pistol should be drawn dimmer than the knife.
        ShadowGameActivity.slots = "101111";
        play();
        Touch.tap(controls, .40f, .10f);
        Bitmap shot = Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888);
        controls.draw(new Canvas(shot));
        // knife, pistol and rifle sit 0.096 of the width apart, from 0.212; probed above centre
        int y = Math.round(.32f * controls.getHeight()) - 20;
        int knife = Math.round(.212f * controls.getWidth()), pistol = Math.round(.308f * controls.getWidth());
        assertTrue(Color.alpha(shot.getPixel(knife, y)) > 2 * Color.alpha(shot.getPixel(pistol, y)));
        // 0.212 + 2 x 0.096 = 0.404 is the third slot, sent as KEYCODE_3 (10).
        Touch.tap(controls, .404f, .32f);
        assertEquals(List.of("key down 10", "key up 10"), Touch.sdl());
    }

    @Test
    public void itemRowsUseItemsAndMedkitUsesItsOwnAtOnce() {
        prefs.edit().putString("layout", "medkit,0.5,0.5,1.0,1,0;").commit();
        ShadowGameActivity.inventory.put("medkit", 3);
        play();
        assertEquals("heal=medkit,medkit_army,medkit_scientic,bandage,antirad;"
                + "food=bread,kolbasa,conserva,energy_drink,vodka;"
                + "belt=medkit,bandage,antirad,bread,energy_drink", ShadowGameActivity.itemLists);
        Touch.tap(controls, .50f, .10f);
        // The first item of the heal row is medkit, so using it takes the count from 3 to 2.
        Touch.tap(controls, .26f, .32f);
        assertEquals(2, (int) ShadowGameActivity.inventory.get("medkit"));
        // the row closed, so the same place now turns the view
        Touch.tap(controls, .26f, .32f);
        assertEquals(2, (int) ShadowGameActivity.inventory.get("medkit"));
        // The layout's own medkit button at the centre uses one straight away, with no row opened.
        Touch.tap(controls, .5f, .5f);
        assertEquals(1, (int) ShadowGameActivity.inventory.get("medkit"));
    }

    @Test
    public void fingerMovesTheEngineCursorAndClicksOnLift() {
        play();
        ShadowGameActivity.cursorVisible = true;
        touch(MotionEvent.ACTION_DOWN, .5f, .5f);
        touch(MotionEvent.ACTION_MOVE, .55f, .5f);
        // 0.55 of the 800 px width is 440 px, where the engine's cursor must now be.
        assertEquals(440f, ShadowGameActivity.cursorX, 0.01f);
        touch(MotionEvent.ACTION_UP, .55f, .5f);
        // The click goes to the point of lift, 440 x 180 px (half of the 360 px height), with the
        // relative flag false.
        assertEquals(List.of("mouse 1 0 440.0 180.0 false", "mouse 1 1 440.0 180.0 false"), Touch.sdl());
    }

    @Test
    public void gyroscopeTurnsTheViewWhileAimingAndItsButtonTurnsItOff() {
        prefs.edit().putBoolean("gyro_on", true).putInt("gyro_mode", AimSettings.GYRO_AIM)
                .putString("layout", "gyro,0.4,0.5,1.0,1,0;").commit();
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(gyro);
        play();
        // Timestamps advance 100 ms per event, so the reader can measure time between readings.
        long[] t = {1_000_000_000L};
        Runnable turn = () -> {
            t[0] += 100_000_000L;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyro).setValues(new float[]{1f, 0f, 0f}).setTimestamp(t[0]).build());
        };
        turn.run();
        turn.run();
        // Turning the phone before aiming sends nothing in this gyro mode.
        assertEquals(List.of(), Touch.sdl());
        touch(MotionEvent.ACTION_DOWN, .78f, .42f);
        turn.run();
        touch(MotionEvent.ACTION_UP, .78f, .42f);
        assertTrue(Touch.sdl().contains("mouse 0 2 -90.0 0.0 true"));
        // Tapping the layout's gyro button turns the setting off and unregisters the controls from
        // the sensor.
        Touch.tap(controls, .4f, .5f);
        assertFalse(prefs.getBoolean("gyro_on", true));
        assertFalse(shadowOf(sm).hasListener(controls));
    }

    @Test
    public void aimAssistStrengthGoesToTheEngineAndItsButtonToggles() {
        prefs.edit().putBoolean("assist_on", true).putInt("assist_str", 80)
                .putString("layout", "assist,0.4,0.5,1.0,1,0;").commit();
        play();
        // The stored strength of 80 reaches the engine as 0.8; the assist button turns it to 0.
        assertEquals(.8f, ShadowGameActivity.aimAssist, 0.001f);
        Touch.tap(controls, .4f, .5f);
        assertEquals(0f, ShadowGameActivity.aimAssist, 0.001f);
    }

    @Test
    public void menuTapIsEscapeAndHoldingItOpensTheEditor() {
        play();
        Touch.tap(controls, .94f, .10f);
        assertEquals(List.of("key down 111", "key up 111"), Touch.sdl());
        touch(MotionEvent.ACTION_DOWN, .94f, .10f);
        // Holding the menu button for 700 ms opens the editor instead of sending escape.
        idle(700);
        touch(MotionEvent.ACTION_UP, .94f, .10f);
        assertTrue(controls.isEditing());
        assertEquals(List.of(), Touch.sdl());
        // JUMP is moved to the centre, so after Done a tap there sends its space key.
        Touch.drag(controls, .90f, .82f, .5f, .5f);
        Touch.click(controls, "Done");
        assertFalse(controls.isEditing());
        assertNull(Touch.find(controls, ControlsEditBar.class));
        Touch.tap(controls, .5f, .5f);
        assertEquals(List.of("key down 62", "key up 62"), Touch.sdl());
    }
}
