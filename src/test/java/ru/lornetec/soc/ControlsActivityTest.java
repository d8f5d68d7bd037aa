/*
 * Robolectric tests for ControlsActivity in an 800x360 landscape window, where each test opens the
 * activity and works the TouchControls editor through Touch helpers, passing coordinates as
 * fractions of the view's width and height. A tap selects a control and selectedInfo names the
 * selection, or returns null when nothing is under the finger. The bar's buttons and the list
 * dialogs change the layout. Done writes the result to the "launcher" preferences, which the
 * last-opening test reads back by opening the activity again, while Cancel leaves them as they
 * were.
 */
package ru.lornetec.soc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class ControlsActivityTest {
    /**
     * Same preferences file the activity writes, so tests read saved layouts and item lists
     * straight from it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("launcher", Context.MODE_PRIVATE);
    private ControlsActivity activity;
    private TouchControls tc;

    private void open() {
        ActivityController<ControlsActivity> c = Robolectric.buildActivity(ControlsActivity.class).setup();
        // Runs work the activity posted during setup, so the controls are laid out before they are
        // found and tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity = c.get();
        tc = Touch.find(activity.getWindow().getDecorView(), TouchControls.class);
        // Every test relies on the activity opening straight into edit mode.
        assertTrue(tc.isEditing());
    }

    /** What a tap at (x, y) selects, as the bar's hint names it. */
    private String select(float x, float y) {
        Touch.tap(tc, x, y);
        return tc.selectedInfo();
    }

    private void click(String text) {
        Touch.click(tc, text);
    }

    @Test
    public void tapSelectsDragMovesAndPinchOrPlusResizes() {
        open();
        // On the 800 px wide view, 0.15 of the width is x = 120 px, where the default layout puts
        // the joystick.
        assertEquals("Joystick", select(.15f, .70f));
        assertTrue(Touch.byText(tc, "Selected: Joystick - drag to move; use -/+ or two fingers to resize") != null);
        // Moves FIRE from its default place to (0.4, 0.75), so the old spot is left empty.
        Touch.drag(tc, .90f, .55f, .4f, .75f);
        assertEquals("FIRE", select(.4f, .75f));
        assertNull(select(.90f, .55f));
        // FIRE is 64 px across: 50 px right of its centre is outside until it is twice the size
        assertNull(select(.4625f, .75f));
        // The second finger lands 0.05 of the width away, which is 40 px; it then moves to 80 px
        // away, and the doubled spread doubles FIRE's size so the point 50 px out falls inside it.
        Touch.send(tc, MotionEvent.ACTION_DOWN, .4f, .75f);
        Touch.send(tc, Touch.second(MotionEvent.ACTION_POINTER_DOWN), .4f, .75f, .45f, .75f);
        Touch.send(tc, MotionEvent.ACTION_MOVE, .4f, .75f, .5f, .75f);
        Touch.send(tc, Touch.second(MotionEvent.ACTION_POINTER_UP), .4f, .75f, .5f, .75f);
        Touch.send(tc, MotionEvent.ACTION_UP, .4f, .75f);
        assertEquals("FIRE", select(.4625f, .75f));
        // Three minus steps shrink FIRE enough that the 50 px point misses it again, though its
        // centre still hits; two plus steps then bring the edge back past 50 px.
        click("\u2212");
        click("\u2212");
        click("\u2212");
        assertNull(select(.4625f, .75f));
        assertEquals("FIRE", select(.4f, .75f));
        click("+");
        click("+");
        assertEquals("FIRE", select(.4625f, .75f));
    }

    @Test
    public void hideHidesDuplicateCopiesAndDeleteRemovesTheCopy() {
        open();
        select(.15f, .70f);
        Button hide = (Button) Touch.byText(tc, "Hide");
        // Hide is disabled while the joystick is selected, so the joystick can't be hidden.
        assertFalse(hide.isEnabled());
        select(.90f, .82f);
        click("Hide");
        assertNull(select(.90f, .82f));
        select(.90f, .55f);
        click("Duplicate");
        // A duplicate becomes the selection at once, and Delete removes only that copy, leaving
        // the original FIRE where it was.
        assertEquals("FIRE (copy)", tc.selectedInfo());
        click("Delete");
        assertNull(tc.selectedInfo());
        assertEquals("FIRE", select(.90f, .55f));
    }

    @Test
    public void buttonsListShowsTheCheckedOnes() {
        open();
        click("Buttons...");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Index 10 of the dialog's list is SPRINT; clicking it and item 0 toggles both before Done
        // saves.
        assertEquals("SPRINT", dialog.getItems()[10].toString());
        dialog.clickOnItem(10);
        dialog.clickOnItem(0);
        click("Done");
        String layout = prefs.getString("layout", "");
        // Each saved entry is a comma-separated record ended by ';'; the message argument prints
        // the whole layout if the check fails.
        assertTrue(layout, layout.contains("sprint,0.26,0.3,1.0,1,0;") && layout.contains("fire,0.9,0.55,1.0,0,0;"));
    }

    @Test
    public void editPicksTheItemsOfARow() {
        open();
        select(.50f, .10f);
        click("Edit...");
        // The row at (0.5, 0.1) holds the heal items: clicking item 9 adds vodka and item 0 drops
        // medkit from the default heal list, giving the expected string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click("Done");
        assertEquals("medkit_army,medkit_scientic,bandage,antirad,vodka", prefs.getString("items_heal", ""));
    }

    @Test
    public void resetBringsBackTheDefaultsWithoutCopies() {
        open();
        select(.90f, .82f);
        click("Hide");
        select(.90f, .55f);
        click("Duplicate");
        click("Reset");
        assertEquals("JUMP", select(.90f, .82f));
        click("Done");
        // Copies and hidden controls are changed before Reset, so this checks that no saved entry
        // ends in ",1;" afterwards.
        assertFalse(prefs.getString("layout", "").contains(",1;"));
    }

    @Test
    public void doneSavesForTheNextOpeningAndCancelRestores() {
        open();
        Touch.drag(tc, .90f, .55f, .4f, .75f);
        click("+");
        select(.4f, .75f);
        click("Duplicate");
        select(.78f, .88f);
        click("Hide");
        click("Done");
        assertTrue(activity.isFinishing());

        open();
        assertEquals("FIRE", select(.4f, .75f));
        assertNull(select(.78f, .88f));
        // The copy sits 2.2 x 35.2 = 77.44 px, about 0.097 of the 800 px width, to the left of the
        // enlarged FIRE.
        assertEquals("FIRE (copy)", select(.4f - 2.2f * 35.2f / 800, .75f));
        Touch.drag(tc, .4f, .75f, .3f, .3f);
        // Cancel after a drag must finish without saving, so the third opening still finds FIRE at
        // its saved place.
        click("Cancel");
        assertTrue(activity.isFinishing());

        open();
        assertEquals("FIRE", select(.4f, .75f));
    }

    @Test
    public void aimingOpensTheAimSettingsThatSaveAtOnce() {
        open();
        click("Aiming...");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox gyro = (CheckBox) Touch.byText(dialog.getWindow().getDecorView(),
                "Gyroscope: turn your phone to move the camera");
        // The checkbox writes gyro_on itself, with no Done, so the preference is true as soon as
        // it is clicked.
        gyro.performClick();
        assertTrue(prefs.getBoolean("gyro_on", false));
    }
}
