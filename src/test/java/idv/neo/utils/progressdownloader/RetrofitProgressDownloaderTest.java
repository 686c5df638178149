/*
 * Runs the shared tests against RetrofitProgressDownloader, and adds a check on the form of its
 * updates.
 */
package idv.neo.utils.progressdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetrofitProgressDownloaderTest extends AbstractRetrofitDownloaderTest {

    /**
     * The file is null here, because each call names its own.
     */
    private final RetrofitProgressDownloader downloader = new RetrofitProgressDownloader(server.url("/files/").toString(), null, false, 3, listener);

    @Override
    void download(String path, File file) {
        downloader.download(path, file);
    }

    @Override
    void downloadwithBreakPoint(String path, File file, long startsPoint) {
        downloader.downloadwithBreakPoint(path, file, startsPoint);
    }

    @Override
    void pause() {
        downloader.pause();
    }

    /** Its own saveFile reports each byte count against the content length, never done. */
    @Test
    public void downloadReportsBytesCountingUpToLength() throws Exception {
        downloadThousands();
        assertEquals("update 3000/3000", listener.last());
        // subList skips the "pre 3000" event at index 0. Every later event must be an update
        // against 3000 with no done suffix.
        for (String event : listener.events.subList(1, listener.events.size())) {
            assertTrue(event, event.matches("update \\d+/3000"));
        }
    }
}
