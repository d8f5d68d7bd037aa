package ru.lornetec.soc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepares the on-device game directory for the engine.
 *
 * Layout inside the game directory:
 *   - openxray/gamedata/   - the engine hierarchy, extracted from assets
 *   - openxray/appdata/    - writable (user.ltx, logs/, screenshots/, saves)
 *   - fsgame_native.ltx    - we regenerate it on every launch
 *
 * Game data archives (gamedata.db0-dbb) are never bundled: they are copied
 * by the player. This class only extracts the engine hierarchy and writes
 * the configs.
 */
final class GameFiles {
    private GameFiles() {}

    /** Shared storage root. */
    static File storageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /** Number of main SoC data archives (gamedata.db0 .. gamedata.dbb). */
    private static final int MAIN_ARCHIVE_COUNT = 12;

    /**
     * Checks the game archives and returns a user-facing description of
     * every problem (missing file, bad copy, wrong game version), or null
     * when the archive set looks complete.
     */
    static String checkArchives(File root) {
        StringBuilder problems = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        for (int index = 0; index < MAIN_ARCHIVE_COUNT; index++) {
            // Maps index to the archive suffix: 0 gives gamedata.db0, 10 gives gamedata.dba, 11
            // gives gamedata.dbb.
            String name = "gamedata.db" + "0123456789ab".charAt(index);
            File file = findIgnoreCase(root, name);
            if (file == null) {
                // Builds a comma-separated list of missing names with no leading separator.
                missing.append(missing.length() == 0 ? "" : ", ").append(name);
                continue;
            }
            String error = archiveProblem(file);
            if (error != null) {
                problems.append("\u2014 ").append(file.getName()).append(": ")
                        .append(error).append('\n');
            }
        }
        if (problems.length() == 0 && missing.length() == 0) {
            return null;
        }
        StringBuilder message = new StringBuilder();
        message.append("There is a problem with the game files. The game cannot ")
               .append("start with these files.\n\n");
        if (missing.length() > 0) {
            message.append("Missing files: ").append(missing).append("\n\n");
        }
        if (problems.length() > 0) {
            message.append(problems).append('\n');
        }
        message.append("Copy these files again from your own copy of ")
               .append("Shadow of Chernobyl version 1.0004 into ")
               .append(root.getAbsolutePath())
               .append(". Game builds and data packages found online are ")
               .append("often incomplete or modified and will not work with ")
               .append("this port.");
        return message.toString();
    }

    private static File findIgnoreCase(File root, String name) {
        File[] files = root.listFiles();
        if (files == null) return null;
        for (File file : files) {
            // Matches names regardless of case. Only regular files count.
            if (file.isFile() && file.getName().equalsIgnoreCase(name)) {
                return file;
            }
        }
        return null;
    }

    /** Returns null for a plausible SoC archive, otherwise the problem. */
    private static String archiveProblem(File file) {
        long fileSize = file.length();
        // Files under 16 bytes are rejected without being opened.
        if (fileSize < 16) {
            return "empty file";
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Every chunk is [u32 id][u32 size][data]. A valid archive
            // contains chunk id 1, the file list.
            byte[] header = new byte[8];
            long offset = 0;
            boolean hasFiles = false;
            for (int chunks = 0; offset < fileSize; chunks++) {
                // Stops after 65 chunks, or when fewer than 8 bytes remain for a chunk header. A
                // file with trailing bytes too short for a header is rejected here.
                if (chunks > 64 || offset + 8 > fileSize) {
                    return "does not appear to be a game archive";
                }
                raf.seek(offset);
                raf.readFully(header);
                long first = u32(header, 0);
                // Clears the top bit so that a compressed file-list chunk still counts as id 1.
                long chunkId = first & 0x7fffffffL;
                long chunkSize = u32(header, 4);
                // The top bit of the id marks a compressed chunk of that id.
                if (chunkId == 1) hasFiles = true;
                // chunkSize can be up to 2^32-1. Offset is a long, so this addition cannot
                // overflow. Any chunk that runs past the end of the file is reported as
                // truncation.
                offset += 8 + chunkSize;
                if (offset > fileSize) {
                    // Rounds the overrun up to whole MiB, so any shortfall reports at least 1. For
                    // example, an overrun of 1 byte gives 1, and 3,145,728 bytes gives 3.
                    long missingMb = (offset - fileSize + (1 << 20) - 1) >> 20;
                    return "truncated; about " + missingMb + " MB missing"
                            + " - copying or downloading was incomplete";
                }
            }
            // The whole chunk chain was consistent, but no chunk had id 1.
            return hasFiles ? null
                    : "no file list - this is not a Shadow of Chernobyl archive";
        } catch (IOException error) {
            return "cannot be read: " + error.getMessage();
        }
    }

