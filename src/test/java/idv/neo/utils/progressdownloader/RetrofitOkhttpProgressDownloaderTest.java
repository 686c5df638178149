/*
 * Runs the shared tests against RetrofitOkhttpProgressDownloader, and adds a check that its
 * progress ends with a done update.
 */
package idv.neo.utils.progressdownloader;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetrofitOkhttpProgressDownloaderTest extends AbstractRetrofitDownloaderTest {

    /**
     * The file is null here, because each call names its own. Retries are 0, so failures reach the
     * listener at once.
     */
    private final RetrofitOkhttpProgressDownloader downloader = new RetrofitOkhttpProgressDownloader(server.url("/files/").toString(), null, false,
            RetrofitOkhttpProgressDownloader.DEFAULT_TIMEOUT, 0, listener);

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

    /** Its interceptor reports the reads of the body, ending with done. */
    @Test
    public void downloadReportsProgressUntilDone() throws Exception {
        downloadThousands();
        // The last event carries done, with the total equal to the length.
        assertEquals("update 3000/3000 done", listener.last());
    }
}
