/*
 * Turns a pasted link into the twelve gamedata archives in dir in one of two ways: it fetches each
 * archive as its own file, or it streams one ZIP and extracts the matching members on the fly
 * without ever saving the ZIP. run resolves the link first. resolve either returns a ZIP item or
 * fills a list of per-file items, and then exactly one of downloadZip or downloadFolder runs.
 * Every request goes through open, which follows redirects by hand, publishes the live connection
 * for abort and checks the shared stop flag, so cancelling shows up as Cancelled anywhere. Plain
 * IOExceptions are retried with growing pauses, while Fatal and Cancelled end the run; resume
 * state is kept in .download_ partial files and, for a ZIP, in a SharedPreferences checkpoint
 * keyed by the link's hash.
 */
package ru.lornetec.soc;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the twelve game archives from a user-provided link.
 *
 * <p>Supported links:</p>
 * <ul>
 *   <li><b>Yandex Disk</b> – a public folder holding the archives, or a ZIP containing them;
 *       download links are obtained through the public-resources API.</li>
 *   <li><b>Google Drive</b> – only a single ZIP file; shared folders are rejected.</li>
 *   <li><b>Direct link</b> – a ZIP, or a folder URL under which each archive is fetched by name.</li>
 * </ul>
 *
 * <p>Downloads resume: each archive is written to a {@code .download_*} partial file, and for a
 * ZIP the offset of the next local header is checkpointed in {@link SharedPreferences}.
 * Requests carry HTTP range headers so a retry continues at the first missing byte; a response
 * other than 206 starts over.</p>
 */
final class GameDownload {

    /** Partial-file prefix; final archive names are lowercase {@code gamedata.dbN}. */
    static final String PART_PREFIX = ".download_";

    /**
     * Expected size of the installed game, 5.6 GB in decimal units. A ZIP download must find room
     * for at least this much, minus the archives already on disk.
     */
    private static final long GAME_BYTES = 5_600_000_000L;
    /**
     * Safety margin of 200 MiB (200 × 1,048,576 = 209,715,200 bytes) that checkSpace demands on
     * top of the bytes still to fetch.
     */
    private static final long MIN_FREE_BUFFER = 200L << 20;
    /**
     * Number of consecutive failed attempts without real progress that are allowed before
     * retryPause gives up with a Fatal.
     */
    private static final int MAX_RETRIES = 40;
    private static final String NO_SPACE = "Your phone is out of storage."
            + " Free up space and tap Download to resume.";

    /**
     * A plain GET on this endpoint lists a public resource and its _embedded items. The /download
     * suffix answers with JSON whose href field urlFor uses as the direct link.
     */
    private static final String YANDEX_API_URL =
            "https://cloud-api.yandex.net/v1/disk/public/resources";

    /**
     * The twelve expected names. Their count is the target that run checks, and for a folder link
     * resolveDirect derives one URL per name.
     */
    private static final String[] ARCHIVES = {"gamedata.db0", "gamedata.db1", "gamedata.db2",
            "gamedata.db3", "gamedata.db4", "gamedata.db5", "gamedata.db6", "gamedata.db7",
            "gamedata.db8", "gamedata.db9", "gamedata.dba", "gamedata.dbb"};

    /**
     * Called on the downloading thread. The total passed to onProgress can be zero or -1 when no
     * size is known.
     */
    interface Listener {
        void onStatus(String status);
        void onProgress(String name, long done, long total);
    }

    /**
     * One download target. size stays -1 when neither the provider nor the server reports a size,
     * and then every size comparison and the size-based space check are skipped.
     */
    private static final class Item {
        String url;       // direct download URL, or null for Yandex before resolving via API
        String path;      // path used when resolving through the Yandex API
        String name;
        long size = -1;
    }

    private final File dir;
    private final String link;
    private final SharedPreferences prefs;
    private final Listener ui;
    /**
     * Shared with the caller; once it is set, the next check() throws Cancelled.
     */
    private final AtomicBoolean stop;
    /**
     * The connection whose response is awaited or being read, published by open so abort can
     * disconnect it from another thread; volatile so that thread sees the latest one.
     */
    private volatile HttpURLConnection active;
    /**
     * Non-null only after resolveYandex. From then on urlFor asks the API for a link on every
     * attempt, and open stops turning 404/403/401/410 into its generic Fatal.
     */
    private String yandexKey;
    /**
     * Time of the last onProgress call, used to throttle reports.
     */
    private long lastReport;

    GameDownload(File dir, String link, SharedPreferences prefs, Listener ui, AtomicBoolean stop) {
        this.dir = dir;
        // Trimmed once, so every later use sees the same string, including the hash in the
        // checkpoint key.
        this.link = link.trim();
        this.prefs = prefs;
        this.ui = ui;
        this.stop = stop;
    }

    /**
     * May be called from another thread. The flag is set first, so when the disconnect makes the
     * worker's blocked call fail, open's catch or the next check() finds stop set and throws
     * Cancelled.
     */
    void abort() {
        stop.set(true);
        HttpURLConnection c = active;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Case-insensitive prefix match, so GAMEDATA.DB3 counts too. Callers lowercase the names
     * before saving files.
     */
    static boolean isArchiveName(String name) {
        return name.toLowerCase(Locale.ROOT).startsWith("gamedata.db");
    }

    /** Resolves the link into concrete downloads and runs them. */
    void run() throws IOException {
        // mkdirs is tried only when dir is not already a directory.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Fatal("Could not create folder " + dir);
        }
        ui.onStatus("Checking link...");
        List<Item> items = new ArrayList<>();
        Item zip = resolve(items);
        // A non-null ZIP item leaves items unused; otherwise items holds one entry per archive to
        // fetch.
        if (zip != null) {
            downloadZip(zip);
        } else {
            downloadFolder(items);
        }
        // Checked after both paths, because a ZIP or a folder can hold fewer than twelve matching
        // archives without any error along the way.
        int installed = GameFiles.archiveCount(dir);
        if (installed < ARCHIVES.length) {
            throw new Fatal("Download finished, but only " + installed
                    + " of " + ARCHIVES.length + " archives are present."
                    + " Make sure the link contains all gamedata.db0…gamedata.dbb files.");
        }
    }

