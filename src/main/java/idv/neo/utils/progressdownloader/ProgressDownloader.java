/*
 * Downloads one URL into a local file, optionally resuming from a byte offset, and reports
 * progress through a listener. The constructor builds an OkHttp client whose interceptor wraps
 * every response body in DownloadProgressResponseBody, so progress is reported while saveFile
 * reads that body. download enqueues an asynchronous ranged request, and its callback passes the
 * response to saveFile, which writes it through a memory-mapped region of the destination. When no
 * listener is passed, progress goes to LISTENER, which relays onPreExecute and update to a static
 * list of weakly held listeners shared by every instance.
 */
package idv.neo.utils.progressdownloader;

import android.util.Log;

import idv.neo.utils.download.progress.DownloadProgressResponseBody;
import idv.neo.utils.download.progress.DownloadProgressResponseBody.ProgressListener;
import idv.neo.utils.okhttp.OkHttpClientMaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ProgressDownloader {

    public static final String TAG = "ProgressDownloader";

    private OkHttpClient mClient;
    private String mDownloadUrl;
    private File mDestination;
    private ProgressListener mProgressListener;
    /**
     * Holds the latest call started by download; pause cancels only this one, so an earlier call
     * that is still running is not reached.
     */
    private Call mCall;

    public ProgressDownloader(String url, File destination, boolean isdebug, int timeout, int retrycount, ProgressListener progressListener) {
        mDownloadUrl = url;
        mDestination = destination;
        // Without a listener of its own, the download reports to the registered listeners.
        mProgressListener = progressListener != null ? progressListener : LISTENER;
        // The interceptor reads mProgressListener from this instance, so every response fetched by
        // this client reports to the listener chosen above.
        mClient = OkHttpClientMaker.getNewHttpClientBuilder(isdebug, timeout, retrycount)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder().body(new DownloadProgressResponseBody(request.url(), originalResponse.body(), mProgressListener)).build();
                }).build();
    }

    /**
     * Asks for everything from startPoints onward: 1000 gives "bytes=1000-", and 0 asks for the
     * whole file. HTTP header names are case-insensitive, so the upper-case name still acts as
     * Range.
     */
    private Call newCall(long startPoints) {
        Request request = new Request.Builder()
                .url(mDownloadUrl)
                .header("RANGE", "bytes=" + startPoints + "-")
                .build();

        return mClient.newCall(request);
    }

    /**
     * Returns at once; OkHttp runs the request and this callback on its own background thread, so
     * saveFile and all listener calls happen off the caller's thread.
     */
    public void download(long startsPoint) {
        mCall = newCall(startsPoint);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors land here, and so does a cancel from pause that comes before the
                // response; either one is passed to the listener through exceptionUpdate.
                Log.e(TAG, "Call onFailure IOException : " + e);
                if(null != mProgressListener)
                    mProgressListener.exceptionUpdate(call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A server that ignores RANGE answers 200 with the whole file, which starts at 0.
                saveFile(response, response.code() == 206 ? startsPoint : 0);
            }
        });
    }

    public void pause() {
        if (mCall != null) {
            mCall.cancel();
        }
    }

    /**
     * Writes the body at [startsPoint, startsPoint + contentLength) of the destination and leaves
     * bytes before startsPoint untouched. The file is made to end where the body ends.
     */
    private void saveFile(Response response, long startsPoint) {
        InputStream in = null;
        FileChannel channelOut = null;
        RandomAccessFile randomAccessFile = null;
        ResponseBody body = response.body();
        in = body.byteStream();
        // using MappedByteBuffer for resume support
        try {
            // An error status such as 404 comes with an error page, which is not the file.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response : " + response.code());
            }
            // In "rwd" mode each write to the file content reaches the storage device
            // synchronously, and a missing file is created.
            randomAccessFile = new RandomAccessFile(mDestination, "rwd");
            channelOut = randomAccessFile.getChannel();
            long contentLength = body.contentLength();
            // A length of -1 means unknown, and FileChannel.map cannot map more than
            // Integer.MAX_VALUE bytes, so both cases are rejected before the file is resized.
            if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
                throw new IOException("Invalid content length : " + contentLength);
            }
            // Drops bytes left past the new end by an earlier, longer file.
            randomAccessFile.setLength(startsPoint + contentLength);
            // For example, startsPoint 1000 with contentLength 500 maps file bytes 1000 to 1499,
            // and each put lands at the matching file offset.
            MappedByteBuffer mappedBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE, startsPoint, contentLength);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // This is checked before put because an overflowing put throws
                // BufferOverflowException, which is unchecked and would slip past the IOException
                // catch below.
                if (len > mappedBuffer.remaining()) {
                    throw new IOException("Response body exceeds content length : " + contentLength);
                }
                mappedBuffer.put(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "save file Get Exception : " + e);
            // Cancels mCall so the transfer stops, then reports the error; the exception is not
            // rethrown to the OkHttp callback.
            pause();
            if(null != mProgressListener)
                mProgressListener.exceptionUpdate(response.request().url(), e);
        } finally {
            try {
                // in is set before the try, so it is never null here; the channel and the file are
                // null if opening the file failed.
                in.close();
                if (channelOut != null) {
                    channelOut.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "save finally IOException : " + e);
            }
        }

    }


    /**
     * Weak references let a listener be garbage-collected without unregistering itself; the list
     * synchronizes each single get, add and remove.
     */
    private static List<WeakReference<ProgressListener>> listeners =  Collections.synchronizedList(new ArrayList<WeakReference<ProgressListener>>());

    /**
     * Shared by every instance built without a listener, so all such downloads report to the same
     * registered listeners, each update carrying its own URL.
     */
    private static final ProgressListener LISTENER = new ProgressListener() {

        @Override
        public void onPreExecute(HttpUrl url, long contentLength) {

            if(listeners == null || listeners.size() == 0)
                return;
            for (int i = 0; i < listeners.size(); i++) {

                WeakReference<ProgressListener> listener = listeners.get(i);
                ProgressListener progressListener = listener.get();
                if(progressListener == null){
                    // Drops a cleared reference when it is found; the i-- keeps the loop on the
                    // element that has shifted into slot i.
                    listeners.remove(i--);
                    continue;
                }

                progressListener.onPreExecute(url, contentLength);
            }
        }

        @Override
        public void update(HttpUrl url, long totalBytes, long contentLength, boolean done, Exception e) {

            if(listeners == null || listeners.size() == 0)
                return;
            for (int i = 0; i < listeners.size(); i++) {

                WeakReference<ProgressListener> listener = listeners.get(i);
                ProgressListener progressListener = listener.get();
                if(progressListener == null){
                    listeners.remove(i--);
                    continue;
                }

                progressListener.update(url, totalBytes, contentLength, done, e);
            }
        }

        @Override
        public void exceptionUpdate(HttpUrl url, Exception e) {

        }
    };

    /**
     * Adds the listener only if this exact object, compared by identity, is not already
     * registered, so adding it twice keeps a single entry.
     */
    public static void addProgressListener(ProgressListener progressListener) {

        if(progressListener == null){
            return;
        }

        WeakReference<ProgressListener> listener = findProgressListener(progressListener);

        if(listener == null){
            listeners.add(new WeakReference<ProgressListener>(progressListener));
        }
    }

    public static void removeProgressListener(ProgressListener progressListener) {

        if(progressListener == null){
            return;
        }

        WeakReference<ProgressListener> listener = findProgressListener(progressListener);

        if(listener != null){
            listeners.remove(listener);
        }
    }

    /**
     * Compares referents with ==, not equals; a cleared reference returns null and therefore never
     * matches a live listener.
     */
    private static WeakReference<ProgressListener> findProgressListener(ProgressListener progressListener) {

        if(progressListener == null)
            return null;

        if(listeners == null || listeners.size() == 0)
            return null;

        for (int i = 0; i < listeners.size(); i++) {
            WeakReference<ProgressListener> listener = listeners.get(i);
            if(listener.get() == progressListener){
                return listener;
            }
        }

        return null;
    }
}
