/*
 * Downloads a file through Retrofit, either whole or from a byte offset, on an OkHttp client that
 * uses this object as its interceptor, and writes it into a local file through a memory-mapped
 * region. download and downloadwithBreakPoint run the call synchronously on the caller's thread,
 * check the status, and pass the body to saveFile. While saveFile reads, the body wrapped by
 * intercept reports progress to mProgressListener. Errors from either the call or the copy go to
 * exceptionUpdate, and pause cancels the last call that either method started.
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
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class RetrofitOkhttpProgressDownloader implements Interceptor {

    public static final String TAG = "RetrofitOkhttpProgressDownloader";
    public static final int DEFAULT_TIMEOUT = 3;

    /**
     * Static, so each new instance replaces this client for the whole class; the Retrofit instance
     * built below keeps the client it was given.
     */
    private static OkHttpClient sClient;
    private Retrofit mRetrofit;
    private String mDownloadUrl;
    private File mDestination;
    private ProgressListener mProgressListener;
    private Call<ResponseBody> mCall;

    public RetrofitOkhttpProgressDownloader(String url, File destination, boolean isdebug, int timeout, int retrycount, ProgressListener progressListener) {
        mDownloadUrl = url;
        mDestination = destination;
        mProgressListener = progressListener;

        sClient = OkHttpClientMaker.getNewHttpClientBuilder(isdebug, timeout, retrycount).addInterceptor(this).build();

        // Retrofit rejects a base URL whose path does not end in '/'. Each @Url path is resolved
        // against this base, and an absolute URL replaces it.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(mDownloadUrl)
                .client(sClient)
                .build();
    }

    /**
     * Always writes from offset 0, and savefile becomes mDestination for later saves as well.
     */
    public void download(String downloadpath, File savefile) {

        mDestination = savefile;
        Call<ResponseBody> request = mRetrofit.create(DownloadInterface.class).downloadFromDynamicPath(downloadpath);
        mCall = request;
        try {
            // Blocks until the headers arrive; a cancel from pause on another thread surfaces as
            // an IOException, which the catch below handles.
            retrofit2.Response<ResponseBody> response = request.execute();
            // An error status such as 404 has no body().
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response : " + response.code());
            }
            saveFile(request.request().url(), response.body(), 0);
        } catch (IOException e) {
            Log.d(TAG, "Call Get Exception : " + e);
            if(null != mProgressListener)
                mProgressListener.exceptionUpdate(request.request().url(), e);
        }
    }

    public void pause() {
        if (mCall != null) {
            mCall.cancel();
        }
    }

    public void downloadwithBreakPoint(String downloadpath, File savefile, long startsPoint) {

        mDestination = savefile;
        // For example, startsPoint 1000 sends "Range: bytes=1000-", and a 206 reply is then
        // written into the file from byte 1000 onward.
        Call<ResponseBody> request = mRetrofit.create(DownloadInterface.class).downloadFromDynamicPathAndRange("bytes=" + startsPoint + "-", downloadpath);
        mCall = request;
        try {
            retrofit2.Response<ResponseBody> response = request.execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response : " + response.code());
            }
            // A server that ignores Range answers 200 with the whole file, which starts at 0.
            saveFile(request.request().url(), response.body(), response.code() == 206 ? startsPoint : 0);
        } catch (IOException e) {
            Log.d(TAG, "Call Get Exception : " + e);
            if(null != mProgressListener)
                mProgressListener.exceptionUpdate(request.request().url(), e);
        }
    }

    /**
     * IOExceptions inside the try are reported to the listener and swallowed. pause() cancels the
     * running call.
     */
    private void saveFile(HttpUrl url, ResponseBody body, long startsPoint) throws IOException {
        InputStream in = null;
        FileChannel channelOut = null;
        RandomAccessFile randomAccessFile = null;
        in = body.byteStream();
        // using MappedByteBuffer for resume support
        try {
            randomAccessFile = new RandomAccessFile(mDestination, "rwd");
            channelOut = randomAccessFile.getChannel();
            long contentLength = body.contentLength();
            // A length of -1 means unknown, and a single mapping is limited to Integer.MAX_VALUE
            // bytes, so such bodies are rejected before the file is resized.
            if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
                throw new IOException("Invalid content length : " + contentLength);
            }
            // Drops bytes left past the new end by an earlier, longer file.
            randomAccessFile.setLength(startsPoint + contentLength);
            // For example, startsPoint 1000 with a length of 500 maps file bytes 1000 to 1499.
            MappedByteBuffer mappedBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE, startsPoint, contentLength);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked before put, because an overflowing put throws the unchecked
                // BufferOverflowException, which the catch below would not handle.
                if (len > mappedBuffer.remaining()) {
                    throw new IOException("Response body exceeds content length : " + contentLength);
                }
                mappedBuffer.put(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.d(TAG, "saveFile Get Exception : " + e);
            pause();
            if(null != mProgressListener)
                mProgressListener.exceptionUpdate(url, e);
        } finally {
            try {
                // in is set before the try, so it is never null here; the channel and the file
                // stay null if opening the file failed.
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
     * Adds up, by recursion, the lengths of all files below f; for a plain file the result is just
     * that file's own length.
     */
    private static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size=f.length();
        }
        return size;
    }


    public interface DownloadInterface{

        @Streaming
        @GET
        Call<ResponseBody> downloadFromDynamicPathWithAuth(@Header("Authorization") String authorization, @Url String fileUrl);

        @Streaming
        @GET
        Call<ResponseBody> downloadFromDynamicPath(@Url String fileUrl);

        @Streaming
        @GET
        Call<ResponseBody> downloadFromDynamicPathAndRange(@Header("Range") String range, @Url String fileUrl);

        @Streaming
        @GET
        Call<ResponseBody> downloadFromDynamicPathAndRangeWithAuth(@Header("Authorization") String authorization, @Header("Range") String range, @Url String fileUrl);
    }

    /**
     * Progress is reported as the wrapped body is read, which happens inside saveFile's copy loop.
     * An error body is left unwrapped, as Retrofit reads it whole and no file is saved from it.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        if (!originalResponse.isSuccessful()) {
            return originalResponse;
        }
        return originalResponse.newBuilder().body(new DownloadProgressResponseBody(chain.request().url(), originalResponse.body(), mProgressListener)).build();
    }
}
