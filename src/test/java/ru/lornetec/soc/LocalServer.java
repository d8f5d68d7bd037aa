/*
 * Serves byte arrays from an HTTP server inside the test process, for the download tests. Each
 * request is looked up by its path in three maps that tests fill before or during a download:
 * files for bodies, types for a Content-Type other than application/octet-stream, and cutOnceAt
 * for a byte count after which that response stops. The maps are concurrent because the handler
 * threads of the server read them while the test thread writes.
 */
package ru.lornetec.soc;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files served on 127.0.0.1 with byte ranges; a file may be cut once after some bytes. */
final class LocalServer implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();
    final Map<String, Integer> cutOnceAt = new ConcurrentHashMap<>();
    private final HttpServer http;

    LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0, to = body.length - 1;
            if (range != null) {
                // Only the form bytes=from-to is parsed: substring(6) drops "bytes=", and for
                // bytes=5- the split gives "5" and an empty end. With a 16-byte body, from is 5,
                // to stays 15, and Content-Range reads bytes 5-15/16.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            ex.getResponseHeaders().set("Content-Type", types.getOrDefault(ex.getRequestURI().getPath(), "application/octet-stream"));
            // The announced length is the whole range even when a cut then writes fewer bytes.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            // remove makes the cut apply to the first request for a path only, so later requests,
            // such as a resumed range, get complete bodies.
            Integer cut = cutOnceAt.remove(ex.getRequestURI().getPath());
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, cut != null ? cut : to - from + 1);
            } catch (IOException ignored) {
                // a cut: the client sees the body end early
            }
            ex.close();
        });
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** A plausible archive: one file-list chunk (id 1) of 8 bytes, tagged with n. */
    static byte[] archive(int n) {
        return new byte[]{1, 0, 0, 0, 8, 0, 0, 0, (byte) n, 2, 3, 4, 5, 6, 7, 8};
    }

    static String name(int i) {
        // i from 0 to 11 gives gamedata.db0 to gamedata.db9, then gamedata.dba and gamedata.dbb;
        // an i of 12 or more throws StringIndexOutOfBoundsException.
        return "gamedata.db" + "0123456789ab".charAt(i);
    }

    /** A ZIP of the first count archives, under game/: stored ones first, then deflated. */
    static byte[] zip(int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("game/"));
            for (int i = 0; i < count; i++) {
                ZipEntry e = new ZipEntry("game/" + name(i).toUpperCase());
                byte[] data = archive(i);
                // STORED entries need their size and CRC set before putNextEntry. With a count of
                // 12, entries 0 to 5 are stored and the rest are deflated.
                if (i < count / 2) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                z.putNextEntry(e);
                z.write(data);
            }
        }
        return bytes.toByteArray();
    }
}
