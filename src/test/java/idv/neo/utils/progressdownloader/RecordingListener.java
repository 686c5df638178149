/*
 * Turns each callback into one line in events and opens latches that let test threads wait.
 * firstUpdate opens on the first update, finished on done or on an exception. Callbacks may come
 * from a download thread while a test reads the results, hence the synchronized list and the
 * volatile total.
 */
package idv.neo.utils.progressdownloader;

import idv.neo.utils.download.progress.DownloadProgressResponseBody.ProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

/** Records each call as a line, e.g. "pre 3000", "update 1024/3000", "update 3000/3000 done". */
class RecordingListener implements ProgressListener {

    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch firstUpdate = new CountDownLatch(1);
    final CountDownLatch finished = new CountDownLatch(1);
    /**
     * The total from the latest update, used to resume after a pause.
     */
    volatile long lastTotal;

    static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // (byte)(i * 31) alone repeats every 256 bytes. Adding i / 256 breaks that: byte 0 is
            // 0 but byte 256 is 1, so data shifted by a multiple of 256 still fails to compare
            // equal.
            data[i] = (byte) (i * 31 + i / 256);
        }
        return data;
    }

    @Override
    public void onPreExecute(HttpUrl url, long contentLength) {
        events.add("pre " + contentLength);
    }

    @Override
    public void update(HttpUrl url, long totalBytes, long contentLength, boolean done, Exception e) {
        lastTotal = totalBytes;
        events.add("update " + totalBytes + "/" + contentLength + (done ? " done" : ""));
        firstUpdate.countDown();
        if (done) {
            finished.countDown();
        }
    }

    @Override
    public void exceptionUpdate(HttpUrl url, Exception e) {
        // Records only the message, which the tests match by text.
        events.add("exception " + e.getMessage());
        finished.countDown();
    }

    /** Waits for done or an exception, as a caller of the asynchronous download does. */
    void await() throws InterruptedException {
        // Bounded at 10 seconds, so a download that never ends fails the test with the events seen
        // so far.
        if (!finished.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("download did not end: " + events);
        }
    }

    String last() {
        // Throws on an empty list, so it is only called once at least one event has been recorded.
        return events.get(events.size() - 1);
    }
}