    // ------------------------------------------------------------------- link parsing
    private Item resolve(List<Item> items) throws IOException {
        // Dispatch is by host alone: Yandex hosts first, then Google hosts, and any other host is
        // treated as a generic server.
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            throw new Fatal("The link must start with https://");
        }
        // Matches any disk.yandex.<domain> host, plus yadi.sk and its subdomains.
        if (host.contains("disk.yandex.") || host.equals("yadi.sk") || host.endsWith(".yadi.sk")) {
            return resolveYandex(items);
        }
        if (host.endsWith("drive.google.com") || host.endsWith("docs.google.com")
                || host.endsWith("drive.usercontent.google.com")) {
            return resolveGoogle(uri);
        }
        return resolveDirect(uri, items);
    }

    private Item resolveYandex(List<Item> items) throws IOException {
        // Setting yandexKey switches urlFor and open to their Yandex behaviour for the rest of
        // this run.
        yandexKey = link;
        // limit=1000 asks for up to 1000 folder entries in a single response.
        String url = YANDEX_API_URL + "?limit=1000&public_key=" + enc(yandexKey);
        JSONObject root = yandexJson(url);
        if ("file".equals(root.optString("type"))) {
            // The link points straight at a file: accept it only when it is the ZIP.
            String name = root.optString("name");
            if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                throw new Fatal("The link points to a single file (" + name
                        + "). Use a link to a folder containing gamedata.db0…dbb,"
                        + " or a ZIP containing them.");
            }
            Item zip = new Item();
            zip.name = name;
            zip.size = root.optLong("size", -1);
            // An empty path makes urlFor leave out the path parameter, so the public link itself
            // is downloaded.
            zip.path = "";
            return zip;
        }
        Item zip = yandexDir(root, items, 0);
        if (items.isEmpty() && zip == null) {
            throw new Fatal("No gamedata.db0…dbb files or ZIP containing them"
                    + " were found in the Yandex Disk folder.");
        }
        // Loose archives win over a ZIP: when any were found, returning null selects folder mode
        // with items.
        return items.isEmpty() ? zip : null;
    }

    /**
     * Scans one listing for subfolders, archives and the first ZIP at this level, and appends
     * archives to all with lowercase names. Subfolders are searched only while no archive has been
     * found, one API request per subfolder. The first subfolder that yields archives ends the
     * search.
     */
    private Item yandexDir(JSONObject res, List<Item> all, int depth) throws IOException {
        JSONObject embedded = res.optJSONObject("_embedded");
        JSONArray list = embedded == null ? null : embedded.optJSONArray("items");
        if (list == null) return null;
        Item zip = null;
        List<String> subdirs = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            String name = o.optString("name");
            String type = o.optString("type");
            String path = o.optString("path");
            if ("dir".equals(type)) {
                subdirs.add(path);
            } else if (isArchiveName(name)) {
                Item it = new Item();
                it.name = name.toLowerCase(Locale.ROOT);
                it.size = o.optLong("size", -1);
                it.path = path;
                all.add(it);
            } else if (zip == null && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                zip = new Item();
                zip.name = name;
                zip.size = o.optLong("size", -1);
                zip.path = path;
            }
        }
        if (!all.isEmpty()) {
            return null; // the folder itself holds the archives
        }
        // Only then descend: archives found in a subfolder are reached by a further call.
        for (String sub : subdirs) {
            // depth counts levels below the public root. Calls at depth 0 and 1 descend, so
            // archives are looked for at most two folder levels down.
            if (depth >= 2) {
                break;
            }
            JSONObject next = yandexJson(YANDEX_API_URL + "?limit=1000&public_key=" + enc(link)
                    + "&path=" + enc(sub));
            Item found = yandexDir(next, all, depth + 1);
            if (!all.isEmpty()) {
                return null;
            }
            // A ZIP at a shallower level keeps priority over one found in a subfolder.
            if (zip == null) {
                zip = found;
            }
        }
        return zip;
    }

    private Item resolveGoogle(Uri uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.contains("/folders/")) {
            throw new Fatal("Google Drive folders cannot be downloaded this way."
                    + " Pack gamedata.db0…dbb into one ZIP, enable link sharing,"
                    + " and paste the ZIP link.");
        }
        // The id is taken from ?id=… first, otherwise from the segment after "d"; for example
        // /file/d/ABC/view yields ABC.
        String id = uri.getQueryParameter("id");
        List<String> segments = uri.getPathSegments();
        for (int i = 0; id == null && i + 1 < segments.size(); i++) {
            if ("d".equals(segments.get(i))) {
                id = segments.get(i + 1);
            }
        }
        if (id == null || id.isEmpty()) {
            throw new Fatal("Could not read the Google Drive link: a file link is required.");
        }
        Item it = new Item();
        it.name = "google-drive.zip";
        // The item gets no size, so the space check happens later in streamZip, using the size
        // from the HTTP response.
        it.url = "https://drive.usercontent.google.com/download?id=" + enc(id)
                + "&export=download&confirm=t";
        return it;
    }

    private Item resolveDirect(Uri uri, List<Item> items) throws IOException {
        String lowerPath = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        Item zip = new Item();
        zip.name = "game.zip";
        zip.url = link;
        // A path ending in .zip is taken as a ZIP without asking the server.
        if (lowerPath.endsWith(".zip")) {
            return zip;
        }

        // Probe the response headers to tell a ZIP download from a folder link.
        String type = "";
        String disposition = "";
        try {
            // A one-byte range keeps the probe cheap while still returning the full response
            // headers.
            HttpURLConnection c = open(link, "bytes=0-0");
            type = header(c, "Content-Type");
            disposition = header(c, "Content-Disposition");
            c.disconnect();
        } catch (Cancelled cancelled) {
            // Cancelled is an IOException too, so it must be rethrown before the general catch
            // swallows it. Any other failure, including a Fatal status from open, leaves both
            // headers empty.
            throw cancelled;
        } catch (IOException ignored) {
            // Probe failed: treat the link as a folder.
        }
        // header() lowercases the values, so application/zip, or a disposition naming a .zip file,
        // both match.
        if (type.contains("zip") || disposition.contains(".zip")) {
            return zip;
        }

        String archiveName = lastSegment(lowerPath);
        if (isArchiveName(archiveName)) {
            throw new Fatal("This link points to a single archive."
                    + " Use a link to a folder containing all gamedata.db0…dbb files,"
                    + " or a ZIP containing them.");
        }
        // Otherwise the link names a folder: derive the archive URLs from it.
        String base = link.endsWith("/") ? link : link + "/";
        for (String name : ARCHIVES) {
            check();
            ui.onStatus("Checking " + name + "…");
            Item it = new Item();
            it.name = name;
            it.url = base + name;
            // remoteSize opens one connection per archive. A missing archive therefore usually
            // fails here, before any download starts, because open turns 404/403/401/410 into
            // Fatal outside Yandex.
            it.size = remoteSize(it.url);
            items.add(it);
        }
        return null;
    }

    // ----------------------------------------------------------- folder downloads
    private void downloadFolder(List<Item> items) throws IOException {
        // Finished files count by their size and unfinished ones by their partial length. For
        // example, three 500 MB files, one complete and one with a 200 MB partial, give
        // totalRemote 1500 MB, totalDone 700 MB and checkSpace(800 MB).
        long totalRemote = 0, totalDone = 0;
        for (Item it : items) {
            if (it.size > 0) totalRemote += it.size;
            File f = new File(dir, it.name);
            totalDone += it.size > 0 && f.length() == it.size
                    ? it.size : Math.max(0, new File(dir, PART_PREFIX + it.name).length());
        }
        // Skipped when no size is known at all, since the remaining amount cannot be computed.
        if (totalRemote > 0) {
            checkSpace(totalRemote - totalDone);
        }
        for (Item it : items) {
            File dest = new File(dir, it.name);
            if (it.size > 0 && dest.length() == it.size) {
                continue; // already complete
            }
            File tmp = new File(dir, PART_PREFIX + it.name);
            int failures = 0;
            while (true) {
                check();
                // before lets a failed attempt still count the bytes it appended to tmp.
                long before = tmp.length();
                long after;
                try {
                    after = downloadFile(it, tmp, totalDone, totalRemote);
                } catch (Cancelled | Fatal bad) {
                    throw bad;
                } catch (IOException io) {
                    if (noSpace(io)) {
                        throw new Fatal(NO_SPACE);
                    }
                    long moved = tmp.length() - before;
                    totalDone += moved;
                    // An attempt that moved more than 1 MiB (1,048,576 bytes) resets the retry
                    // budget, so a slow but working link is not abandoned after MAX_RETRIES short
                    // drops.
                    if (moved > (1 << 20)) {
                        failures = 0;
                    }
                    retryPause(failures++, io);
                    continue;
                }
                totalDone += after - before;
                // Deleted first because File.renameTo can fail when the destination exists.
                if (dest.exists() && !dest.delete()) {
                    throw new Fatal("Could not replace " + dest);
                }
                if (!tmp.renameTo(dest)) {
                    throw new Fatal("Could not save " + dest);
                }
                break;
            }
        }
    }

    /** Streams one file into {@code tmp}, resuming if it already holds bytes. */
    private long downloadFile(Item it, File tmp, long totalDone, long totalRemote)
            throws IOException {
        long have = tmp.length();
        // A partial longer than the expected size cannot belong to this file, so it is discarded.
        if (it.size > 0 && have > it.size) {
            tmp.delete();
            have = 0;
        }
        // An equal size means an earlier attempt finished but the rename never happened; returning
        // lets the caller rename it.
        if (it.size > 0 && have == it.size) {
            return have;
        }
        HttpURLConnection c = open(urlFor(it), have);
        // Only a 206 proves the server honoured the range; a 200 carries the whole file from byte
        // 0.
        boolean resumed = have > 0 && c.getResponseCode() == 206;
        long base = totalDone - have;
        if (!resumed) {
            have = 0; // server ignored the range (or this is a new file): start over
        }
        if (header(c, "Content-Type").startsWith("text/html")) {
            c.disconnect();
            throw new Fatal("Instead of " + it.name + ", the server returned a web page."
                    + " Make sure the link is publicly accessible.");
        }
        long done = have;
        byte[] buf = new byte[256 * 1024];
        // The output appends only when resuming. Otherwise FileOutputStream truncates tmp, and the
        // old bytes are overwritten from the start.
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(tmp, resumed)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                progress(it.name, base + done, totalRemote);
                check();
            }
        } finally {
            c.disconnect();
        }
        // A short body becomes a plain IOException, so downloadFolder retries and resumes from
        // tmp's new length.
        if (it.size > 0 && done != it.size) {
            throw new IOException("file ended at " + done + " of " + it.size + " bytes");
        }
        return done;
    }

    private void downloadZip(Item it) throws IOException {
        // The checkpoint key is derived from the link text. The companion key + "_size" remembers
        // the archive size, so a changed upload can be detected.
        String key = "dl_zip_offset_" + Integer.toHexString(link.hashCode());
        long progress = prefs.getLong(key, 0);
        // When no size was stored, the default equals it.size and the checkpoint is kept.
        if (it.size > 0 && prefs.getLong(key + "_size", it.size) != it.size) {
            progress = 0; // the archive behind this link changed
        }
        if (it.size > 0) {
            prefs.edit().putLong(key + "_size", it.size).apply();
            // On a fresh start, installed archives will be skipped during extraction, so their
            // bytes are subtracted. For example, size 5.0 GB, progress 0 and 2.0 GB installed give
            // max(3.0, 3.6) = 3.6 GB plus the buffer.
            long extra = progress == 0 ? archiveBytes() : 0;
            checkSpace(Math.max(it.size - progress - extra, GAME_BYTES - archiveBytes()));
        }
        int failures = 0;
        while (true) {
            check();
            try {
                streamZip(it, progress, key);
                // A resumed stream never sees the entries before the checkpoint, so an archive
                // that is still missing can only be found by a full pass. Archives that are
                // already complete get skipped by size on that pass.
                if (progress > 0 && GameFiles.archiveCount(dir) < ARCHIVES.length) {
                    // Resumed mid-archive but archives are still missing: start from the beginning.
                    prefs.edit().remove(key).apply();
                    progress = 0;
                    continue;
                }
                prefs.edit().remove(key).remove(key + "_size").apply();
                return;
            } catch (Cancelled | Fatal bad) {
                throw bad;
            } catch (IOException io) {
                if (noSpace(io)) {
                    // Progress is checkpointed; freeing space and retrying resumes here.
                    throw new Fatal(NO_SPACE);
                }
                // streamZip saves the offset of each local header as it reaches it, so this value
                // is where the next attempt resumes.
                long fresh = prefs.getLong(key, 0);
                if (fresh > progress) {
                    failures = 0; // real progress was made: keep retrying
                }
                progress = fresh;
                retryPause(failures++, io);
            }
        }
    }

    /** Sum of the archive sizes already installed. */
    private long archiveBytes() {
        // Adds up the lengths of the files with the archive prefix. Partial files start with
        // .download_, so they are not counted.
        long n = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (isArchiveName(f.getName())) n += f.length();
            }
        }
        return n;
    }

    private void streamZip(Item it, long progress, String key) throws IOException {
        // open sends bytes=progress- only when progress is greater than 0.
        HttpURLConnection c = open(urlFor(it), progress);
        if (progress > 0 && c.getResponseCode() != 206) {
            // The reset is local: ZipStream then starts counting at 0, and the first header
            // rewrites the checkpoint.
            progress = 0; // server ignored the range: the checkpoint is useless, start over
        }
        if (header(c, "Content-Type").startsWith("text/html")) {
            c.disconnect();
            throw new Fatal("A web page was returned instead of an archive."
                    + " In Google Drive, set access to Anyone with the link."
                    + " If sharing is enabled, Google may have temporarily limited downloads;"
                    + " try again later or use Yandex Disk.");
        }
        // total is the size of the whole ZIP. It serves as the progress total and as the end
        // marker in storedUntilDescriptor.
        long total = totalLength(c, progress);
        if (total <= 0 && it.size > 0) {
            total = it.size;
        }
        if (it.size <= 0 && total > 0) {
            // No size from the provider: checkpoint it from the HTTP response so a later retry
            // can notice an archive that changed behind the link.
            if (prefs.getLong(key + "_size", total) != total && progress > 0) {
                prefs.edit().remove(key).apply();
                c.disconnect();
                throw new IOException("the linked archive has changed - starting over");
            }
            prefs.edit().putLong(key + "_size", total).apply();
            if (progress == 0) {
                // Fresh start: require room for the whole archive, at least the full game size.
                try {
                    // Example: a 4.0 GB ZIP with 1.0 GB already installed needs max(4.0, 5.6) −
                    // 1.0 = 4.6 GB plus the buffer.
                    checkSpace(Math.max(total, GAME_BYTES) - archiveBytes());
                } catch (Fatal full) {
                    c.disconnect();
                    throw full;
                }
            }
        }
        try (ZipStream zin = new ZipStream(c.getInputStream(), progress)) {
            while (true) {
                check();
                long headerAt = zin.pos; // first byte free of all earlier entries: safe checkpoint
                // Saved before the header is parsed, so a failure anywhere inside this entry
                // resumes at the entry's start and downloads at most one member again.
                prefs.edit().putLong(key, headerAt).apply();
                Entry e;
                try {
                    e = readLocalHeader(zin);
                } catch (Fatal bad) {
                    // A bad signature exactly at the resumed offset means the checkpoint no longer
                    // points at a header. Clearing it turns the error into a retry from the start
                    // instead of a Fatal.
                    if (headerAt == progress && progress != 0) {
                        prefs.edit().remove(key).apply();
                        throw new IOException("the linked archive has changed - starting over");
                    }
                    throw bad;
                }
                if (e == null) {
                    break; // central directory: end of the member stream
                }
                String entryName = lastSegment(e.name);
                // Entries are matched by their last path segment, so archives in any folder of the
                // ZIP are extracted flat into dir. Directory entries are skipped.
                boolean extract = !e.name.endsWith("/") && isArchiveName(entryName);
                File target = extract ? new File(dir, entryName.toLowerCase(Locale.ROOT)) : null;
                // Only possible when the header gives the size. With a data descriptor usize is
                // -1, and the entry is extracted again.
                if (extract && e.usize >= 0 && target.length() == e.usize) {
                    extract = false; // already extracted by an earlier attempt
                }
                if (extract) {
                    ui.onStatus("Extracting " + target.getName());
                }
                File part = extract ? new File(dir, PART_PREFIX + target.getName()) : null;
                // Entries that are not extracted get null streams, and entryData just reads past
                // their data.
                OutputStream out = extract ? new FileOutputStream(part) : null;
                CRC32 crc = new CRC32();
                try {
                    long copied = entryData(e, zin, out, crc, target != null ? target.getName()
                            : entryName, total);
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                    if (extract) {
                        if (e.usize >= 0 && copied != e.usize) {
                            throw new IOException(target.getName() + ": " + copied
                                    + " bytes instead of " + e.usize);
                        }
                        // A zero CRC disables the comparison. For descriptor entries, entryData
                        // has already replaced the header value with the one read from the
                        // descriptor.
                        if (e.crc != 0 && crc.getValue() != e.crc) {
                            throw new Fatal(target.getName()
                                    + " is corrupt (checksum mismatch). Upload the ZIP again.");
                        }
                        if (target.exists() && !target.delete()) {
                            throw new Fatal("Could not replace " + target);
                        }
                        if (!part.renameTo(target)) {
                            throw new Fatal("Could not save " + target);
                        }
                    }
                } catch (IOException io) {
                    if (out != null) {
                        out.close();
                    }
                    // A partial written before the disk filled is deleted to give the space back.
                    // The checkpoint still points at this entry's header.
                    if (part != null && noSpace(io)) {
                        part.delete();
                    }
                    throw io;
                }
            }
        } finally {
            c.disconnect();
        }
    }

    // ------------------------------------------------------------- ZIP reading
    private static final class Entry {
        String name;
        int flags;
        int method;
        long csize;
        /**
         * csize and usize are -1 when the sizes follow the data in a descriptor.
         */
        long usize;
        long crc;
        /**
         * Set when the header carries a ZIP64 extra field; it selects 8-byte sizes in the data
         * descriptor.
         */
        boolean zip64;
    }

    /**
     * A sequential reader over the archive with a push-back buffer. {@link Inflater} may read
     * past the end of a compressed member, so the surplus is returned here before anything else
     * is read, keeping {@link #pos} at the offset of the next unread byte.
     */
    private static final class ZipStream extends InputStream {
        private final InputStream in;
        /**
         * Bytes pushed back and served before in; the valid range is back[backPos, backLen).
         */
        private byte[] back = new byte[0];
        private int backPos;
        private int backLen;
        /**
         * Offset within the whole ZIP of the next byte to be read, starting at the resume offset
         * passed to the constructor.
         */
        long pos;

        ZipStream(InputStream in, long pos) {
            this.in = new BufferedInputStream(in, 256 * 1024);
            this.pos = pos;
        }

        /**
         * Prepends data ahead of any bytes still pushed back and moves pos back by len. For
         * example, with pos at 1000, unreading 30 bytes gives pos 970, and the next read returns
         * those 30 bytes first.
         */
        void unread(byte[] data, int offset, int len) {
            byte[] merged = new byte[backLen - backPos + len];
            System.arraycopy(data, offset, merged, 0, len);
            System.arraycopy(back, backPos, merged, len, backLen - backPos);
            back = merged;
            backPos = 0;
            backLen = merged.length;
            pos -= len;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n;
            // While push-back bytes remain, a read returns only those, possibly fewer than len;
            // callers loop until they have what they need.
            if (backPos < backLen) {
                n = Math.min(len, backLen - backPos);
                System.arraycopy(back, backPos, b, off, n);
                backPos += n;
            } else {
                n = in.read(b, off, len);
                if (n <= 0) {
                    return -1;
                }
            }
            pos += n;
            return n;
        }

        /** Reads exactly {@code len} bytes. */
        byte[] bytes(int len) throws IOException {
            byte[] buf = new byte[len];
            int got = 0;
            // Loops because a single read may return fewer bytes, for example at the edge of the
            // push-back buffer.
            while (got < len) {
                int n = read(buf, got, len - got);
                if (n <= 0) {
                    throw new IOException("archive ended unexpectedly");
                }
                got += n;
            }
            return buf;
        }

        int readUnsignedShort() throws IOException {
            byte[] b = bytes(2);
            // Little-endian: the bytes 34 12 give 0x1234.
            return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
        }

        long readUnsignedInt() throws IOException {
            byte[] b = bytes(4);
            return (b[0] & 0xFFL) | ((b[1] & 0xFFL) << 8)
                    | ((b[2] & 0xFFL) << 16) | ((b[3] & 0xFFL) << 24);
        }

        long readUnsignedLong() throws IOException {
            return readLittleEndian64(bytes(8), 0);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /** Reads one local-file header; returns null when the central directory is reached. */
    private static Entry readLocalHeader(ZipStream in) throws IOException {
        long sig = in.readUnsignedInt();
        // Central-directory, end-of-central-directory and ZIP64 end records all mean that no more
        // local headers follow.
        if (sig == 0x02014b50 || sig == 0x06054b50 || sig == 0x06064b50) {
            return null;
        }
        // Any value other than the local-file-header signature means the data is not a member
        // header.
        if (sig != 0x04034b50) {
            throw new Fatal("This is not a ZIP archive, or it is corrupt."
                    + " Use a standard ZIP.");
        }
        in.readUnsignedShort();                 // version needed
        Entry e = new Entry();
        e.flags = in.readUnsignedShort();
        e.method = in.readUnsignedShort();
        in.readUnsignedInt();                   // DOS timestamp
        e.crc = in.readUnsignedInt();
        long csize = in.readUnsignedInt();
        long usize = in.readUnsignedInt();
        int nameLen = in.readUnsignedShort();
        int extraLen = in.readUnsignedShort();
        byte[] nameBytes = in.bytes(nameLen);
        // Bit 11 (0x800) marks UTF-8 names; otherwise ISO-8859-1 keeps every byte. Backslashes
        // become slashes, so lastSegment also works on names written with backslash separators.
        e.name = new String(nameBytes, (e.flags & 0x800) != 0
                ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)
                .replace('\\', '/');
        byte[] extra = in.bytes(extraLen);
        // Walks the extra field as records of id[2] len[2] data[len]. The 64-bit reads check at +
        // 8 against the end of the record, so a short record is never read past its end.
        for (int i = 0; i + 4 <= extra.length; ) {
            int id = (extra[i] & 0xFF) | ((extra[i + 1] & 0xFF) << 8);
            int len = ((extra[i + 2] & 0xFF) | ((extra[i + 3] & 0xFF) << 8));
            if (id == 0x0001) { // ZIP64 extended info
                e.zip64 = true;
                int at = i + 4;
                // In a ZIP64 record the uncompressed size comes first, then the compressed size.
                // Each one is present only when its 32-bit field holds 0xFFFFFFFF.
                if (usize == 0xFFFFFFFFL && at + 8 <= i + 4 + len) {
                    usize = readLittleEndian64(extra, at);
                    at += 8;
                }
                if (csize == 0xFFFFFFFFL && at + 8 <= i + 4 + len) {
                    csize = readLittleEndian64(extra, at);
                }
            }
            i += 4 + len;
        }
        e.csize = csize;
        e.usize = usize;
        // Bit 0 marks encryption.
        if ((e.flags & 1) != 0) {
            throw new Fatal("Password-protected archives are not supported."
                    + " Use a standard ZIP without a password.");
        }
        // entryData handles only stored (0) and deflate (8).
        if (e.method != 0 && e.method != 8) {
            throw new Fatal("Unsupported archive compression method (" + e.method
                    + "). Repack it as a standard ZIP (in 7-Zip: ZIP format, Deflate method).");
        }
        // Bit 3 means the header sizes and CRC are not usable. A size of -1 sends stored members
        // to storedUntilDescriptor and removes the csize limit for deflate.
        if ((e.flags & 8) != 0) {
            e.csize = -1; // sizes follow the data in a descriptor; resolved while reading
            e.usize = -1;
            e.crc = 0;
        }
        return e;
    }

    /**
     * Copies one member's data to {@code out} (pass null to skip it) and returns the number of
     * uncompressed bytes seen. Data descriptors are located by scanning: stored members until the
     * stream carries a descriptor signature pointing at the expected position, deflated members
     * until the decompressor reports its end, and the figures are filled back into {@code e}.
     */
    private long entryData(Entry e, ZipStream in, OutputStream out, CRC32 crc, String name,
                           long total) throws IOException {
        byte[] buf = new byte[128 * 1024];
        if (e.method == 0 && e.csize < 0) {
            return storedUntilDescriptor(e, in, out, crc, name, total);
        }
        if (e.method == 0) {
            // With a known csize, exactly that many bytes are copied, so the stream stops at the
            // next header.
            long remaining = e.csize;
            long copied = 0;
            while (remaining > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (n <= 0) {
                    throw new IOException("archive ended unexpectedly");
                }
                if (out != null) {
                    out.write(buf, 0, n);
                    crc.update(buf, 0, n);
                }
                remaining -= n;
                copied += n;
                // Progress is the position in the ZIP, not in the extracted file, so it matches
                // total.
                progress(name, in.pos, total);
                check();
            }
            return copied;
        }
        // nowrap=true because ZIP members hold raw deflate data without a zlib header.
        Inflater inflater = new Inflater(true);
        byte[] packed = new byte[64 * 1024];
        try {
            long copied = 0;
            long packedSeen = 0;
            int lastChunk = 0; // so we can unread() the deflate lookahead past this member
            while (!inflater.finished()) {
                if (inflater.needsInput()) {
                    // With a known csize, reads never go past the member's end. With an unknown
                    // csize, a full 64 KiB chunk can reach into the next header, and that part is
                    // pushed back by unread afterwards.
                    int want = e.csize >= 0
                            ? (int) Math.min(packed.length, e.csize - packedSeen) : packed.length;
                    // Reached when all csize bytes have been fed in but the deflate stream has not
                    // finished.
                    if (want <= 0) {
                        throw new IOException("compressed data ended unexpectedly");
                    }
                    lastChunk = in.read(packed, 0, want);
                    if (lastChunk <= 0) {
                        throw new IOException("archive ended unexpectedly");
                    }
                    packedSeen += lastChunk;
                    inflater.setInput(packed, 0, lastChunk);
                }
                int n;
                try {
                    n = inflater.inflate(buf);
                } catch (DataFormatException bad) {
                    throw new Fatal("Corrupt archive: " + bad.getMessage());
                }
                if (n > 0 && out != null) {
                    out.write(buf, 0, n);
                    crc.update(buf, 0, n);
                }
                copied += n;
                // Without this check, a stream that asks for a preset dictionary would loop
                // forever without producing output.
                if (n == 0 && inflater.needsDictionary()) {
                    throw new Fatal("Corrupt archive: a dictionary is required");
                }
                progress(name, in.pos, total);
                check();
            }
            // Bytes Inflater read past the deflate end stay unconsumed; give them back.
            int unused = inflater.getRemaining();
            if (unused > 0) {
                // The leftover bytes are the tail of the last chunk given to setInput, hence the
                // offset lastChunk - unused.
                in.unread(packed, lastChunk - unused, unused);
            }
            if ((e.flags & 8) != 0) {
                // Layout: optional signature, CRC, then the compressed and uncompressed sizes, 8
                // bytes each for ZIP64 and 4 otherwise. The sizes are read only to move past them;
                // usize comes from the count of bytes inflated.
                long crcValue = in.readUnsignedInt();
                if (crcValue == 0x08074b50) { // optional descriptor signature
                    crcValue = in.readUnsignedInt();
                }
                if (e.zip64) {
                    in.readUnsignedLong();
                    in.readUnsignedLong();
                } else {
                    in.readUnsignedInt();
                    in.readUnsignedInt();
                }
                e.crc = crcValue;
                e.usize = copied;
            }
            return copied;
        } finally {
            inflater.end();
        }
    }

    /**
     * Locates the end of a stored member whose descriptor sizes are unknown, by scanning for the
     * descriptor signature. A candidate is accepted only when the descriptor's uncompressed-size
     * field equals the number of bytes before it.
     */
    private long storedUntilDescriptor(Entry e, ZipStream in, OutputStream out, CRC32 crc,
                                       String name, long total) throws IOException {
        int descLen = e.zip64 ? 24 : 16;        // sig[4] crc[4] csize[n] usize[n]
        // The window holds one 128 KiB chunk plus room for a whole descriptor carried over from
        // the previous round.
        byte[] win = new byte[128 * 1024 + descLen];
        long flushed = 0;
        int carried = 0;                        // tail kept back to match across chunk edges
        while (true) {
            int n = in.read(win, carried, win.length - carried);
            if (n <= 0) {
                // With a known archive size, running out of data at or past it means no descriptor
                // exists. Otherwise the connection dropped, and the caller retries.
                if (total > 0 && in.pos >= total) {
                    // Reached the end of the whole archive without finding the descriptor.
                    throw new Fatal("Could not locate the end of an uncompressed file in the ZIP"
                            + " (the archive has no data signatures)."
                            + " Repack it with 7-Zip, or share a folder containing the game archives.");
                }
                throw new IOException("archive ended unexpectedly");
            }
            int avail = carried + n;
            for (int i = 0; i + descLen <= avail; i++) {
                // Looks for the descriptor signature bytes 50 4B 07 08, the little-endian form of
                // the 0x08074b50 checked in entryData.
                if (win[i] != 0x50 || win[i + 1] != 0x4b || win[i + 2] != 0x07 || win[i + 3] != 0x08) {
                    continue;
                }
                // The size at offset 8 must equal the number of bytes before the match (flushed +
                // i); for a stored member both sizes are equal. This rejects a signature that
                // appears by chance inside file data.
                long usize = e.zip64 ? readLittleEndian64(win, i + 8) : readLittleEndian32(win, i + 8);
                if (usize != flushed + i) {
                    continue;
                }
                if (out != null) {
                    out.write(win, 0, i);
                    crc.update(win, 0, i);
                }
                e.crc = readLittleEndian32(win, i + 4);
                e.usize = flushed + i;
                // The bytes after the descriptor belong to the next entry and are pushed back for
                // readLocalHeader.
                in.unread(win, i + descLen, avail - i - descLen);
                return e.usize;
            }
            // The last descLen - 1 bytes cannot yet hold a whole descriptor, so they are kept and
            // scanned again with the next chunk. For example, a full window of 131,088 bytes and a
            // 16-byte descriptor write out 131,073 bytes and carry 15.
            carried = Math.min(avail, descLen - 1); // keep a window short of a full descriptor
            int safe = avail - carried;
            if (out != null) {
                out.write(win, 0, safe);
                crc.update(win, 0, safe);
            }
            flushed += safe;
            System.arraycopy(win, safe, win, 0, carried);
            progress(name, in.pos, total);
            check();
        }
    }

    private static long readLittleEndian32(byte[] b, int at) {
        // Unsigned little-endian 32-bit value widened to long, so 0xFFFFFFFF stays positive.
        return (b[at] & 0xFFL) | ((b[at + 1] & 0xFFL) << 8)
                | ((b[at + 2] & 0xFFL) << 16) | ((b[at + 3] & 0xFFL) << 24);
    }

    private static long readLittleEndian64(byte[] b, int at) {
        long r = 0;
        // Builds the value from the most significant byte (at + 7) down, so the bytes 01 00 00 00
        // 00 00 00 00 give 1.
        for (int i = 7; i >= 0; i--) {
            r = (r << 8) | (b[at + i] & 0xFF);
        }
        return r;
    }

    // ------------------------------------------------------- connections & helpers
    /** Direct download URL for an item, resolving through the Yandex API when needed. */
    private String urlFor(Item it) throws IOException {
        // Outside Yandex, the stored URL is used as is.
        if (yandexKey == null) {
            return it.url;
        }
        // A new download link is requested on every attempt, so each retry starts from a newly
        // issued href.
        String url = YANDEX_API_URL + "/download?public_key=" + enc(yandexKey)
                + (it.path == null || it.path.isEmpty() ? "" : "&path=" + enc(it.path));
        String href = yandexJson(url).optString("href");
        if (href.isEmpty()) {
            throw new IOException("Yandex Disk did not provide a file link");
        }
        return href;
    }

    private JSONObject yandexJson(String url) throws IOException {
        HttpURLConnection c;
        try {
            c = open(url, 0);
        } catch (HttpError e) {
            // While yandexKey is set, open leaves these statuses to HttpError, so they get
            // Yandex-specific messages here.
            if (e.code == 404) {
                throw new Fatal("Yandex Disk could not find the linked file."
                        + " Make sure the link is public and has not been deleted.");
            }
            if (e.code == 403 || e.code == 410) {
                throw new Fatal("Yandex Disk denied access to this link (" + e.code + ").");
            }
            throw e;
        }
        try (InputStream in = c.getInputStream()) {
            byte[] body = readAll(in);
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException bad) {
            // A body that is not JSON becomes a plain IOException, which the callers' retry loops
            // handle.
            throw new IOException("unrecognized Yandex Disk response");
        } finally {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String url, long offset) throws IOException {
        // An offset of 0 sends no Range header, so the request asks for the whole body.
        return open(url, offset > 0 ? "bytes=" + offset + "-" : null);
    }

    private HttpURLConnection open(String url, String range) throws IOException {
        // Redirects are followed by hand so the Range header is sent again to each location.
        for (int hop = 0; hop < 10; hop++) {
            check();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) StalkerMobile");
            c.setRequestProperty("Accept-Encoding", "identity"); // raw bytes, no compression
            if (range != null) {
                c.setRequestProperty("Range", range);
            }
            // Published before the blocking getResponseCode, so abort can disconnect it.
            active = c;
            int code;
            try {
                code = c.getResponseCode();
            } catch (IOException failed) {
                check(); // abort() disconnects in-flight requests to unblock the worker thread
                throw failed;
            }
            // 304 has no Location to follow, so it is returned to the caller like any other status
            // below 400.
            if (code >= 300 && code < 400 && code != 304) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) {
                    throw new IOException("redirect without a destination");
                }
                // Resolves a relative Location against the current URL.
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // The full body that follows arrives as a 200, and callers detect it by the missing
            // 206.
            if (code == 416 && range != null) {
                // Range not satisfiable: request again without it.
                c.disconnect();
                range = null;
                continue;
            }
            if (code >= 400) {
                c.disconnect();
                // Only for API URLs; a 429 from a download host falls through to HttpError and is
                // retried.
                if (code == 429 && url.startsWith(YANDEX_API_URL)) {
                    throw new Fatal("Yandex Disk has reached today's download limit"
                            + " for this link. Try tomorrow, or publish a new copy"
                            + " with a new link.");
                }
                if (code == 404 || code == 403 || code == 401 || code == 410) {
                    if (yandexKey == null) {
                        throw new Fatal("File unavailable at this link (server returned "
                                + code + ").");
                    }
                }
                throw new HttpError(code, url);
            }
            return c;
        }
        throw new IOException("too many redirects");
    }

    /** Size of a file behind a URL, or -1 when the server will not say. */
    private long remoteSize(String url) throws IOException {
        HttpURLConnection c = open(url, "bytes=0-0");
        try {
            if (header(c, "Content-Type").startsWith("text/html")) {
                throw new Fatal("No archive at " + url + " (a web page was returned).");
            }
            // A 206 means the range was honoured and the total is in Content-Range. Otherwise the
            // result is the 200 body's length, or -1 when it is absent.
            return c.getResponseCode() == 206 ? totalLength(c, 0) : c.getContentLengthLong();
        } finally {
            c.disconnect();
        }
    }

    /** Total size of the whole file from a 200 or a {@code Content-Range} response. */
    private static long totalLength(HttpURLConnection c, long offset) {
        String range = c.getHeaderField("Content-Range");
        if (range != null) {
            int slash = range.lastIndexOf('/');
            if (slash > 0) {
                try {
                    // For example, bytes 0-0/5368709120 gives 5368709120.
                    return Long.parseLong(range.substring(slash + 1).trim());
                } catch (NumberFormatException ignored) {
                    // Unusual "bytes x-y/*" form: fall through to the content length.
                }
            }
        }
        long len = c.getContentLengthLong();
        // Without a parsable total, a range response's body covers only the part from offset on,
        // so offset is added back: 300 bytes sent from offset 700 give 1000.
        return len > 0 ? len + (c.getHeaderField("Content-Range") != null ? offset : 0) : -1;
    }

    private void check() throws Cancelled {
        if (stop.get()) {
            throw new Cancelled();
        }
    }

    /** Waits before the next retry, failing fast when out of attempts. */
    private void retryPause(int failures, IOException last) throws IOException {
        // failures counts consecutive attempts, so the 41st failure (failures = 40) ends the
        // download.
        if (failures >= MAX_RETRIES) {
            throw new Fatal("Download failed: " + last.getMessage());
        }
        // The pause grows by 2 s per failure up to 30 s: 2 s, 4 s, 6 s…, reaching 30 s when
        // failures is 14.
        int wait = Math.min(30, 2 + 2 * failures);
        // Sleeping in 1 s steps lets a stop request end the wait within a second, and the status
        // line counts down.
        while (wait-- > 0) {
            check();
            ui.onStatus("Connection lost (" + last.getMessage()
                    + "); retrying in " + (wait + 1) + " s...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interrupted) {
                // An interrupt is treated like the user stopping the download.
                throw new Cancelled();
            }
        }
    }

    private static boolean noSpace(IOException e) {
        // String.valueOf turns a null message into "null", so the contains calls always have a
        // string. The check relies on the error text reported by the platform.
        String msg = String.valueOf(e.getMessage());
        return msg.contains("ENOSPC") || msg.contains("No space left");
    }

    /** Fails early when the free space cannot hold the bytes still to be fetched. */
    private void checkSpace(long remaining) throws Fatal {
        long free = dir.getUsableSpace();
        // Zero or negative remaining never fails, for example when everything is already on disk.
        if (remaining > 0 && free < remaining + MIN_FREE_BUFFER) {
            // Amounts are shown in decimal gigabytes (1e9 bytes) with one decimal and a comma, so
            // 3.6e9 bytes appears as 3,6.
            throw new Fatal(String.format(Locale.ROOT,
                    "Not enough space: %.1f GB more required, %.1f GB available.",
                    remaining / 1e9, free / 1e9).replace('.', ','));
        }
    }

    private void progress(String name, long done, long total) {
        long now = System.currentTimeMillis();
        // At most one report every 250 ms. lastReport starts at 0, so the first call always
        // reports.
        if (now - lastReport < 250) {
            return;
        }
        lastReport = now;
        ui.onProgress(name, done, total);
    }

    private static String header(HttpURLConnection c, String name) {
        String v = c.getHeaderField(name);
        // Lowercased, and empty instead of null, so callers can use startsWith and contains
        // directly.
        return v == null ? "" : v.toLowerCase(Locale.ROOT);
    }

    private static String lastSegment(String path) {
        int slash = path.lastIndexOf('/');
        // A path without a slash is returned whole; "a/b/" gives an empty string.
        return slash < 0 ? path : path.substring(slash + 1);
    }

    private static String enc(String s) {
        try {
            // Java guarantees UTF-8 support, so the fallback that returns s unchanged is not
            // expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception never) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        // Reads until the stream reports end of data.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** An HTTP error status returned by the server. */
    static final class HttpError extends IOException {
        /**
         * The HTTP status, read by yandexJson to choose a message.
         */
        final int code;

        HttpError(int code, String url) {
            super("server returned " + code);
            this.code = code;
        }
    }

    /** The user stopped the download. */
    static final class Cancelled extends IOException {
        Cancelled() {
            // Subclasses IOException so it passes through the same throws clauses. Each retry loop
            // catches it before its IOException handler and rethrows it.
            super("stopped");
        }
    }

    /** An unrecoverable problem, phrased for the player. */
    static final class Fatal extends IOException {
        Fatal(String msg) {
            // Every retry loop rethrows it unchanged, so one Fatal ends the run with this message.
            super(msg);
        }
    }
}
