/*
 * Downloads a file through Retrofit's default client, either whole or from a byte offset, and
 * writes it into a local file through a memory-mapped region. Calls run synchronously on the
 * caller's thread, and the body then goes to saveFile. With no progress interceptor, saveFile
 * reports progress itself: onPreExecute once with the body length, update after each chunk it
 * reads, and exceptionUpdate on any error. pause cancels the last call that was started.
 */
package idv.neo.utils.progressdownloader;

import android.util.Log;

import idv.neo.utils.download.progress.DownloadProgressResponseBody.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class RetrofitProgressDownloader {

    public static final String TAG = "RetrofitProgressDownloader";

    private Retrofit mRetrofit;
    private String mDownloadUrl;
    private File mDestination;
    private ProgressListener mProgressListener;
    private Call<ResponseBody> mCall;

    public RetrofitProgressDownloader(String url, File destination, boolean isdebug, int timeout, ProgressListener progressListener) {
        mDownloadUrl = url;
        mDestination = destination;
        mProgressListener = progressListener;

        // No client is set, so Retrofit creates a default OkHttp client. The base URL path must
        // end in '/', and an absolute @Url replaces it.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(mDownloadUrl)
                .build();
    }

    public void download(String downloadpath, File savefile) {

        mDestination = savefile;
        Call<ResponseBody> request = mRetrofit.create(DownloadInterface.class).downloadFromDynamicPath(downloadpath);
        mCall = request;
        try {
            Response<ResponseBody> response = request.execute();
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
        // For example, startsPoint 1000 sends "Range: bytes=1000-"; a 206 reply is written from
        // byte 1000, and a 200 reply from byte 0.
        Call<ResponseBody> request = mRetrofit.create(DownloadInterface.class).downloadFromDynamicPathAndRange("bytes=" + startsPoint + "-", downloadpath);
        mCall = request;
        try {
            Response<ResponseBody> response = request.execute();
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

    private void saveFile(HttpUrl url, ResponseBody body, long startsPoint) throws IOException {
        InputStream in = null;
        FileChannel channelOut = null;
        RandomAccessFile randomAccessFile = null;
        in = body.byteStream();
        // This is -1 when the length is unknown, and it still reaches onPreExecute before the
        // check below rejects it.
        long fileSize = body.contentLength();
        if(null != mProgressListener)
            mProgressListener.onPreExecute(url, fileSize);
        // using MappedByteBuffer for resume support
        try {
            randomAccessFile = new RandomAccessFile(mDestination, "rwd");
            channelOut = randomAccessFile.getChannel();
            if (fileSize < 0 || fileSize > Integer.MAX_VALUE) {
                throw new IOException("Invalid content length : " + fileSize);
            }
            // Drops bytes left past the new end by an earlier, longer file.
            randomAccessFile.setLength(startsPoint + fileSize);
            MappedByteBuffer mappedBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE, startsPoint, fileSize);
            Log.d(TAG, "saveFile startsPoint : " + startsPoint);
            Log.d(TAG, "saveFile contentLength : " + fileSize);
            byte[] buffer = new byte[1024];
            // total feeds the listener; fileSizeDownloaded is logged before it is increased, so
            // the first log in each pass shows the count up to the previous chunk.
            long fileSizeDownloaded = 0, total = 0;
            int len, timeCount = 1;
            long startTime = System.currentTimeMillis();
            while ((len = in.read(buffer)) != -1) {
                // Counts only the bytes of this response and not startsPoint: resuming at 1000
                // with 500 bytes left reports totals up to 500 of 500.
                total += len;
                // Reported before the overflow check, so a chunk that is then rejected has already
                // been counted.
                if(null != mProgressListener)
                    mProgressListener.update(url, total, fileSize, false, null);

                long currentTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "saveFile ... currentTime : " + currentTime);
                Log.d(TAG, "saveFile ... fileSizeDownloaded : " + fileSizeDownloaded);
                if (len > mappedBuffer.remaining()) {
                    throw new IOException("Response body exceeds content length : " + fileSize);
                }
                mappedBuffer.put(buffer, 0, len);

                // counts elapsed seconds for logging only
                if (currentTime > 1000 * timeCount) {
                    Log.d(TAG, "saveFile ... timeCount : " + timeCount);
                    timeCount++;
                    Log.d(TAG, "saveFile ... timeCount : " + timeCount);
                }
                fileSizeDownloaded += len;
                Log.d(TAG, "saveFile ... fileSizeDownloaded : " + fileSizeDownloaded);
            }
        } catch (IOException e) {
            Log.d(TAG, "saveFile Get Exception : " + e);
            // pause() cancels the running call. The error is reported and not rethrown.
            pause();
            if(null != mProgressListener)
                mProgressListener.exceptionUpdate(url, e);
        } finally {
            try {
                // in is set before the try, so it is never null here; the channel and the file are
                // null if opening failed.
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
     * Adds up, by recursion, the lengths of all files below f; a plain file gives its own length.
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


}
