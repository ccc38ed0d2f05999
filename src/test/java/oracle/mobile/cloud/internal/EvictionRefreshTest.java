/*
 * Drives SynchronizerWorker against a local SyncServiceStub and checks three things: that eviction
 * removes cached rows and files, that a refresh fetches expired resources again and reports each
 * one to a SyncCacheLifeCycleListener, and that refresh policies start, stop and reconfigure a
 * timer on the main looper. The stub is static and reused by every test, while each test builds
 * fresh settings and re-initialises the worker from SynchronizerFactory. Requests finish on
 * callbacks, and cache writes finish later on the worker's scheduler. Helpers therefore block on
 * latches and on a marker task before reading the SyncStore.
 */
package oracle.mobile.cloud.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;
import oracle.mobile.cloud.stub.SyncServiceStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvictionRefreshTest {

    /**
     * One-shot callback: success or error counts the latch down once, and the fields are read only
     * after await returns.
     */
    static class Cb extends SynchronizerRequestCallback {
        final CountDownLatch done = new CountDownLatch(1);
        Object response; SyncError error;
        public void onSuccess(Object r, int s) { response = r; done.countDown(); }
        public void onError(SyncError e) { error = e; done.countDown(); }
    }

    /**
     * Records "uri" or "uri status" for each background update and "completed" for each refresh
     * round. events is a synchronized list because callbacks write it while the test thread reads
     * it.
     */
    static class Listener implements SyncCacheLifeCycleListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        volatile CountDownLatch completed = new CountDownLatch(1);
        public void onResourceRefreshed(SyncResource r) { }
        public void onResourceUpdatedInBackground(SyncResource r, SyncError e) {
            events.add(r.getUri() + (e == null ? "" : " " + e.getStatusCode()));
        }
        public void onCacheRefreshCompleted() { events.add("completed"); completed.countDown(); }
        /**
         * Fails unless a round completes within 10 s. It then installs a fresh latch, which is why
         * completed is volatile and can be awaited again.
         */
        void await() throws Exception { assertTrue(completed.await(10, TimeUnit.SECONDS)); completed = new CountDownLatch(1); }
        /** Advances the main looper by the interval until a round completes: the next round is posted after the listener hears. */
        void awaitRound(int seconds) throws Exception {
            // Up to 20 passes: each advances main-looper time by one interval and then waits 500
            // ms for the round, stopping early once the round is heard.
            for (int i = 0; i < 20 && completed.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
                completed.await(500, TimeUnit.MILLISECONDS);
            }
            await();
        }
    }

    /**
     * Created on the first setUp only and shared by all tests, so resources put by one test stay
     * on the stub.
     */
    static SyncServiceStub stub;
    SynchronizerWorker sync;
    SynchronizerSettings settings;
    SyncStore store;
    /**
     * EXPIRE_AFTER with 0, set in setUp, makes anything cached under it expired at once. The
     * refresh and evictAllExpiredResources checks depend on this.
     */
    SyncPolicy expiring = new SyncPolicy();

    @Before
    public void setUp() throws Exception {
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        if (stub == null) stub = new SyncServiceStub(0, null, null);
        settings = new SynchronizerSettings(stub.getUrl() + "/api", "demo");
        // The cast is needed for the worker-only calls used here, such as getScheduler and the
        // evict methods.
        sync = (SynchronizerWorker) SynchronizerFactory.getSynchronizer();
        sync.initialize(settings);
        store = SyncStoreManager.getManager().getSyncStore();
        expiring.setExpirationPolicy(SyncPolicy.EXPIRE_AFTER);
        expiring.setExpireAfter(0);
    }

    /**
     * Fails the test on a 10 s timeout or any error, and otherwise returns the response.
     */
    static Object call(Consumer<Cb> request) throws Exception {
        Cb cb = new Cb();
        request.accept(cb);
        assertTrue(cb.done.await(10, TimeUnit.SECONDS));
        assertNull(cb.error);
        return cb.response;
    }

    /** Caches an object, a collection of two and a file under the prefix, and waits for the lazy writers. */
    void cacheAll(String prefix, SyncPolicy policy) throws Exception {
        // Both list members sit under prefix/list/, so the collection fetch of prefix/list returns
        // them.
        stub.put("/api" + prefix + "/obj", "application/json", "{\"id\":\"obj\"}");
        stub.put("/api" + prefix + "/list/1", "application/json", "{\"id\":\"1\"}");
        stub.put("/api" + prefix + "/list/2", "application/json", "{\"id\":\"2\"}");
        stub.put("/api" + prefix + "/file", "text/plain", "text");
        call(cb -> sync.getJsonObject(prefix + "/obj", policy, cb));
        call(cb -> sync.getCollectionOfJsonObjects(prefix + "/list", policy, cb));
        call(cb -> sync.getFile(prefix + "/file", policy, cb));
        // Polls up to 200 × 20 ms = 4 s for the last member row, then drains the scheduler before
        // checking the file row.
        for (int i = 0; i < 200 && store.readResourceObject(prefix + "/list/2") == null; i++) Thread.sleep(20);
        drain();
        assertNotNull(store.readFileResource(prefix + "/file"));
    }

    /** Waits for the tasks queued on the scheduler, the lazy writers among them. */
    void drain() throws Exception {
        // Queues a marker task and waits up to 10 s for it to run.
        CountDownLatch marker = new CountDownLatch(1);
        sync.getScheduler().schedule(marker::countDown);
        assertTrue(marker.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void evictionRemovesRowsAndFilesAndReportsFailure() throws Exception {
        // Two prefixes let the /a evictions be checked against /b staying intact.
        cacheAll("/a", null);
        cacheAll("/b", null);
        ResourceFile file = store.readFileResource("/a/file");
        ResourceCollection list = store.readResourceCollection("/a/list", null, false);
        // Both the downloaded file and the collection's cache file exist on disk before eviction.
        assertTrue(new File(file.getFilePath()).exists() && new File(list.getCacheFilePath()).exists());

        sync.evictObject(store.readResourceObject("/a/obj"));
        sync.evictCollection(list);
        sync.evictFile(file);
        // After eviction the kind is 0, the member /a/list/1 went with its collection, and both
        // disk files are deleted.
        assertEquals(0, store.getCachedResourceKind("/a/obj"));
        assertNull(store.readResourceCollection("/a/list", null, false));
        assertNull(store.readResourceObject("/a/list/1"));
        assertNull(store.readFileResource("/a/file"));
        assertFalse(new File(file.getFilePath()).exists() || new File(list.getCacheFilePath()).exists());

        ResourceFile fileB = store.readFileResource("/b/file");
        // Eviction by URI handles a file and a collection; /b/obj is not named and stays.
        sync.evictResource("/b/file");
        sync.evictResource("/b/list");
        assertNull(store.readFileResource("/b/file"));
        assertFalse(new File(fileB.getFilePath()).exists());
        assertNull(store.readResourceCollection("/b/list", null, false));
        assertNotNull(store.readResourceObject("/b/obj"));

        // Fetching twice with changed content gives the second download a new path, different from
        // first.getFilePath().
        stub.put("/api/docs/a.txt", "text/plain", "one");
        ResourceFile first = (ResourceFile) call(cb -> sync.getFile("/docs/a.txt", null, cb));
        stub.put("/api/docs/a.txt", "text/plain", "two");
        call(cb -> sync.getFile("/docs/a.txt", null, cb));
        drain();
        String current = store.readFileResource("/docs/a.txt").getFilePath();
        assertNotEquals(first.getFilePath(), current);
        // Evicting through the stale first object still deletes the current file and the
        // /docs/a.txt row.
        sync.evictFile(first);
        assertFalse(new File(current).exists());
        assertNull(store.readFileResource("/docs/a.txt"));

        stub.put("/api/c/old", "application/json", "{\"id\":\"old\"}");
        // Cached under expiring, so it is expired at once. evictAllExpiredResources removes it and
        // keeps /b/obj, which was cached with the default policy.
        call(cb -> sync.getJsonObject("/c/old", expiring, cb));
        sync.evictAllExpiredResources();
        assertEquals(0, store.getCachedResourceKind("/c/old"));
        assertNotNull(store.readResourceObject("/b/obj"));

        // getUri throws, and evictObject must surface this as a SyncException whose message
        // carries "boom".
        JsonResourceObject broken = new JsonResourceObject() {
            public String getUri() { throw new IllegalStateException("boom"); }
        };
        try {
            sync.evictObject(broken);
            fail();
        } catch (SyncException e) {
            assertTrue(e.getMessage().contains("boom"));
        }
    }

    @Test
    public void refreshFetchesExpiredResourcesAgain() throws Exception {
        // All /r resources expire at once. /r/fresh, cached with the default policy, does not
        // expire and so must not appear in the events.
        cacheAll("/r", expiring);
        stub.put("/api/r/fresh", "application/json", "{\"id\":\"fresh\"}");
        call(cb -> sync.getJsonObject("/r/fresh", null, cb));
        stub.put("/api/r/gone", "application/json", "{\"id\":\"gone\"}");
        call(cb -> sync.getJsonObject("/r/gone", expiring, cb));
        // Removes /r/gone from the stub so its refresh gets 404. /r/obj is changed so the refetch
        // can be seen.
        stub.put("/api/r/gone", null, null);
        stub.put("/api/r/obj", "application/json", "{\"id\":\"obj\",\"v\":2}");

        Listener listener = new Listener();
        // Expects one event per expired resource, both list members included, /r/gone with its
        // 404, and "completed" as the last entry.
        sync.refreshStorage(listener);
        listener.await();
        assertEquals(new HashSet<>(Arrays.asList("/r/obj", "/r/list", "/r/list/1", "/r/list/2", "/r/file", "/r/gone 404",
                "completed")),
                new HashSet<>(listener.events));
        assertEquals("completed", listener.events.get(listener.events.size() - 1));
        assertTrue(((JsonResourceObject) store.readResourceObject("/r/obj")).getJson().contains("\"v\":2"));
        // The refreshed /r/obj holds the new JSON and is no longer expired; the 404 removed the
        // /r/gone row.
        assertFalse(store.readResourceObject("/r/obj").isExpired());
        assertNull(store.readResourceObject("/r/gone"));
    }

    @Test
    public void refreshPoliciesStartTimersAndRefreshConfigChangesThem() throws Exception {
        Listener listener = new Listener();
        // The listener is the settings callback. With the start-up policy, initialize itself runs
        // one round, which is awaited here.
        settings.setSynchronizerCallback(listener);
        settings.setRefreshPolicy(SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP);
        sync.initialize(settings);
        listener.await();

        settings.setRefreshPolicy(SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS);
        settings.setRefreshInterval(30);
        // Under the periodic policy initialize runs no round at once (count still 1). Each round
        // then arrives after 30 s of looper time.
        sync.initialize(settings);
        assertEquals(1, listener.completed.getCount());
        listener.awaitRound(30);
        listener.awaitRound(30);
        // Once the timer is stopped, a further 60 s of looper time brings no round within 300 ms.
        Platform.getInstance().stopRefreshTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(listener.completed.await(300, TimeUnit.MILLISECONDS));

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Sync-Refresh-Policy", "periodically-refresh-expired-items");
        headers.put("X-Sync-Refresh-Interval", "45");
        // Policy and interval are read from headers: 45 is copied into settings, and the next
        // round comes after 45 s.
        sync.setUpRefreshConfig(headers);
        assertEquals(45, settings.getRefreshInterval());
        listener.awaitRound(45);

        headers.put("X-Sync-Refresh-Policy", "no-such-policy");
        // An unknown policy name leaves the previous periodic policy in place.
        sync.setUpRefreshConfig(headers);
        assertEquals(SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS,
                settings.getRefreshPolicy());
        // Stops the timer again so none runs on after this test.
        Platform.getInstance().stopRefreshTimer();
    }
}
