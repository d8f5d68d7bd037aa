/*
 * Exercises the static helpers of GameFiles on a temporary folder: the archive report, the
 * one-time extraction by prepare and its edits to openxray/appdata/user.ltx, the frame-rate preset
 * table, and the log that lastFailure picks. Presets are chosen by committing to the "launcher"
 * preferences, which prepare, fpsLimit and fpsVSync reach only through the context. Each commit
 * must therefore come before the call that should see it.
 */
package ru.lornetec.soc;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);

    /**
     * Creates missing parent folders so that nested paths such as openxray/appdata/user.ltx can be
     * written into the bare temporary folder.
     */
    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void checkArchivesNamesEachProblem() throws Exception {
        File root = tmp.getRoot();
        assertTrue(GameFiles.checkArchives(root).contains("Missing files: gamedata.db0, gamedata.db1"));
        // Upper-cased names must pass, so archive names are matched without regard to case.
        for (int i = 0; i < 12; i++) write(LocalServer.name(i).toUpperCase(), LocalServer.archive(i));
        assertNull(GameFiles.checkArchives(root));
        // Overwrites three good archives with damaged contents; since all twelve names still
        // exist, each damaged file needs its own line and no Missing files line may appear.
        write("GAMEDATA.DB1", new byte[]{1, 0, 0, 0, 0, 0, 16, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        write("GAMEDATA.DB2", new byte[]{2, 0, 0, 0, 8, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        write("GAMEDATA.DB3", new byte[]{1, 0, 0, 0});
        String report = GameFiles.checkArchives(root);
        assertTrue(report, report.contains("GAMEDATA.DB1: truncated; about 1 MB missing"));
        assertTrue(report.contains("GAMEDATA.DB2: no file list"));
        assertTrue(report.contains("GAMEDATA.DB3: empty file"));
        assertFalse(report.contains("Missing files"));
    }

    @Test
    public void prepareExtractsOnceMergesSettingsAndAppliesPresetsOnChange() throws Exception {
        File root = tmp.getRoot();
        File user = write("openxray/appdata/user.ltx", "mouse_sens 0.3\nvid_mode 1x1\nr__tf_aniso 8\n".getBytes());
        // The 1x1 video mode must become the 1280x720 passed here, the other lines must keep their
        // order, and the frame-rate lines are appended after them.
        GameFiles.prepare(app, root, 1280, 720, s -> { });
        File extracted = new File(root, "openxray/gamedata/readme.txt");
        assertTrue(extracted.isFile());
        assertTrue(GameFiles.readText(new File(root, GameFiles.FSGAME)).contains("$game_data$"));
        String ltx = GameFiles.readText(user);
        assertTrue(ltx, ltx.startsWith("mouse_sens 0.3\nvid_mode 1280x720\nr__tf_aniso 8\n"));
        assertTrue(ltx.contains("rs_fps_limit 501\nrs_v_sync on\n"));
        assertFalse(ltx.contains("r2_smap_size"));

        // With the readme deleted, a second prepare must not bring it back, so the extraction
        // happens only once for the folder.
        extracted.delete();
        GameFiles.prepare(app, root, 1280, 720, s -> { });
        assertFalse(extracted.exists());
        ltx = GameFiles.readText(user);
        assertTrue(ltx.contains("r__tf_aniso 4") && !ltx.contains("r2_smap_size"));

        // Committing graphics preset 0 counts as a change, so the next prepare writes that
        // preset's values over the appended r__tf_aniso 8.
        prefs.edit().putInt(GameFiles.PREF_GFX, 0).commit();
        GameFiles.writeText(user, GameFiles.readText(user) + "r__tf_aniso 8\n");
        GameFiles.prepare(app, root, 1280, 720, s -> { });
        ltx = GameFiles.readText(user);
        assertTrue(ltx.contains("r2_smap_size 1024") && !ltx.contains("r__tf_aniso 8"));
        // The preset has not changed this time, so the hand-edited r2_smap_size 4096 and the
        // re-added r__tf_aniso 8 must both survive.
        GameFiles.writeText(user, ltx.replace("r2_smap_size 1024", "r2_smap_size 4096") + "r__tf_aniso 8\n");
        GameFiles.prepare(app, root, 1280, 720, s -> { });
        ltx = GameFiles.readText(user);
        assertTrue(ltx.contains("r2_smap_size 4096") && ltx.contains("r__tf_aniso 8"));
    }

    @Test
    public void frameRatePresetsMapToLimitAndVSync() {
        // Preset i maps to limits[i] and vsync[i]: presets 0, 1 and 2 give 30, 45 and 60 without
        // vsync, and presets 3 to 5 all give 501, with vsync only at 3.
        int[] limits = {30, 45, 60, 501, 501, 501};
        boolean[] vsync = {false, false, false, true, false, false};
        for (int i = 0; i < limits.length; i++) {
            prefs.edit().putInt(GameFiles.PREF_FPS, i).commit();
            assertEquals(limits[i], GameFiles.fpsLimit(app));
            assertEquals(vsync[i], GameFiles.fpsVSync(app));
        }
    }

    @Test
    public void lastFailureTellsWhatThisRunLeft() throws Exception {
        File root = tmp.getRoot();
        // The logs below are written after this time, so they count as left by this run until
        // setLastModified moves one 10 seconds before it.
        long launch = System.currentTimeMillis();
        File crash = write("openxray/appdata/logs/crash.txt", "#00 pc 0001 libxrCore.so\n".getBytes());
        String why = GameFiles.lastFailure(root, launch);
        assertTrue(why.startsWith("#00 pc 0001 libxrCore.so\n\nThe game crashed before the engine started"));

        crash.setLastModified(launch - 10_000);
        File log = write("openxray/appdata/logs/xray.log", "loading\nFATAL ERROR\n[error] no level\n".getBytes());
        // The "loading" line before FATAL ERROR is dropped, and the matching line and everything
        // after it is returned.
        assertEquals("FATAL ERROR\n[error] no level\n", GameFiles.lastFailure(root, launch));

        log.setLastModified(launch - 10_000);
        write("openxray/appdata/logs/early.txt", "start\nFATAL EXIT: bad fsgame\n".getBytes());
        assertEquals("FATAL EXIT: bad fsgame\n", GameFiles.lastFailure(root, launch));
        // With launch a minute later, all three logs predate the run, so there is nothing to
        // report.
        assertNull(GameFiles.lastFailure(root, launch + 60_000));
    }
}
