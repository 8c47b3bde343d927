/*
 * Tests AsyncEpicRunner by giving it a request and a Mapper that holds only the plugins the epic
 * needs, then running the Robolectric main looper until the Answer handler records a reply. Each
 * test checks which callback fired, on which thread and how many times. A successful load arrives
 * on the main looper's thread and lands in the cache. A ResolveServer request fails with
 * NO_CONNECTIVITY when connectivity reports false. A request canceled while its loader is still
 * blocked ends in CANCELED, and the loader's late result never reaches the handler. The same
 * Mapper goes to the runner's constructor and to each handleRequest call.
 */
package com.melterio.core;

import android.os.Looper;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.epics.loadResource.LoadResource;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AsyncEpicRunnerTest {

    /** Records the one answer a request gets, and the thread it came on. */
    private static class Answer<T> extends EpicRunner.ResponseHandler<T> {
        T response;
        EpicException.EpicErrorCode errorCode;
        Thread thread;
        /**
         * Every callback increments this, so a result delivered after a cancel shows up as 2
         * rather than overwriting the first answer unnoticed.
         */
        int count;

        @Override
        public void handleResponse(T theResponse) {
            response = theResponse;
            thread = Thread.currentThread();
            count++;
        }

        @Override
        public void handleException(EpicException.EpicErrorCode code, String data) {
            errorCode = code;
            thread = Thread.currentThread();
            count++;
        }
    }

    /**
     * Polls for up to 5 seconds. Each pass runs whatever is queued on the main looper, where the
     * answers are expected, then sleeps 10 ms so background work can advance. On timeout it
     * returns quietly, and the caller's assertions then fail on the still-null fields.
     */
    private static void runMainLooperUntil(Answer<?> answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (answer.count == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void answersTheEpicsResponseOnTheMainThreadAndCachesIt() throws Exception {
        final Map<String, Object> cache = new HashMap<>();
        Mapper mapper = new Mapper();
        // The loader derives its result from the path, so "docs/a.png" yields "bytes of
        // docs/a.png", and both the response and the cache entry must equal that string.
        mapper.addValueForKey(ResourceLoader.class, (ResourceLoader) path -> "bytes of " + path);
        mapper.addValueForKey(ResourceCache.class, new ResourceCache() {
            public void addToCache(String key, Object resource) { cache.put(key, resource); }
            public Object getFromCache(String key) { return cache.get(key); }
            public void clear() { cache.clear(); }
        });
        LoadResource.Request request = new LoadResource.Request();
        request.resourceHref = "docs/a.png";
        Answer<LoadResource.Response> answer = new Answer<>();

        new AsyncEpicRunner<>(mapper).handleRequest(request, mapper, answer);
        runMainLooperUntil(answer);

        assertEquals("bytes of docs/a.png", answer.response.loadedResource);
        // The cache key is the request's resourceHref, as this lookup shows.
        assertEquals("bytes of docs/a.png", cache.get("docs/a.png"));
        assertSame(Looper.getMainLooper().getThread(), answer.thread);
    }

    @Test
    public void turnsAnEpicExceptionIntoHandleExceptionOnTheMainThread() throws Exception {
        Mapper mapper = new Mapper();
        // No loader or cache is registered here. Connectivity reporting false is enough for
        // ResolveServer to end in NO_CONNECTIVITY.
        mapper.addValueForKey(Connectivity.class, (Connectivity) () -> false);
        ResolveServer.Request request = new ResolveServer.Request();
        request.serverAddress = "portal.example";
        Answer<ResolveServer.Response> answer = new Answer<>();

        new AsyncEpicRunner<>(mapper).handleRequest(request, mapper, answer);
        runMainLooperUntil(answer);

        assertEquals(EpicException.EpicErrorCode.NO_CONNECTIVITY, answer.errorCode);
        assertSame(Looper.getMainLooper().getThread(), answer.thread);
    }

    @Test
    public void aCanceledRequestEndsInCanceledAndItsLateResultIsDropped() throws Exception {
        // The two latches fix the order. "started" proves the loader is already running in the
        // background before cancel(), and "release" lets it return only after cancel().
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Mapper mapper = new Mapper();
        mapper.addValueForKey(ResourceLoader.class, (ResourceLoader) path -> {
            started.countDown();
            try {
                // The bounded wait keeps the background thread from hanging if the test fails
                // before release is counted down.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return "late";
        });
        LoadResource.Request request = new LoadResource.Request();
        request.resourceHref = "big.bin";
        Answer<LoadResource.Response> answer = new Answer<>();

        EpicRunner.RequestController controller = new AsyncEpicRunner<>(mapper).handleRequest(request, mapper, answer);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        controller.cancel();
        release.countDown();
        runMainLooperUntil(answer);
        // After the CANCELED answer arrives, this waits and idles the looper once more. Any "late"
        // response the runner still posted would then be delivered and push count to 2.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();

        assertEquals(EpicException.EpicErrorCode.CANCELED, answer.errorCode);
        assertEquals(1, answer.count);
    }
}
