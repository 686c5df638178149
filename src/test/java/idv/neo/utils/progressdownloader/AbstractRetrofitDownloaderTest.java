/*
 * Subclasses bind the three abstract hooks to one downloader whose base URL is the server's
 * /files/, and pass in the shared listener. Each test calls a hook and then checks the server's
 * recorded requests, the file bytes and the listener's events right away, without waiting on the
 * listener. JUnit builds a fresh instance for every test, so the server, the listener and its
 * events start empty each time.
 */
package idv.neo.utils.progressdownloader;

import static idv.neo.utils.progressdownloader.RecordingListener.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What both synchronous Retrofit downloaders do alike, each through its own subclass: resume,
 * pause() from another thread, and errors. The downloader's base URL is the server's /files/.
 */
public abstract class AbstractRetrofitDownloaderTest {

    /**
     * Gives each test new files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final MockWebServer server = new MockWebServer();
    final RecordingListener listener = new RecordingListener();

    /**
     * The path is relative to the /files/ base URL.
     */
    abstract void download(String path, File file);

    abstract void downloadwithBreakPoint(String path, File file, long startsPoint);

    abstract void pause();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Downloads 3000 bytes from /files/a.bin and checks the request and the file. */
    void downloadThousands() throws Exception {
        byte[] data = data(3000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        File file = tmp.newFile();
        download("a.bin", file);
        assertEquals("/files/a.bin", server.takeRequest().getPath());
        // The first event carries the length taken from the 3000-byte body.
        assertEquals("pre 3000", listener.events.get(0));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadWithBreakPointAsksForRangeAndKeepsEarlierBytes() throws Exception {
        byte[] data = data(3000);
        // The 206 body holds bytes 1000 to 2999, which is 2000 bytes. Added to the 1000 already on
        // disk, this must rebuild all 3000.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(data, 1000, 2000)));
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.copyOf(data, 1000));

        downloadwithBreakPoint("a.bin", file, 1000);

        // An open-ended range that starts at the break point.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // A server that ignores Range answers 200 with the whole file.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        // The file is reset to 1000 bytes. The whole-file 200 answer must still leave exactly 3000
        // bytes, not 4000.
        Files.write(file.toPath(), Arrays.copyOf(data, 1000));
        downloadwithBreakPoint("a.bin", file, 1000);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pauseFromAnotherThreadStopsDownloadAndBreakPointResumes() throws Exception {
        byte[] data = data(20000);
        // At 1024 bytes per 100 ms, the 20000 bytes take about two seconds, which leaves time to
        // pause mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        File file = tmp.newFile();
        // download() blocks this thread, so pause() has to come from another one once the first
        // update has arrived, or after 10 seconds.
        new Thread(() -> {
            try {
                listener.firstUpdate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            pause();
        }).start();

        download("a.bin", file);
        // A pause ends in exceptionUpdate, not in a done update.
        assertTrue(listener.last(), listener.last().startsWith("exception"));

        // Resumes from the last total that was reported before the pause.
        int from = (int) listener.lastTotal;
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(data, from, data.length - from)));
        downloadwithBreakPoint("a.bin", file, from);
        // The first recorded request is the paused one and the second is the resumed one.
        server.takeRequest();
        assertEquals("bytes=" + from + "-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void errorStatusMissingLengthAndFailedConnectionReachExceptionUpdate() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        download("a.bin", tmp.newFile());
        // A 404 yields a single exception event, with no pre event.
        assertEquals("[exception Unexpected response : 404]", listener.events.toString());

        // A chunked body has no Content-Length, so the length is -1.
        server.enqueue(new MockResponse().setChunkedBody("no length", 4));
        download("a.bin", tmp.newFile());
        assertEquals("exception Invalid content length : -1", listener.last());

        // With the server down, the connection is refused.
        server.shutdown();
        download("a.bin", tmp.newFile());
        assertTrue(listener.last(), listener.last().startsWith("exception Failed to connect"));
    }
}
