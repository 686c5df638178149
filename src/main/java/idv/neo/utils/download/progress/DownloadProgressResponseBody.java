/*
 * Counts bytes as the wrapped body is read and reports the counts to an optional listener, which
 * may be null. The metadata calls pass straight through to the wrapped body. source() builds its
 * reader once, so every consumer of the body reads through the same counting wrapper. Nothing here
 * calls exceptionUpdate.
 */
package idv.neo.utils.download.progress;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body and reports to the listener while its source is read: onPreExecute once
 * before the first read, then update after each read, with done set once the source is exhausted.
 */
public class DownloadProgressResponseBody extends ResponseBody {

    private final HttpUrl mUrl;
    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    /**
     * Created on the first source() call and reused afterwards, so the counters below are never
     * reset partway through a body.
     */
    private BufferedSource mBufferedSource;

    public DownloadProgressResponseBody(HttpUrl url, ResponseBody responseBody, ProgressListener progressListener) {
        mUrl = url;
        mResponseBody = responseBody;
        mProgressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mBufferedSource == null) {
            // The counting wrapper sits under Okio's buffer, so progress counts the bytes pulled
            // from the wrapped source, in whole reads, rather than the bytes a consumer has taken
            // out of the buffer so far.
            mBufferedSource = Okio.buffer(source(mResponseBody.source()));
        }
        return mBufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            // These are per-wrapper state, and because source() caches one wrapper they run over
            // the whole body.
            long totalBytesRead = 0L;
            boolean started = false;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // onPreExecute fires before the first underlying read, even when that read fails
                // or at once returns -1.
                if (!started) {
                    started = true;
                    if(null != mProgressListener)
                        mProgressListener.onPreExecute(mUrl, contentLength());
                }
                long bytesRead = super.read(sink, byteCount);
                // read() returns -1 when this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if(null != mProgressListener)
                    mProgressListener.update(mUrl, totalBytesRead, contentLength(), bytesRead == -1, null);
                return bytesRead;
            }
        };
    }

    public interface ProgressListener {

        void onPreExecute(HttpUrl url, long contentLength);

        void update(HttpUrl url, long totalBytes, long contentLength, boolean done, Exception e);

        void exceptionUpdate(HttpUrl url, Exception e);
    }
}
