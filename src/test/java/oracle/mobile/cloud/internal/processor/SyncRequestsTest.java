/*
 * Runs SynchronizerWorker requests against a SyncServiceStub that requires credentials "u"/"p". It
 * checks object, collection and file caching, ETag revalidation, offline serving, posts, puts and
 * deletes, pass-through calls, observer and listener events, and error status codes. The stub is
 * static and shared, while each test builds settings with those credentials and re-initialises the
 * worker. call blocks on the callback latch. flush waits for writes queued on the scheduler before
 * the SyncStore is read. Hit and miss counts are running totals within a test.
 */
package oracle.mobile.cloud.internal.processor;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.*;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.ResourceObserver;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;
import oracle.mobile.cloud.stub.SyncServiceStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SyncRequestsTest {

    /**
     * Keeps the response, status, error and last progress byte count. body is written out as the
     * request body when onPopulateBodyStream is called.
     */
    static class Cb extends SynchronizerRequestCallback {
        final CountDownLatch done = new CountDownLatch(1);
        Object response; int status; SyncError error; long received; String body;
        public void onSuccess(Object r, int s) { response = r; status = s; done.countDown(); }
        public void onError(SyncError e) { error = e; done.countDown(); }
        public void onFileDownloadProgressUpdate(long r, long t) { received = r; }
        public void onPopulateBodyStream(OutputStream out) throws Exception { out.write(body.getBytes()); }
        String json() { return ((JsonResourceObject) response).getJson(); }
    }

    static SyncServiceStub stub;
    SynchronizerWorker sync;
    SynchronizerSettings settings;
    SyncStore store;

    @Before
    public void setUp() throws Exception {
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        // Created once with user "u" and password "p"; any other credentials must get 401.
        if (stub == null) stub = new SyncServiceStub(0, "u", "p");
        settings = new SynchronizerSettings(stub.getUrl() + "/api", "demo", "t", "u", "p");
        sync = (SynchronizerWorker) SynchronizerFactory.getSynchronizer();
        sync.initialize(settings);
        store = SyncStoreManager.getManager().getSyncStore();
    }

    static Cb call(Consumer<Cb> request) throws Exception { return call(null, request); }

    /**
     * Unlike the call in EvictionRefreshTest, this does not assert on error, so tests can inspect
     * it.
     */
    static Cb call(String body, Consumer<Cb> request) throws Exception {
        Cb cb = new Cb();
        cb.body = body;
        request.accept(cb);
        assertTrue(cb.done.await(10, TimeUnit.SECONDS));
        return cb;
    }

    /** Waits for the writers queued on the scheduler. */
    void flush() throws Exception {
        CountDownLatch marker = new CountDownLatch(1);
        sync.getScheduler().schedule(marker::countDown);
        assertTrue(marker.await(10, TimeUnit.SECONDS));
    }

    static SyncPolicy policy(int fetch, boolean noCache) {
        SyncPolicy p = new SyncPolicy();
        p.setFetchPolicy(fetch);
        p.setNoCache(noCache);
        return p;
    }

    @Test
    public void objectIsCachedRevalidatedServedFromCacheAndOffline() throws Exception {
        stub.put("/api/items/a", "application/json", "{\"id\":\"a\",\"name\":\"A\"}");
        assertTrue(call(cb -> sync.getJsonObject("/items/a", null, cb)).json().contains("\"A\""));
        flush();
        // The second fetch sends If-None-Match and still yields 200 and the same JSON. Both
        // fetches count as misses, giving 2.
        Cb again = call(cb -> sync.getObject(JsonResourceObject.class, "/items/a", null, cb));
        assertNotNull(stub.lastHeaders.getFirst("If-None-Match"));
        assertEquals(200, again.status);
        assertTrue(again.json().contains("\"A\""));
        assertEquals(2, sync.getCacheMissCount());

        // From here no request may reach the stub. FETCH_FROM_CACHE is served locally, and with no
        // active network the default policy also serves the cached copy. Those are the two hits.
        // The uncached /items/none fails.
        int requests = stub.requests.get();
        SyncPolicy fromCache = policy(SyncPolicy.FETCH_FROM_CACHE, false);
        assertTrue(call(cb -> sync.getJsonObject("/items/a", fromCache, cb)).json().contains("\"A\""));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(sync.isOffline());
        assertTrue(call(cb -> sync.getJsonObject("/items/a", null, cb)).json().contains("\"A\""));
        assertNotNull(call(cb -> sync.getJsonObject("/items/none", null, cb)).error);
        assertEquals(requests, stub.requests.get());
        assertEquals(2, sync.getCacheHitCount());
    }

    @Test
    public void collectionIsWrittenInBatchesWithoutTombstones() throws Exception {
        // Twelve members, the last one marked "deleted":true.
        for (int i = 1; i <= 12; i++)
            stub.put("/api/things/" + i, "application/json", "{\"id\":\"" + i + "\"" + (i == 12 ? ",\"deleted\":true}" : "}"));
        Cb cb1 = call(cb -> sync.getCollectionOfJsonObjects("/things", null, cb));
        // The response lists all 12, the deleted one included.
        assertEquals(12, ((ResourceCollection) cb1.response).getObjects().size());
        // Polls up to 100 × 50 ms = 5 s for the first member row, then flushes.
        for (int i = 0; i < 100 && store.readResourceObject("/things/1") == null; i++) Thread.sleep(50);
        flush();
        int requests = stub.requests.get();
        SyncPolicy fromCache = policy(SyncPolicy.FETCH_FROM_CACHE, false);
        for (int i = 1; i <= 11; i++) {
            String uri = "/things/" + i;
            assertTrue(call(cb -> sync.getJsonObject(uri, fromCache, cb)).json().contains("\"" + i + "\""));
        }
        // The tombstone is not stored: 11 single reads plus 1 collection read make 12 hits, and no
        // request is sent.
        assertNull(store.readResourceObject("/things/12"));
        Cb cached = call(cb -> sync.getCollectionOfObjects(JsonResourceObject.class, "/things", fromCache, cb));
        assertEquals(11, ((ResourceCollection) cached.response).getObjects().size());
        assertEquals(requests, stub.requests.get());
        assertEquals(12, sync.getCacheHitCount());
    }

    /**
     * A ResourceCollection subclass used to check that the requested class is kept.
     */
    public static class Shelf extends ResourceCollection { }

    @Test
    public void collectionIsMadeAndCachedAsTheRequestedClass() throws Exception {
        stub.put("/api/shelf/1", "application/json", "{\"id\":\"1\"}");
        assertTrue(call(cb -> sync.getCollectionOfObjects(Shelf.class, JsonResourceObject.class, "/shelf", null, cb)).response instanceof Shelf);
        for (int i = 0; i < 100 && store.readResourceObject("/shelf/1") == null; i++) Thread.sleep(50);
        flush();
        // The stored collection is read back as a Shelf as well, with the last argument true.
        assertTrue(store.readResourceCollection("/shelf", null, true) instanceof Shelf);
    }

    @Test
    public void collectionWritesGoOnPastOneThatFails() throws Exception {
        Response response = new Response("/c", 200, new HashMap(), null, null, null);
        ResourceCollection unparsable = new ResourceCollection();
        unparsable.setUri("/unparsable");
        // The last constructor argument is true only for this collection, which holds non-JSON
        // bytes.
        unparsable.setResponseData("not json".getBytes());
        ResourceCollection failing = new ResourceCollection();
        failing.setUri("/failing");
        JsonResourceObject object = new JsonResourceObject();
        object.setUri("/failing/1");
        failing.getObjects().add(object); // with no handler to apply the policy, its write throws
        ResourceCollection good = new ResourceCollection();
        good.setUri("/good");
        // All three are enqueued from one scheduler task. /good must still be written after
        // /failing, and /unparsable gets a row too.
        sync.getScheduler().schedule(() -> {
            for (ResourceCollection c : List.of(unparsable, failing, good))
                new WriteCollectionToStoreProcessor(c, stub.getUrl(), JsonResourceObject.class, new Date(), c.getUri(),
                        response, null, c == unparsable).enqueue();
        });
        for (int i = 0; i < 100 && store.readResourceCollection("/good", null, false) == null; i++) Thread.sleep(50);
        assertNotNull(store.readResourceCollection("/good", null, false));
        assertNotNull(store.readResourceCollection("/unparsable", null, false));
    }

    @Test
    public void fileIsSavedRevalidatedOrStreamedWhenNotCacheable() throws Exception {
        stub.put("/api/files/a", "image/png", "PNG-BYTES");
        // The 9-byte body "PNG-BYTES" is saved under the file cache folder with a .png ending, and
        // progress reports 9 bytes.
        Cb first = call(cb -> sync.getFile("/files/a", null, cb));
        ResourceFile file = (ResourceFile) first.response;
        String folder = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        assertTrue(file.getFilePath().startsWith(folder) && file.getFilePath().endsWith(".png"));
        assertEquals(9, first.received);
        flush();
        // The refetch revalidates with If-None-Match and keeps the same path and content.
        ResourceFile again = (ResourceFile) call(cb -> sync.getFile("/files/a", null, cb)).response;
        assertNotNull(stub.lastHeaders.getFirst("If-None-Match"));
        assertEquals(file.getFilePath(), again.getFilePath());
        assertEquals("PNG-BYTES", new String(again.getInputStream().readAllBytes()));

        stub.put("/api/files/b", "image/png", "PNG-B");
        stub.put("/api/files/c", "image/png", "PNG-C");
        // b is fetched with NoCache set. c is fetched with the default policy after the file-size
        // limit drops to 4 bytes, below the 5 bytes of "PNG-C". Both are streamed: readable, with
        // no file path and no store row.
        ResourceFile b = (ResourceFile) call(cb -> sync.getFile("/files/b", policy(2, true), cb)).response;
        settings.setMaxCachedFileSize(4);
        ResourceFile c = (ResourceFile) call(cb -> sync.getFile("/files/c", null, cb)).response;
        flush();
        assertEquals("PNG-B", new String(b.getInputStream().readAllBytes()));
        assertEquals("PNG-C", new String(c.getInputStream().readAllBytes()));
        assertNull(b.getFilePath());
        assertNull(c.getFilePath());
        assertNull(store.readFileResource("/files/b"));
        assertNull(store.readFileResource("/files/c"));
    }

    @Test
    public void postObjectAndMultipartItem() throws Exception {
        JsonResourceObject obj = new JsonResourceObject();
        obj.setJson("{\"name\":\"n\"}");
        // Posting without a URI returns 201 and a URI under /posts/, and the object is cached
        // under it.
        Cb created = call(cb -> sync.postObject(obj, "/posts", null, cb));
        assertEquals(201, created.status);
        String uri = ((JsonResourceObject) created.response).getUri();
        assertTrue(uri.startsWith("/posts/"));
        assertNotNull(store.readResourceObject(uri));

        File upload = File.createTempFile("upload", ".bin");
        Files.write(upload.toPath(), "FILE-CONTENT".getBytes());
        ItemResource item = new ItemResource();
        item.setJson("{\"type\":\"file\",\"name\":\"doc\"}");
        // With an upload path the post is multipart with boundary Sync123x. X-Sync-Content-Length
        // is 12, the length of "FILE-CONTENT", and the stub keeps the file at itemUri/file and the
        // JSON at itemUri.
        item.setUploadFilePath(upload.getPath());
        Cb posted = call(cb -> sync.postObject(item, "/docs", null, cb));
        assertEquals(201, posted.status);
        assertTrue(stub.lastHeaders.getFirst("Content-Type").endsWith("boundary=Sync123x"));
        assertEquals("12", stub.lastHeaders.getFirst("X-Sync-Content-Length"));
        String itemUri = ((ItemResource) posted.response).getUri();
        assertEquals("FILE-CONTENT", new String(stub.get("/api" + itemUri + "/file")));
        assertTrue(new String(stub.get("/api" + itemUri)).contains("doc"));
    }

    @Test
    public void putAndDeleteReachServiceCacheObserversAndListener() throws Exception {
        List<String> events = new ArrayList<>();
        ResourceObserver observer = new ResourceObserver() {
            public void onCreate(SyncResource r) { events.add("create " + r.getUri()); }
            public void onUpdate(SyncResource r) { events.add("update " + r.getUri()); }
            public void onDelete(String uri) { events.add("delete " + uri); }
        };
        // The observer hears create, update and delete, and the listener hears "refreshed" after
        // each put. The event list is checked only after flush.
        sync.registerResourceObserver(observer);
        settings.setSynchronizerCallback(new SyncCacheLifeCycleListener() {
            public void onResourceRefreshed(SyncResource r) { events.add("refreshed " + r.getUri()); }
            public void onResourceUpdatedInBackground(SyncResource r, SyncError e) { }
            public void onCacheRefreshCompleted() { }
        });
        JsonResourceObject note = new JsonResourceObject();
        note.setUri("/notes/1");
        note.setJson("{\"id\":\"1\",\"text\":\"x\"}");
        call(cb -> sync.putObject(note, null, cb));
        note.setJson("{\"id\":\"1\",\"text\":\"y\"}");
        call(cb -> sync.putObject(note, null, cb));
        assertTrue(new String(stub.get("/api/notes/1")).contains("\"y\""));
        assertTrue(((JsonResourceObject) store.readResourceObject("/notes/1")).getJson().contains("\"y\""));
        call(cb -> sync.deleteObject(note, null, cb));
        assertNull(stub.get("/api/notes/1"));
        assertNull(store.readResourceObject("/notes/1"));
        flush();
        assertEquals(Arrays.asList("create /notes/1", "refreshed /notes/1", "update /notes/1",
                "refreshed /notes/1", "delete /notes/1"), events);
        sync.unregisterResourceObserver(observer);
    }

    @Test
    public void passThroughCalls() throws Exception {
        stub.put("/api/raw/j", "application/json", "{\"id\":\"j\"}");
        stub.put("/api/raw/t", "text/plain", "hello");
        Map<String, String> headers = Collections.singletonMap("X-Custom", "1");
        // getResource decides by content type: JSON gives a JsonResourceObject and text/plain a
        // ResourceFile, each cached with the matching kind. The custom header reaches the stub.
        assertTrue(call(cb -> sync.getResource("/raw/j", headers, null, cb)).response instanceof JsonResourceObject);
        assertEquals("1", stub.lastHeaders.getFirst("X-Custom"));
        assertTrue(call(cb -> sync.getResource("/raw/t", null, null, cb)).response instanceof ResourceFile);
        flush();
        assertEquals(ResourceKind.ResourceKindObject, store.getCachedResourceKind("/raw/j"));
        assertEquals(ResourceKind.ResourceKindFile, store.getCachedResourceKind("/raw/t"));

        Map<String, String> json = Collections.singletonMap("Content-Type", "application/json");
        // Bodies come from onPopulateBodyStream, and the responses are returned as Strings. The
        // put echoes {"a":1}, and the patch keeps "a" while adding "b".
        assertEquals("{\"a\":1}", call("{\"a\":1}", cb -> sync.putResource("/raw/p", json, null, cb)).response);
        assertTrue(((String) call("{\"c\":3}", cb -> sync.postResource("/raw/c", json, null, cb)).response)
                .contains("\"c\":3"));
        String patched = (String) call("{\"b\":2}", cb -> sync.patchResource("/raw/p", json, null, cb)).response;
        assertTrue(patched.contains("\"a\":1") && patched.contains("\"b\":2"));
        // deleteResource removes both the stub entry and the cache row (kind 0).
        call(cb -> sync.deleteResource("/raw/j", null, null, cb));
        assertEquals(0, store.getCachedResourceKind("/raw/j"));
        assertNull(stub.get("/api/raw/j"));
    }

    @Test
    public void credentialsAndErrors() throws Exception {
        stub.put("/api/gone", "application/json", "{\"id\":\"g\"}");
        assertEquals(200, call(cb -> sync.getJsonObject("/gone", null, cb)).status);
        // User "other" gets 401 and the correct user is restored. With the resource gone from the
        // stub the fetch gets 404 and the cached row is dropped. clearCredentials then gives 401.
        sync.setCredentials("t", "other", "p");
        assertEquals(401, call(cb -> sync.getJsonObject("/gone", null, cb)).error.getStatusCode());
        sync.setCredentials("t", "u", "p");
        flush();
        stub.put("/api/gone", null, null);
        assertEquals(404, call(cb -> sync.getJsonObject("/gone", null, cb)).error.getStatusCode());
        assertNull(store.readResourceObject("/gone"));
        sync.clearCredentials();
        assertEquals(401, call(cb -> sync.getJsonObject("/gone", null, cb)).error.getStatusCode());

        // Takes a free port and closes it so nothing listens there. The failed connection must
        // report status -1.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        sync.initialize(new SynchronizerSettings("http://127.0.0.1:" + socket.getLocalPort(), "demo"));
        assertEquals(-1, call(cb -> sync.getJsonObject("/gone", null, cb)).error.getStatusCode());
    }
}
