/*
 * Checks the client builder against a MockWebServer that answers in the order responses were
 * queued. A fresh client is built for each call. The request count keeps growing across clients,
 * which makes the retry arithmetic visible. The Robolectric runner supplies android.util.Log,
 * which the interceptors write to, and ShadowLog captures those logs.
 */
package idv.neo.utils.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OkHttpClientMakerTest {

    /**
     * One server per test instance, shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Response get(OkHttpClient client) throws Exception {
        return client.newCall(new Request.Builder().url(server.url("/")).build()).execute();
    }

    @Test
    public void unsuccessfulResponsesAreTriedAgainUpToRetryCount() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        server.enqueue(new MockResponse().setBody("ok"));

        // With retrycount 1, the first two 500s are used up and the second one is returned, for 2
        // requests. With retrycount 2, the third 500 is retried and "ok" arrives, for a total of
        // 4.
        assertEquals(500, get(OkHttpClientMaker.getNewHttpClientBuilder(false, 3, 1).build()).code());
        assertEquals(2, server.getRequestCount());
        assertEquals("ok", get(OkHttpClientMaker.getNewHttpClientBuilder(false, 3, 2).build()).body().string());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void timeoutEndsSilentRequestWhichIsTriedAgain() throws Exception {
        // NO_RESPONSE accepts the request but never answers, so the read timeout ends it with a
        // SocketTimeoutException, an IOException that the interceptor retries.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        OkHttpClient client = OkHttpClientMaker.getNewHttpClientBuilder(false, 1, 1).build();
        // The timeout is given in seconds: 1 becomes 1000 ms.
        assertEquals(1000, client.connectTimeoutMillis());
        assertEquals(1000, client.writeTimeoutMillis());

        // The first silent response times out and the single retry receives "ok".
        assertEquals("ok", get(client).body().string());
        try {
            get(OkHttpClientMaker.getNewHttpClientBuilder(false, 1, 0).build());
            fail("no timeout");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void debugLogsHeadersButNotBodiesThroughLog() throws Exception {
        server.enqueue(new MockResponse().setBody("body-text"));
        server.enqueue(new MockResponse().setBody("body-text"));

        get(OkHttpClientMaker.getNewHttpClientBuilder(false, 3, 0).build()).close();
        // Without debug, a 200 on the first try logs nothing under the tag, since only retries
        // would.
        assertTrue(ShadowLog.getLogsForTag(OkHttpClientMaker.TAG).isEmpty());

        // Reading the body here shows it still streams at HEADERS level.
        assertEquals("body-text", get(OkHttpClientMaker.getNewHttpClientBuilder(true, 3, 0).build()).body().string());
        List<String> logs = ShadowLog.getLogsForTag(OkHttpClientMaker.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logs.toString(), logs.stream().anyMatch(msg -> msg.startsWith("--> GET")));
        assertTrue(logs.toString(), logs.stream().anyMatch(msg -> msg.startsWith("<-- 200")));
        // contains compares whole messages, so no log line may be exactly the body text.
        assertFalse(logs.toString(), logs.contains("body-text"));
    }
}