    /** Unsigned little-endian u32 from 4 bytes. */
    private static long u32(byte[] bytes, int at) {
        // Masks each byte with 0xffL to prevent sign extension. For example, bytes 01 00 00 00
        // give 1, and ff ff ff ff give 4294967295.
        return (bytes[at] & 0xffL)
                | ((bytes[at + 1] & 0xffL) << 8)
                | ((bytes[at + 2] & 0xffL) << 16)
                | ((bytes[at + 3] & 0xffL) << 24);
    }

    /** How many gamedata.db* archives are present in the directory. */
    static int archiveCount(File root) {
        if (root == null || !root.isDirectory()) {
            return 0;
        }
        String[] files = root.list();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (String name : files) {
            // Counts every name beginning with gamedata.db in any case, including names beyond
            // dbb, so the result can exceed MAIN_ARCHIVE_COUNT.
            if (name.toLowerCase().startsWith("gamedata.db")) {
                ++count;
            }
        }
        return count;
    }

    /** Finds an existing game directory, or null when none is present. */
    static File findGameDir() {
        File sdcard = storageRoot();
        String[] candidates = {
            "Download/Stalker", "Stalker", "STALKER", "Games/Stalker", "OpenXRay",
            "Download/S.T.A.L.K.E.R", "S.T.A.L.K.E.R",
            "Download/S.T.A.L.K.E.R. Shadow of Chernobyl", "S.T.A.L.K.E.R. Shadow of Chernobyl",
        };
        // Candidates are tried in order, and the first directory holding any archive wins.
        for (String name : candidates) {
            File dir = new File(sdcard, name);
            if (archiveCount(dir) > 0) {
                return dir;
            }
        }
        // Fallback: one level deep under Download and the storage root.
        File[] roots = {new File(sdcard, "Download"), sdcard};
        for (File root : roots) {
            File[] children = root.listFiles();
            if (children == null) {
                continue;
            }
            // Looks only one level deep. Among several matching folders, the one picked depends on
            // listFiles() order.
            for (File child : children) {
                if (child.isDirectory() && archiveCount(child) > 0) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Our engine data lives in a single subdirectory, not loose in game dir. */
    static final String OWN_DIR = "openxray";

    /** The engine's config: tells it where everything lives relative to root. */
    static final String FSGAME = "fsgame_native.ltx";

    /** Root of the engine data (<game>/openxray). */
    static File ownDir(File root) {
        return new File(root, OWN_DIR);
    }

    /** Directory with the engine's own logs (openxray/appdata/logs). */
    static File logsDir(File root) {
        return new File(ownDir(root), "appdata/logs");
    }

    /** The newest engine log, or null. */
    static File lastLog(File root) {
        File[] logs = logsDir(root).listFiles();
        if (logs == null) {
            return null;
        }
        File newest = null;
        for (File file : logs) {
            if (file.getName().endsWith(".log")
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    /** Crash trace, in the logs directory. */
    static File crashFile(File root) {
        return new File(logsDir(root), "crash.txt");
    }

    /**
     * Human-readable cause of the last failed launch: a crash trace,
     * the fatal error text from the engine log, or the last log lines.
     */
    static String lastFailure(File root, long launchTime) {
        File crash = crashFile(root);
        StringBuilder text = new StringBuilder();
        // Files modified more than 2 seconds before launchTime are treated as leftovers from an
        // earlier launch and ignored. The same threshold is used for the engine log and early.txt.
        if (crash.exists() && crash.lastModified() >= launchTime - 2000) {
            String crashText = readText(crash);
            if (crashText != null && !crashText.trim().isEmpty()) {
                text.append(crashText.trim()).append("\n\n");
            }
        }
        File log = lastLog(root);
        // Adds the explanation only when a fresh crash trace exists but the engine log is missing
        // or older than this launch.
        if (text.length() > 0 && (log == null
                || log.lastModified() < launchTime - 2000)) {
            text.append("The game crashed before the engine started, so no log ")
                .append("was created. This is usually caused by corrupt or ")
                .append("incompatible game files. If your files are original ")
                .append("and intact, send this entire message, including lines ")
                .append("#00, #01, and the rest.\n\n");
        }
        if (log != null && log.lastModified() >= launchTime - 2000) {
            String tail = tail(log, 60);
            int at = fatalAt(tail);
            if (at >= 0) {
                // Shows the text from the fatal marker to the end of the 60-line tail. If no
                // marker is found, log lines are added only when a crash trace was already
                // appended.
                text.append(tail.substring(at));
            } else if (text.length() > 0) {
                text.append("Last log lines:\n").append(tail(log, 25));
            }
        } else {
            // No recent engine log: fall back to the early startup log.
            File early = new File(crash.getParentFile(), "early.txt");
            if (early.exists()
                    && early.lastModified() >= launchTime - 2000) {
                String tail = tail(early, 40);
                int at = fatalAt(tail);
                if (at >= 0) {
                    text.append(tail.substring(at));
                } else if (text.length() > 0) {
                    text.append("Last early startup log lines:\n").append(tail);
                }
            }
        }
        // Returns null when nothing from this launch explains the failure.
        return text.length() == 0 ? null : text.toString();
    }

    /** Where the "FATAL ERROR ..." lines start, or -1. */
    static int fatalAt(String text) {
        if (text == null) return -1;
        int at = text.indexOf("FATAL ERROR");
        // "FATAL ERROR" takes priority. "FATAL EXIT" is searched for only when it is absent.
        return at >= 0 ? at : text.indexOf("FATAL EXIT");
    }

    /** Last lines of a text file, headed by its path. */
    static String tail(File file, int lines) {
        if (file == null || !file.exists()) {
            // Returns a message instead of null. fatalAt() finds no marker in it.
            return "No log yet - the game has not been launched.";
        }
        ArrayDeque<String> last = new ArrayDeque<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                last.add(line);
                // Keeps only the last `lines` lines, so memory use is bounded by the limit rather
                // than the file size.
                if (last.size() > lines) {
                    last.removeFirst();
                }
            }
        } catch (IOException error) {
            return "Could not read " + file + ": " + error.getMessage();
        }
        // The output starts with the file's absolute path and a blank line.
        StringBuilder text = new StringBuilder(file.getAbsolutePath()).append("\n\n");
        for (String line : last) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    interface Progress {
        void onProgress(String status);
    }

    /** Graphics presets: cvars applied to user.ltx on selection. */
    static final int GFX_DEFAULT = 2;
    static final String PREF_GFX = "gfx_idx";
    static final String PREF_GFX_APPLIED = "gfx_applied";

    /** Renderer/quality cvars for each preset. */
    private static final String[][][] GFX = {
        { // 0 — low power
            {"r2_ssao", "st_opt_off"}, {"r2_sun_shafts", "st_opt_off"},
            {"r2_dof_enable", "off"}, {"r2_volumetric_lights", "off"},
            {"r3_volumetric_smoke", "off"}, {"r3_dynamic_wet_surfaces", "off"},
            {"r3_water_refl", "st_opt_off"}, {"r2_steep_parallax", "off"},
            {"r2_ls_bloom_fast", "on"}, {"r2_soft_water", "off"},
            {"r2_soft_particles", "off"}, {"r2_smap_size", "1024"},
            {"r2_sun_quality", "st_opt_low"}, {"r__tf_aniso", "2"},
            {"r__detail_density", "0.8"},
        },
        { // 1 — balanced
            {"r2_ssao", "st_opt_off"}, {"r2_sun_shafts", "st_opt_off"},
            {"r2_dof_enable", "off"}, {"r2_volumetric_lights", "off"},
            {"r3_volumetric_smoke", "off"}, {"r3_dynamic_wet_surfaces", "off"},
            {"r3_water_refl", "st_opt_low"}, {"r2_steep_parallax", "off"},
            {"r2_ls_bloom_fast", "on"}, {"r2_soft_water", "on"},
            {"r2_soft_particles", "on"}, {"r2_smap_size", "1536"},
            {"r2_sun_quality", "st_opt_low"}, {"r__tf_aniso", "4"},
            {"r__detail_density", "0.6"},
        },
        { // 2 — high
            {"r2_ssao", "st_opt_high"}, {"r2_sun_shafts", "st_opt_medium"},
            {"r2_dof_enable", "on"}, {"r2_volumetric_lights", "on"},
            {"r3_volumetric_smoke", "on"}, {"r3_dynamic_wet_surfaces", "on"},
            {"r3_water_refl", "st_opt_high"}, {"r2_steep_parallax", "on"},
            {"r2_ls_bloom_fast", "off"}, {"r2_soft_water", "on"},
            {"r2_soft_particles", "on"}, {"r2_smap_size", "2048"},
            {"r2_sun_quality", "st_opt_medium"}, {"r__tf_aniso", "4"},
            {"r__detail_density", "0.3"},
        },
    };

    static final String[] GFX_NAMES = {"Low power", "Balanced", "High"};

    /**
     * Frame-rate presets (launcher prefs; applied at launch via user.ltx).
     * -1 = VSync, 0 = no cap.
     */
    static final int FPS_DEFAULT = 3; // Display
    static final String PREF_FPS = "fps_idx";
    static final int[] FPS_LIMITS = {30, 45, 60, -1, 0}; // -1 = VSYNC
    static final String[] FPS_NAMES = {"30", "45", "60", "Display", "No cap"};

    /** Value of the selected frame-rate preset from FPS_LIMITS. */
    private static int fpsValue(Context context) {
        int index = context.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getInt(PREF_FPS, FPS_DEFAULT);
        // Clamps the stored index, so an out-of-range preference picks the first or last preset
        // instead of throwing.
        index = Math.max(0, Math.min(FPS_LIMITS.length - 1, index));
        return FPS_LIMITS[index];
    }

    /**
     * user.ltx rs_fps_limit value; VSync and "No cap" both use 501.
     */
    static int fpsLimit(Context context) {
        int fps = fpsValue(context);
        // Both VSync (-1) and "No cap" (0) map to 501. VSync is switched on separately through
        // fpsVSync().
        return fps <= 0 ? 501 : fps;
    }

    /** rs_v_sync for user.ltx: on only for "Display" (display refresh). */
    static boolean fpsVSync(Context context) {
        return fpsValue(context) == -1;
    }

    /**
     * Writes the controller bindings from launcher prefs into user.ltx as
     * bind_gpad / unbind_gpad lines, replacing stale ones.
     */
    static void applyGamepad(Context context, File userCfg) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // When custom bindings are off, user.ltx is left unchanged.
        if (!prefs.getBoolean("gpad_custom", false)) {
            return;
        }
        String text = readText(userCfg);
        if (text == null) {
            text = "";
        }
        List<String> kept = new ArrayList<>();
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            boolean stale = false;
            for (String[] action : GamepadActivity.ACTIONS) {
                // A bind line must have the action followed by a space. An unbind line must match
                // exactly, so other actions that share a prefix are kept.
                if (line.startsWith("bind_gpad " + action[0] + " ")
                        || line.equals("unbind_gpad " + action[0])) {
                    stale = true;
                    break;
                }
            }
            if (!stale) {
                // Keeps the original line, including its indentation.
                kept.add(raw);
            }
        }
        for (String[] action : GamepadActivity.ACTIONS) {
            String button = GamepadActivity.binding(prefs, action);
            // An empty binding becomes an explicit unbind_gpad line for that action.
            kept.add(button.isEmpty() ? "unbind_gpad " + action[0]
                    : "bind_gpad " + action[0] + " " + button);
        }
        StringBuilder out = new StringBuilder();
        for (String line : kept) {
            out.append(line).append('\n');
        }
        writeText(userCfg, out.toString());
    }

    /**
     * Applies the selected graphics preset to user.ltx. A preset is applied
     * only when it changes (tracked in prefs) so the player's manual
     * renderer/console tweaks survive later launches.
     */
    static void applyGraphics(Context context, File userCfg) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        int idx = prefs.getInt(PREF_GFX, GFX_DEFAULT);
        idx = Math.max(0, Math.min(GFX.length - 1, idx));
        int applied = prefs.getInt(PREF_GFX_APPLIED, -1);
        // Without a recorded preset, the current choice is stored and user.ltx is left as it is.
        // Only a later change of preset rewrites the cvars.
        if (applied == -1) {
            // First run: record the current preset without touching user.ltx.
            prefs.edit().putInt(PREF_GFX_APPLIED, idx).apply();
            return;
        }
        // One-time fix for a saved r__tf_aniso 8.
        if (!prefs.getBoolean("gfx_fix_aniso", false)) {
            String t = readText(userCfg);
            if (t != null && t.contains("r__tf_aniso 8")) {
                writeText(userCfg, t.replace("r__tf_aniso 8", "r__tf_aniso 4"));
            }
            prefs.edit().putBoolean("gfx_fix_aniso", true).apply();
        }
        // An unchanged preset leaves user.ltx alone, so the player's console edits survive later
        // launches.
        if (applied == idx) return;
        setUserSettings(userCfg, GFX[idx]);
        prefs.edit().putInt(PREF_GFX_APPLIED, idx).apply();
    }

    /**
     * Prepares everything in the game directory.
     * @param root    the game directory
     * @param width   current window width in pixels
     * @param height  current window height in pixels
     */
    static void prepare(Context context, File root, int width, int height,
            Progress progress) throws IOException {
        File ownDir = ownDir(root);
        File gamedata = new File(ownDir, "gamedata");
        File appdata = new File(ownDir, "appdata");
        // Creating appdata/logs also creates the openxray directory, which the stamp file is
        // written into.
        mkdirs(new File(appdata, "logs"));
        mkdirs(new File(appdata, "savedgames"));
        mkdirs(new File(appdata, "screenshots"));

        // The engine hierarchy is re-extracted whenever the apk changes.
        String stamp = apkStamp(context);
        File stampFile = new File(ownDir, ".overlay_stamp");
        // A missing stamp file reads as null and never equals the stamp. This forces extraction.
        boolean extracted = stamp.equals(readText(stampFile))
                && gamedata.isDirectory();
        if (!extracted) {
            progress.onProgress("Extracting engine files...");
            // Deletes the old tree first, so files dropped from the assets do not linger.
            deleteTree(gamedata);
            int[] count = {0};
            extractTree(context.getAssets(), "overlay", gamedata, count, progress);
            // The stamp is written only after a complete extraction. If extraction is interrupted,
            // it runs again on the next launch.
            writeText(stampFile, stamp);
        }

        // fsgame: regenerated on every launch.
        writeText(new File(root, FSGAME), fsgame());

        // user.ltx: merge our required settings into the saved one, with
        // vid_mode set to the current window size.
        setUserSettings(new File(appdata, "user.ltx"), new String[][]{
            {"vid_mode", width + "x" + height},
            // Render at full window resolution.
            {"r_render_scale", "1"},
            // Frame rate per preset; see fpsLimit().
            {"rs_fps_limit", Integer.toString(fpsLimit(context))},
            {"rs_v_sync", fpsVSync(context) ? "on" : "off"},
        });

        // Bind the controller as the user configured it.
        applyGamepad(context, new File(appdata, "user.ltx"));

        // Graphics preset (renderer/quality cvars). Skipped when unchanged so
        // manual console tweaks persist.
        applyGraphics(context, new File(appdata, "user.ltx"));
    }

    /** Contents of fsgame_native.ltx. */
    private static String fsgame() {
        return ";abbreviation           = recurs|notif|  root|                  add|        ext|            description\n"
                + "; Native OpenXRay engine (S.T.A.L.K.E.R. Shadow of Chernobyl 1.0004). Written by the launcher on each launch.\n"
                + "$app_data_root$         = true|  false| $fs_root$|            openxray\\appdata\\\n"
                + "$game_data$             = false| true|  $fs_root$|            openxray\\gamedata\\\n"
                + "$arch_dir$              = false| false| $fs_root$\n"
                + "$game_ai$               = true|  false| $game_data$|          ai\\\n"
                + "$game_spawn$            = true|  false| $game_data$|          spawns\\\n"
                + "$game_levels$           = true|  false| $game_data$|          levels\\\n"
                + "$game_meshes$           = true|  true|  $game_data$|          meshes\\|       *.ogf;*.omf|   Game Object files\n"
                + "$game_anims$            = true|  true|  $game_data$|          anims\\|        *.anm;*.anms|  Animation files\n"
                + "$game_dm$               = true|  true|  $game_data$|          meshes\\|       *.dm|          Detail Model files\n"
                + "$game_shaders$          = true|  true|  $game_data$|          shaders\\\n"
                + "$game_sounds$           = true|  true|  $game_data$|          sounds\\\n"
                + "$game_textures$         = true|  true|  $game_data$|          textures\\\n"
                + "$game_config$           = true|  false| $game_data$|          config\\\n"
                + "$textures$              = true|  true|  $game_data$|          textures\\\n"
                + "$level$                 = false| false| $game_levels$\n"
                + "$game_scripts$          = true|  false| $game_data$|          scripts\\|      *.script|      Game script files\n"
                + "$logs$                  = true|  false| $app_data_root$|      logs\\\n"
                + "$screenshots$           = true|  false| $app_data_root$|      screenshots\\\n"
                + "$game_saves$            = true|  false| $app_data_root$|      savedgames\\\n"
                + "$downloads$             = false| false| $app_data_root$\n";
    }

    /**
     * Sets the given settings in user.ltx: lines with the same key are
     * replaced, missing ones are appended, other lines are kept.
     */
    private static void setUserSettings(File file, String[][] settings)
            throws IOException {
        String text = readText(file);
        if (text == null) {
            // Starting contents when user.ltx does not exist yet.
            text = "rs_fullscreen on\nrs_always_active on\nmouse_sens 0.12\n";
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            // Blank lines are dropped, so the rewritten file has none.
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        for (String[] setting : settings) {
            boolean found = false;
            for (int i = 0; i < lines.size(); ++i) {
                // Replaces every line with this key, not just the first. The trailing space keeps
                // "r2_ssao" from matching a longer key that begins with the same text.
                if (lines.get(i).trim().startsWith(setting[0] + " ")) {
                    lines.set(i, setting[0] + " " + setting[1]);
                    found = true;
                }
            }
            if (!found) {
                lines.add(setting[0] + " " + setting[1]);
            }
        }
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            result.append(line).append('\n');
        }
        writeText(file, result.toString());
    }

    private static String apkStamp(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Changes whenever the apk is updated or reinstalled, which triggers re-extraction.
            // "unknown" stays constant and never triggers it.
            return info.versionCode + ":" + info.lastUpdateTime;
        } catch (Exception ignore) {
            return "unknown";
        }
    }

    private static void extractTree(AssetManager assets, String path, File target,
            int[] count, Progress progress) throws IOException {
        String[] children = assets.list(path);
        // assets.list() returns no children for a file, so a leaf is copied as a file. Anything
        // with children is recursed into as a directory.
        if (children == null || children.length == 0) {
            mkdirs(target.getParentFile());
            try (InputStream in = assets.open(path);
                    OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Reports progress every 50 files, e.g. at 50, 100, 150.
            if (++count[0] % 50 == 0) {
                progress.onProgress("Extracting engine files... " + count[0]);
            }
        } else {
            mkdirs(target);
            for (String child : children) {
                extractTree(assets, path + "/" + child, new File(target, child), count, progress);
            }
        }
    }

    private static void deleteTree(File file) {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are deleted first, because a directory can only be removed once it is empty.
        file.delete();
    }

    private static void mkdirs(File dir) throws IOException {
        // An existing directory is accepted. Failing to create one throws, which aborts prepare().
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create folder " + dir);
        }
    }

    static String readText(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at open time. If the file shrinks while being
            // read, only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int pos = 0;
            int read;
            while (pos < data.length && (read = in.read(data, pos, data.length - pos)) > 0) {
                pos += read;
            }
            return new String(data, 0, pos, StandardCharsets.UTF_8);
        } catch (IOException ignore) {
            return null;
        }
    }

    static void writeText(File file, String text) throws IOException {
        // Replaces the file's previous contents entirely.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
