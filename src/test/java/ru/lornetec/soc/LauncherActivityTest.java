/*
 * Runs LauncherActivity at a landscape size of 800x360 dp, with archives written into
 * Download/Stalker on the emulated external storage. Screens are searched by exact text through
 * Touch, and dialogs through ShadowAlertDialog. Started activities come from
 * getNextStartedActivity, which hands out each Intent only once. Work off the main thread, such as
 * downloading or preparing the game, is awaited with Touch.until.
 */
package ru.lornetec.soc;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class LauncherActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("launcher", Context.MODE_PRIVATE);
    private File root;
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void folder() {
        // This must be the folder the launcher uses, since the first test expects the screen to
        // name this exact path.
        root = new File(Environment.getExternalStorageDirectory(), "Download/Stalker");
        root.mkdirs();
    }

    private void archives(int count) throws Exception {
        // Writes archives 0 to count-1; archives(11) leaves out index 11, gamedata.dbb, which is
        // the file the Play test expects to be reported missing.
        for (int i = 0; i < count; i++) Files.write(new File(root, LocalServer.name(i)).toPath(), LocalServer.archive(i));
    }

    private void open() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
    }

    private boolean shows(String text) {
        return Touch.byText(activity.getWindow().getDecorView(), text) != null;
    }

    private String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when no dialog has been shown, so a contains check fails instead
        // of throwing.
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    @Test
    public void opensOnTheGameFolderWithItsReportAndAsksForStorage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marks all-files access as refused for this app, which must make the launcher open the
        // settings page checked at the end.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        archives(11);
        // A damaged twelfth archive, so the report names gamedata.dbb as truncated rather than
        // missing.
        Files.write(new File(root, "gamedata.dbb").toPath(), new byte[]{1, 0, 0, 0, 100, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        open();
        assertTrue(shows("Game folder: " + root.getAbsolutePath()));
        // Looking the view up by the whole checkArchives text requires the screen to show the
        // report unchanged.
        TextView report = Touch.byText(activity.getWindow().getDecorView(), GameFiles.checkArchives(root));
        assertNotNull(report);
        assertTrue(report.getText().toString().contains("gamedata.dbb: truncated"));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
    }

    @Test
    public void downloadsFromALinkAndShowsErrorsAndStop() throws Exception {
        try (LocalServer server = new LocalServer()) {
            for (int i = 0; i < 12; i++) server.files.put("/game/" + LocalServer.name(i), LocalServer.archive(i));
            open();
            EditText link = Touch.find(activity.getWindow().getDecorView(), EditText.class);
            // An ftp link must be refused with a message; only that text is checked.
            link.setText("ftp://127.0.0.1/game/");
            Touch.click(activity.getWindow().getDecorView(), "Download");
            Touch.until(() -> shows("The link must start with https://"));

            link.setText(server.url("/game/"));
            Touch.click(activity.getWindow().getDecorView(), "Download");
            Touch.until(() -> shows("Download complete."));
            assertTrue(shows("The game files are complete."));

            // a server that never answers the probe: Stop ends the wait
            server.files.clear();
            // Port 0 takes a free port, and nothing ever accepts on this socket, so the request
            // from the downloader gets no answer.
            java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
            link.setText("http://127.0.0.1:" + silent.getLocalPort() + "/x/");
            Touch.click(activity.getWindow().getDecorView(), "Download");
            // Gives the download worker time to send its request, so that Stop has to end a wait
            // already under way.
            Thread.sleep(300);
            Touch.click(activity.getWindow().getDecorView(), "Stop");
            Touch.until(() -> shows("stopped"));
            silent.close();
        }
    }

    @Test
    public void presetsAndSlidersAreSaved() {
        open();
        Touch.click(activity.getWindow().getDecorView(), "Balanced");
        Touch.click(activity.getWindow().getDecorView(), "60");
        assertEquals(1, prefs.getInt(GameFiles.PREF_GFX, -1));
        assertEquals(2, prefs.getInt(GameFiles.PREF_FPS, -1));
        TextView label = Touch.byText(activity.getWindow().getDecorView(), "Look sensitivity: 100%");
        // Each slider is the view right after its label in the same column, and the opacity row is
        // looked up through this same col, so both rows must share that parent.
        android.widget.LinearLayout col = (android.widget.LinearLayout) label.getParent();
        ((SeekBar) col.getChildAt(col.indexOfChild(label) + 1)).setProgress(130);
        label = Touch.byText(activity.getWindow().getDecorView(), "Button opacity: 55%");
        ((SeekBar) col.getChildAt(col.indexOfChild(label) + 1)).setProgress(60);
        // Progress 130 must store 150 and progress 60 must store 80, so the stored value is the
        // progress plus 20, and the 100% label means the bar started at 80.
        assertEquals(150, prefs.getInt("look_sens", 0));
        assertEquals(80, prefs.getInt("btn_alpha", 0));
        assertTrue(shows("Look sensitivity: 150%"));
    }

    @Test
    public void playShowsProblemsOrPreparesAndStartsTheGame() throws Exception {
        archives(11);
        open();
        Touch.click(activity.getWindow().getDecorView(), "Play");
        assertTrue(dialogText().contains("Missing files: gamedata.dbb"));
        // No game may be started while a file is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        archives(12);
        // btn_scale is saved as a percentage and must reach the game as a factor, 150 becoming
        // 1.5, while the untouched look_sens arrives as 1.0.
        prefs.edit().putInt("btn_scale", 150).commit();
        Touch.click(activity.getWindow().getDecorView(), "Play");
        Intent[] game = new Intent[1];
        // The one-element array keeps the Intent the lambda took, since getNextStartedActivity
        // removes it and it cannot be fetched again.
        Touch.until(() -> (game[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(GameActivity.class.getName(), game[0].getComponent().getClassName());
        // The landscape qualifier makes the width the longer side, and user.ltx must carry the
        // same pair as its vid_mode.
        assertTrue(game[0].getIntExtra("width", 0) > game[0].getIntExtra("height", 0));
        assertEquals(GameFiles.crashFile(root).getAbsolutePath(), game[0].getStringExtra("crash_file"));
        assertEquals(new File(root, GameFiles.FSGAME).getAbsolutePath(), game[0].getStringExtra("fsltx"));
        assertEquals(1.5f, game[0].getFloatExtra("btn_scale", 0), 0.001f);
        assertEquals(1f, game[0].getFloatExtra("look_sens", 0), 0.001f);
        assertTrue(new File(root, "openxray/gamedata/readme.txt").isFile());
        assertTrue(GameFiles.readText(new File(root, "openxray/appdata/user.ltx"))
                .contains("vid_mode " + game[0].getIntExtra("width", 0) + "x" + game[0].getIntExtra("height", 0)));

        Touch.click(activity.getWindow().getDecorView(), "Button layout");
        assertEquals(ControlsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Touch.click(activity.getWindow().getDecorView(), "Controller");
        assertEquals(GamepadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Touch.click(activity.getWindow().getDecorView(), "Gyroscope and aim assist");
        assertEquals("Gyroscope and aim assist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void returnFromAFailedRunShowsWhy() throws Exception {
        archives(12);
        open();
        Touch.click(activity.getWindow().getDecorView(), "Play");
        Touch.until(() -> shadowOf(activity).getNextStartedActivity() != null);
        // The crash file is written while the launcher is stopped and after Play, so it counts as
        // left by this run when the launcher comes back.
        controller.pause().stop();
        File crash = GameFiles.crashFile(root);
        Files.write(crash.toPath(), "#00 pc 0001 libxrCore.so".getBytes());
        controller.restart().resume();
        assertTrue(dialogText().contains("#00 pc 0001 libxrCore.so"));
    }
}
