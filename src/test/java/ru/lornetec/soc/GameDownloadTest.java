/*
 * Runs GameDownload on the test thread against a LocalServer, writing into a JUnit temporary
 * folder, for three kinds of link: a folder of archives, one ZIP, and links that must end in
 * GameDownload.Fatal. JUnit makes a new instance for each test, so each test gets its own server
 * on a fresh port, and stop closes it afterwards.
 */
package ru.lornetec.soc;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final LocalServer server = new LocalServer();

    /**
     * Declared only because the server field's initializer can throw IOException, and a
     * constructor must declare checked exceptions thrown by field initializers.
     */
    public GameDownloadTest() throws IOException { }

    @After
    public void stop() {
        server.close();
    }

    private void download(String path) throws IOException {
        // The listener drops every callback and the AtomicBoolean is never set, so run either
        // finishes or throws on the test thread.
        new GameDownload(tmp.getRoot(), server.url(path), RuntimeEnvironment.getApplication()
                .getSharedPreferences("launcher", Context.MODE_PRIVATE), new GameDownload.Listener() {
            @Override public void onStatus(String status) { }
            @Override public void onProgress(String name, long done, long total) { }
        }, new AtomicBoolean()).run();
    }

    private void assertInstalled() throws IOException {
        for (int i = 0; i < 12; i++) {
            assertArrayEquals(LocalServer.archive(i), Files.readAllBytes(new File(tmp.getRoot(), LocalServer.name(i)).toPath()));
        }
        assertNull(GameFiles.checkArchives(tmp.getRoot()));
        // Exactly twelve entries means the download may leave nothing else in the folder, such as
        // partial files or the ZIP itself.
        assertEquals(12, tmp.getRoot().list().length);
    }

    private void fails(String path, String message) {
        try {
            download(path);
            fail("no error");
        } catch (IOException e) {
            // Passes only for a GameDownload.Fatal whose message contains the text, and the real
            // message becomes the assertion text. fail throws an AssertionError, which is not an
            // IOException, so a download that succeeds still fails the test.
            assertTrue(e.getMessage(), e instanceof GameDownload.Fatal && e.getMessage().contains(message));
        }
    }

    @Test
    public void folderLinkFetchesEachArchiveAndResumesAfterACut() throws IOException {
        for (int i = 0; i < 12; i++) server.files.put("/game/" + LocalServer.name(i), LocalServer.archive(i));
        // The first response for gamedata.db3 stops after 5 of its 16 bytes, and the entry is
        // removed at that moment. A second request gets the whole rest, so assertInstalled passes
        // only if the downloader resumes.
        server.cutOnceAt.put("/game/gamedata.db3", 5);
        download("/game");
        assertInstalled();
    }

    @Test
    public void zipLinkExtractsStoredAndDeflatedMembers() throws IOException {
        server.files.put("/all.zip", LocalServer.zip(12));
        download("/all.zip");
        assertInstalled();
    }

    @Test
    public void webPagesAndMissingArchivesAreFatal() throws IOException {
        server.files.put("/part.zip", LocalServer.zip(6));
        fails("/part.zip", "only 6 of 12 archives are present");
        for (int i = 0; i < 12; i++) server.files.put("/page/" + LocalServer.name(i), "<html>".getBytes());
        server.types.put("/page/gamedata.db0", "text/html");
        fails("/page/", "(a web page was returned)");
        server.files.put("/one/gamedata.db0", LocalServer.archive(0));
        fails("/one/gamedata.db0", "single archive");
    }
}
