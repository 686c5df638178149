/*
 * Downloads a real file with each of the three downloaders in turn, writing each to its own
 * prefixed file in dest, then prints the three file lengths for comparison. ProgressDownloader
 * returns before it finishes, so run waits on its printer's latch. The two Retrofit downloaders
 * are called without waiting, as their shared tests do.
 */
package idv.neo.utils.progressdownloader;

import idv.neo.utils.download.progress.DownloadProgressResponseBody.ProgressListener;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, left out of the test run by its name. It downloads BASE + NAME into
 * FOLDER once with each downloader, or resumes each from N when -Dfrom=N is given:
 * mvn -B test -Dtest=DownloadExample -Durl=BASE/ -Dfile=NAME -Ddest=FOLDER [-Dfrom=N]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /** Prints each call it gets; ended counts down on done or an exception. */
    static class Printer implements ProgressListener {

        final String name;
        /**
         * Count 1: the first done or exception releases it, and later countDowns do nothing.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void onPreExecute(HttpUrl url, long contentLength) {
            System.out.println(name + " onPreExecute " + url + " contentLength " + contentLength);
        }

        @Override
        public void update(HttpUrl url, long totalBytes, long contentLength, boolean done, Exception e) {
            // For example "ProgressDownloader update 1024 / 3000", with " done" added on the last
            // update.
            System.out.println(name + " update " + totalBytes + " / " + contentLength + (done ? " done" : ""));
            if (done) {
                ended.countDown();
            }
        }

        @Override
        public void exceptionUpdate(HttpUrl url, Exception e) {
            System.out.println(name + " exceptionUpdate " + url + " " + e);
            ended.countDown();
        }
    }

    @Test
    public void run() throws Exception {
        // Must end with "/", because it serves both as the Retrofit base URL and as the prefix of
        // url + name.
        String url = System.getProperty("url");
        String name = System.getProperty("file");
        File dest = new File(System.getProperty("dest"));
        // When -Dfrom is absent it defaults to 0, which means a full download.
        long from = Long.parseLong(System.getProperty("from", "0"));

        File okhttpFile = new File(dest, "ProgressDownloader-" + name);
        Printer okhttpPrinter = new Printer("ProgressDownloader");
        new ProgressDownloader(url + name, okhttpFile, true, 3, 2, okhttpPrinter).download(from);
        // Waits with no time limit, so it blocks for good if neither done nor exceptionUpdate
        // arrives.
        okhttpPrinter.ended.await();

        File retrofitOkhttpFile = new File(dest, "RetrofitOkhttpProgressDownloader-" + name);
        // The Retrofit downloaders take the base URL here and the file name on each call.
        RetrofitOkhttpProgressDownloader retrofitOkhttp = new RetrofitOkhttpProgressDownloader(url, retrofitOkhttpFile, true,
                RetrofitOkhttpProgressDownloader.DEFAULT_TIMEOUT, 2, new Printer("RetrofitOkhttpProgressDownloader"));
        File retrofitFile = new File(dest, "RetrofitProgressDownloader-" + name);
        RetrofitProgressDownloader retrofit = new RetrofitProgressDownloader(url, retrofitFile, true, 3, new Printer("RetrofitProgressDownloader"));
        // A non-zero from resumes each file at that offset instead of downloading it whole.
        if (from == 0) {
            retrofitOkhttp.download(name, retrofitOkhttpFile);
            retrofit.download(name, retrofitFile);
        } else {
            retrofitOkhttp.downloadwithBreakPoint(name, retrofitOkhttpFile, from);
            retrofit.downloadwithBreakPoint(name, retrofitFile, from);
        }

        for (File file : new File[] {okhttpFile, retrofitOkhttpFile, retrofitFile}) {
            System.out.println(file + " : " + file.length() + " bytes");
        }
    }
}
