/*
 * Drives the asynchronous ProgressDownloader against a MockWebServer. Each download is started and
 * the test then blocks in RecordingListener.await until done or an exception arrives, before it
 * checks the events and the file. It covers a full download, a resume from an offset, pausing, the
 * static listener registry and the error paths.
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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Every download in a test hits the same /file path, and the server answers with the responses
     * in queue order.
     */
    private String url() {
        return server.url("/file").toString();
    }

    @Test
    public void downloadWritesFileAndReportsProgressUntilDone() throws Exception {
        byte[] data = data(3000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        File file = tmp.newFile();
        RecordingListener listener = new RecordingListener();

        // Offset 0 asks for the whole file.
        new ProgressDownloader(url(), file, true, 3, 0, listener).download(0);
        listener.await();

        assertEquals("pre 3000", listener.events.get(0));
        // The last update pairs the total with the length and carries done.
        assertEquals("update 3000/3000 done", listener.last());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadFromOffsetAsksForRangeAndKeepsEarlierBytes() throws Exception {
        byte[] data = data(3000);
        // The 206 body holds bytes 1000 to 2999 of the 3000.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(data, 1000, 2000)));
        File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.copyOf(data, 1000));
        RecordingListener listener = new RecordingListener();

        new ProgressDownloader(url(), file, false, 3, 0, listener).download(1000);
        listener.await();

        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        // Progress counts only this response's 2000 bytes, not the 1000 already on disk.
        assertEquals("update 2000/2000 done", listener.last());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // A server that ignores RANGE answers 200 with the whole file.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        // The file is reset to 1000 bytes. The whole-file 200 answer must still rebuild exactly
        // the 3000 bytes.
        Files.write(file.toPath(), Arrays.copyOf(data, 1000));
        // A new listener, because the first one's latch is already released.
        RecordingListener whole = new RecordingListener();
        new ProgressDownloader(url(), file, false, 3, 0, whole).download(1000);
        whole.await();
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pauseCancelsRunningDownload() throws Exception {
        // Throttled to about two seconds in total, so the pause lands mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data(20000))).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        RecordingListener listener = new RecordingListener();
        ProgressDownloader downloader = new ProgressDownloader(url(), tmp.newFile(), false, 3, 0, listener);

        downloader.download(0);
        // Waits until bytes are flowing, so that pause cancels a running transfer rather than one
        // not yet started.
        listener.firstUpdate.await(10, TimeUnit.SECONDS);
        downloader.pause();
        listener.await();

        assertTrue(listener.last(), listener.last().startsWith("exception"));
    }

    @Test
    public void registeredListenersHearDownloadsUntilRemoved() throws Exception {
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setBody("second"));
        RecordingListener removed = new RecordingListener();
        RecordingListener kept = new RecordingListener();
        // The registry is static: registered listeners hear downloads built with a null listener
        // of their own.
        ProgressDownloader.addProgressListener(removed);
        try {
            new ProgressDownloader(url(), tmp.newFile(), false, 3, 0, null).download(0);
            removed.await();
            // "first" is 5 bytes.
            assertEquals("update 5/5 done", removed.last());
            int heard = removed.events.size();

            ProgressDownloader.removeProgressListener(removed);
            ProgressDownloader.addProgressListener(kept);
            new ProgressDownloader(url(), tmp.newFile(), false, 3, 0, null).download(0);
            kept.await();
            // "second" is 6 bytes. The removed listener's event count must not have grown.
            assertEquals("update 6/6 done", kept.last());
            assertEquals(heard, removed.events.size());
        } finally {
            // Both are removed even on failure, since the static registry would otherwise carry
            // them into other tests. Removing one twice is expected to be harmless.
            ProgressDownloader.removeProgressListener(removed);
            ProgressDownloader.removeProgressListener(kept);
        }
    }

    @Test
    public void errorStatusMissingLengthAndFailedConnectionReachExceptionUpdate() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        File file = tmp.newFile();
        RecordingListener notFound = new RecordingListener();
        new ProgressDownloader(url(), file, false, 3, 0, notFound).download(0);
        notFound.await();
        assertEquals("[exception Unexpected response : 404]", notFound.events.toString());
        // A 404 writes nothing to the file.
        assertEquals(0, file.length());

        server.enqueue(new MockResponse().setChunkedBody("no length", 4));
        RecordingListener listener = new RecordingListener();
        new ProgressDownloader(url(), tmp.newFile(), false, 3, 0, listener).download(0);
        listener.await();
        assertEquals("exception Invalid content length : -1", listener.last());

        // The URL is kept from before shutdown, so the request goes to a port that no longer
        // listens.
        String closed = url();
        server.shutdown();
        RecordingListener refused = new RecordingListener();
        new ProgressDownloader(closed, tmp.newFile(), false, 3, 0, refused).download(0);
        refused.await();
        assertTrue(refused.last(), refused.last().startsWith("exception"));
    }
}
