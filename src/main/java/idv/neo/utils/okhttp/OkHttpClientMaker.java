package idv.neo.utils.okhttp;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Builds the OkHttp clients of the downloaders.
 */
public class OkHttpClientMaker {

    public static final String TAG = "OkHttpClientMaker";

    /**
     * Timeouts of timeout seconds; a failed request (an IOException or an unsuccessful response)
     * is tried again up to retrycount more times. With isdebug, requests and responses are logged
     * at HEADERS level, so that bodies still stream to saveFile.
     */
    public static OkHttpClient.Builder getNewHttpClientBuilder(boolean isdebug, int timeout, int retrycount) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    for (int tryCount = 0; ; tryCount++) {
                        try {
                            Response response = chain.proceed(request);
                            if (response.isSuccessful() || tryCount >= retrycount) {
                                return response;
                            }
                            Log.d(TAG, "retry " + (tryCount + 1) + " after response : " + response.code());
                            response.close();
                        } catch (IOException e) {
                            if (tryCount >= retrycount) {
                                throw e;
                            }
                            Log.d(TAG, "retry " + (tryCount + 1) + " after IOException : " + e);
                        }
                    }
                });
        if (isdebug) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Log.d(TAG, message));
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(logging);
        }
        return builder;
    }
}
