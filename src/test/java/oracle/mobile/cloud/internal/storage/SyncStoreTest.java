/*
 * Tests the SQLite-backed sync cache under Robolectric. The tests write objects, collections and
 * files into the store, then check what the store and the synchronizer report back. setUp re-inits
 * the platform, closes the store singleton and re-initializes the synchronizer, so each test
 * starts from the current folder. The helpers build resources with fixed URIs and timestamps, and
 * some tests call initialize again with changed settings. Those settings trigger purge, startup
 * eviction, the cache-size timer or encryption. The last test skips the store and checks how
 * StorageResourceHelper chooses a URI for JSON from a response.
 */
package oracle.mobile.cloud.internal.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.*;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SQLiteSyncStore;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.internal.processor.ResourceKind;
import oracle.mobile.cloud.internal.rest.Response;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric provides the Android classes used here (Application, SQLiteDatabase, the main
 * Looper) on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStoreTest {

    /**
     * Both are fixed once, when the class loads: PAST is one minute before that and FUTURE ten
     * minutes after. Tests rely on PAST reading as expired and FUTURE as live for the whole run.
     */
    private static final long PAST = System.currentTimeMillis() - 60000;
    private static final long FUTURE = System.currentTimeMillis() + 600000;

    private Synchronizer sync;
    private SyncStore store;
    private String dir;

    @Before
    public void setUp() {
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        dir = Platform.getInstance().getAppFolderPath();
        store = SyncStoreManager.getManager().getSyncStore();
        // singletons outlive a test: reopen under this test's folder
        ((SQLiteSyncStore) store).close();
        sync = SynchronizerFactory.getSynchronizer();
        // Default settings here; tests that need purge, a size limit or encryption initialize a
        // second time with their own settings.
        sync.initialize(settings());
    }

    /**
     * Returns a new object on each call, so one test's setPurgeStorage, setMaxCacheSize or
     * setEnableEncryption never reaches another.
     */
    private static SynchronizerSettings settings() {
        return new SynchronizerSettings("http://127.0.0.1:1/api", "app");
    }

    private static <T extends SyncResource> T set(T resource, String uri, long syncTime, Long expiration) {
        resource.setUri(uri);
        resource.setLastSyncTime(new Date(syncTime));
        resource.setExpiration(expiration == null ? null : new Date(expiration));
        return resource;
    }

    /**
     * The body embeds the URI, so "/a" gives {"uri":"/a"}, which the first test compares verbatim.
     */
    private static JsonResourceObject obj(String uri, long syncTime, Long expiration) {
        JsonResourceObject object = set(new JsonResourceObject(), uri, syncTime, expiration);
        object.setJson("{\"uri\":\"" + uri + "\"}");
        return object;
    }

    /**
     * Writes size zero bytes so the cache-size test has real lengths to add up. mkdirs is needed
     * because purge can remove the cache folder.
     */
    private ResourceFile file(String uri, long syncTime, int size) throws Exception {
        String folder = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
        new File(folder).mkdirs();
        // A URI "/f" gives the cache folder path followed by "f.dat".
        File file = new File(folder + uri.substring(1) + ".dat");
        Files.write(file.toPath(), new byte[size]);
        ResourceFile resource = new ResourceFile(uri, "text/plain", file.getPath(), "e" + uri, new Date(syncTime));
        store.createFileResource(resource);
        return resource;
    }

    /**
     * cacheFile may be null; the expiry test passes a real file to check that eviction deletes it.
     */
    private void collection(String uri, long syncTime, Long expiration, String cacheFile) throws Exception {
        ResourceCollection collection = set(new ResourceCollection(), uri, syncTime, expiration);
        collection.setCacheFilePath(cacheFile);
        store.createResourceCollection(collection);
    }

    @Test
    public void storesReadsUpdatesUnlinksAndDeletesEachKind() throws Exception {
        JsonResourceObject json = obj("/a", 1000, FUTURE);
        json.setETag("ea");
        store.createResourceObject(json, "/a");
        collection("/c", 2000, null, "/tmp/c.json");
        ItemResource item = set(new ItemResource(), "/c/1", 3000, null);
        // The third argument links the item to collection "/c", which is how it shows up in
        // readResourceCollection below.
        store.createResourceObject(item, "/c/1", "/c");
        ResourceFile file = new ResourceFile("/f", "text/plain", "/x/f.txt", "ef", new Date(4000));
        store.createFileResource(file);

        ResourceObject a = store.readResourceObject("/a");
        assertEquals(JsonResourceObject.class, a.getClass());
        assertEquals("{\"uri\":\"/a\"}", ((JsonResourceObject) a).getJson());
        assertEquals("ea", a.getETag());
        assertEquals(new Date(1000), a.getLastSyncTime());
        assertEquals(new Date(FUTURE), a.getExpiration());
        assertEquals(ResourceKind.ResourceKindCollection, store.getCachedResourceKind("/c"));
        assertEquals(ResourceKind.ResourceKindFile, store.getCachedResourceKind("/f"));
        // A URI stored as an object is not returned by the file lookup.
        assertNull(store.readFileResource("/a"));

        item.setJson("{\"type\":\"doc\"}");
        store.updateResourceObject(item, "/c/1");
        ResourceCollection c = store.readResourceCollection("/c", null, true);
        assertEquals("/tmp/c.json", c.getCacheFilePath());
        assertEquals("doc", ((ItemResource) c.getObjects().get(0)).getType());
        // Clearing unlinks the members but keeps their rows, which is why "/c/1" is still readable
        // on the next lines.
        store.clearResourceCollection("/c");
        assertTrue(store.readResourceCollection("/c", ItemResource.class, true).getObjects().isEmpty());
        assertNotNull(store.readResourceObject("/c/1"));

        // The update is keyed by URI: path, content type and ETag are all replaced on the existing
        // row.
        store.updateFileResource(new ResourceFile("/f", "image/png", "/x/f.png", "ef2", new Date(5000)));
        ResourceFile f = store.readFileResource("/f");
        assertEquals("/x/f.png", f.getFilePath());
        assertEquals("image/png", f.getContentType());
        assertEquals("ef2", f.getETag());
        store.deleteFileResource("/f");
        store.deleteResourceObject("/a");
        assertNull(store.readFileResource("/f"));
        assertNull(store.readResourceObject("/a"));

        ((SQLiteSyncStore) store).close();
        // A read after close still succeeds, so the store opens itself again on demand.
        assertNotNull(store.readResourceCollection("/c", null, false));
        ((SQLiteSyncStore) store).close();
        // With the database file gone, the next call works on an empty database and reports kind 0
        // for the unknown URI.
        SQLiteDatabase.deleteDatabase(new File(dir + "/SyncCache/SyncCache.db"));
        assertEquals(0, store.getCachedResourceKind("/c"));

        collection("/c", 2000, null, null);
        ((SQLiteSyncStore) store).close();
        // A version file that differs from the store's own makes the next open discard the cached
        // data, as the 0 below shows.
        Files.write(new File(dir + "/SyncCache/version").toPath(), "9".getBytes());
        assertEquals(0, store.getCachedResourceKind("/c"));
    }

    @Test
    public void storeObserverHearsEachWriteAndDeleteUntilUnregistered() throws Exception {
        final List<Object> heard = new ArrayList<>();
        // The observer is registered on the synchronizer but is expected to hear writes made
        // directly on the store.
        SyncStoreObserver observer = (observable, uri) -> heard.add(uri);
        sync.registerStoreObserver(observer);
        store.createResourceObject(obj("/a", 1, null), "/a");
        store.updateResourceObject(obj("/a", 2, null), "/a");
        store.deleteResourceObject("/a");
        collection("/c", 1, null, null);
        store.clearResourceCollection("/c");
        store.deleteResourceCollection("/c");
        sync.unregisterStoreObserver(observer);
        store.createResourceObject(obj("/b", 1, null), "/b");
        // The expected list has one entry per create, update and delete of "/a", and one per
        // create, clear and delete of "/c". "/b" is missing because it was written after
        // unregistering.
        assertEquals(List.of("/a", "/a", "/a", "/c", "/c", "/c"), heard);
    }

    @Test
    public void purgeDropsTablesAndFilesAndChangesTheGeneration() throws Exception {
        store.createResourceObject(obj("/a", 1, null), "/a");
        ResourceFile f = file("/f", 1, 10);
        // The generation is saved first so that isDBGenerationChanged can compare against it after
        // purge.
        int generation = SyncStore.getDBGeneration();
        sync.purge();
        assertNull(store.readResourceObject("/a"));
        assertNull(store.readFileResource("/f"));
        // Purge removes the whole cache folder, not just the single file.
        assertFalse(new File(f.getFilePath()).getParentFile().exists());
        assertTrue(SyncStore.isDBGenerationChanged(generation));

        store.createResourceObject(obj("/b", 1, null), "/b");
        SynchronizerSettings settings = settings();
        // Purge can also be requested through initialize, which empties the store just as purge()
        // did.
        settings.setPurgeStorage(true);
        sync.initialize(settings);
        assertEquals(0, store.getCachedResourceKind("/b"));
    }

    @Test
    public void initializeEvictsExpiredThenExpiresOnRestart() throws Exception {
        ResourceFile gone = file("/gone", 1, 10);
        // Expiration and the startup flag are set after file() has inserted the row, so
        // updateFileResource is needed to store them.
        gone.setExpiration(new Date(PAST));
        gone.setEvictOnExpiryAtStartup(true);
        store.updateFileResource(gone);
        // Expired but without the startup-eviction flag, so it should survive initialize.
        store.createResourceObject(obj("/kept", 1, PAST), "/kept");
        JsonResourceObject fresh = obj("/fresh", 1, FUTURE);
        fresh.setEvictOnExpiryAtStartup(true);
        store.createResourceObject(fresh, "/fresh");
        JsonResourceObject restart = obj("/restart", 1, FUTURE);
        restart.setEvictOnExpiryAtStartup(true);
        restart.setExpireOnRestart(true);
        store.createResourceObject(restart, "/restart");

        // Expected outcome: "/gone" (expired and flagged) loses its row and its file, and "/fresh"
        // (flagged but not expired) stays live. "/restart" stays cached but reads as expired
        // because of expireOnRestart.
        sync.initialize(settings());
        assertNull(store.readFileResource("/gone"));
        assertFalse(new File(gone.getFilePath()).exists());
        assertNotNull(store.readResourceObject("/kept"));
        assertFalse(store.readResourceObject("/fresh").isExpired());
        assertTrue(store.readResourceObject("/restart").isExpired());
    }

    @Test
    public void cacheSizeTimerEvictsLeastRecentlySyncedFilesUntilTheyFit() throws Exception {
        SynchronizerSettings settings = settings();
        // The limit is 500 bytes while the three files below total 900.
        settings.setMaxCacheSize(500);
        sync.initialize(settings);
        // Files are created out of sync-time order, so eviction must follow last sync time rather
        // than insertion. Dropping "/old" (1000) leaves 600, still over 500, so "/mid" (2000) goes
        // as well, leaving only "/new" at 300.
        ResourceFile newest = file("/new", 3000, 300);
        ResourceFile oldest = file("/old", 1000, 300);
        file("/mid", 2000, 300);
        // Advances Robolectric's main-looper clock by five seconds and runs the tasks due in that
        // time, which is expected to include the cache-size check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(store.readFileResource("/old"));
        assertNull(store.readFileResource("/mid"));
        assertFalse(new File(oldest.getFilePath()).exists());
        assertNotNull(store.readFileResource("/new"));
        assertTrue(new File(newest.getFilePath()).exists());
    }

    @Test
    public void encryptedFileIsNotPlainOnDiskAndReadsBackPlain() throws Exception {
        SynchronizerSettings settings = settings();
        settings.setEnableEncryption(true);
        sync.initialize(settings);
        String key = Platform.getInstance().getFileEncryptedKey();
        // The key is written into keys.json in the app folder, and a second lookup returns the
        // same key.
        assertTrue(new String(Files.readAllBytes(new File(dir, "keys.json").toPath())).contains(key));
        assertEquals(key, Platform.getInstance().getFileEncryptedKey());

        String path = file("/s", 1, 0).getFilePath();
        // Writing through the file store's stream encrypts, so the raw bytes lack the plaintext
        // while readFileResource's stream returns it decrypted.
        OutputStream out = SyncStoreManager.getManager().getSyncFileStore().openOutputStream(path);
        out.write("secret text".getBytes());
        out.close();
        assertFalse(new String(Files.readAllBytes(new File(path).toPath())).contains("secret"));
        assertEquals("secret text", new String(store.readFileResource("/s").getInputStream().readAllBytes()));
    }

    @Test
    public void lastSyncTimeOfEachKindAndNullWhenUnknown() throws Exception {
        store.createResourceObject(obj("/o", 1000, null), "/o");
        collection("/c", 2000, null, null);
        file("/f", 3000, 1);
        assertEquals(new Date(1000), sync.getLastSyncTime("/o"));
        assertEquals(new Date(2000), sync.getLastSyncTime("/c"));
        assertEquals(new Date(3000), sync.getLastSyncTime("/f"));
        // An unknown URI gives null rather than an exception or a zero date.
        assertNull(sync.getLastSyncTime("/none"));
    }

    @Test
    public void expiredResourcesAreListedByKindAndEvictedWithTheirFiles() throws Exception {
        store.createResourceObject(obj("/o", 1, PAST), "/o");
        store.createResourceObject(obj("/live", 1, FUTURE), "/live");
        // The file row is deleted but the file stays on disk, giving the collection a real cache
        // file whose removal can be checked.
        String cacheFile = file("/cf", 1, 1).getFilePath();
        store.deleteFileResource("/cf");
        collection("/c", 1, PAST, cacheFile);
        // A live item inside an expired collection: it is listed as the collection's member, not
        // as an expired resource of its own.
        store.createResourceObject(obj("/c/1", 1, FUTURE), "/c/1", "/c");
        ResourceFile f = file("/f", 1, 1);
        f.setExpiration(new Date(PAST));
        store.updateFileResource(f);

        List<Class<?>> kinds = new ArrayList<>();
        for (Object resource : store.getExpiredResources()) {
            kinds.add(resource.getClass());
            if (resource instanceof ResourceCollection) {
                assertEquals("/c/1", ((SyncResource) ((ResourceCollection) resource).getObjects().get(0)).getUri());
            }
        }
        // Three entries are expected: object "/o", collection "/c" and file "/f". "/live" is not
        // listed.
        assertEquals(3, kinds.size());
        assertTrue(kinds.containsAll(List.of(JsonResourceObject.class, ResourceCollection.class, ResourceFile.class)));

        // Eviction also removes "/c/1" along with its collection, and deletes both the
        // collection's cache file and "/f"'s file.
        store.evictExpiredResources();
        for (String uri : new String[] { "/o", "/c", "/c/1", "/f" }) {
            // Passing the URI as the message makes a failure name the entry that survived.
            assertEquals(uri, 0, store.getCachedResourceKind(uri));
        }
        assertFalse(new File(cacheFile).exists());
        assertFalse(new File(f.getFilePath()).exists());
        assertNotNull(store.readResourceObject("/live"));
    }

    @Test
    public void resourcesFromJsonTakeLinkThenLocationThenPathOrId() throws Exception {
        String base = "http://h/api";
        Date date = new Date(7);
        Response located = new Response("/items", 201, Map.of("etag", "e", "Location", base + "/items/9"), null, null, null);
        Response plain = new Response("/items", 200, null, null, null, null);
        JSONObject linked = new JSONObject("{\"links\":[{\"rel\":\"canonical\",\"href\":\"" + base + "/items/1\"}]}");
        // A canonical link in the body wins over the Location header: the href minus the base URL
        // gives "/items/1".
        assertEquals("/items/1", StorageResourceHelper.createResourceObjectFromJSon(base, ItemResource.class, linked, date, located).getUri());
        ResourceObject object = StorageResourceHelper.createResourceObjectFromJSon(base, JsonResourceObject.class, new JSONObject(), date, located);
        // Without links, the Location header minus the base gives the URI, and the ETag comes from
        // the "etag" header.
        assertEquals("/items/9", object.getUri());
        assertEquals("e", object.getETag());
        // With neither links nor Location, the request path "/items" is used.
        assertEquals("/items", StorageResourceHelper.createResourceObjectFromJSon(base, JsonResourceObject.class, new JSONObject(), date, plain).getUri());

        // The name "all" is passed below as the array key. The first item has only an id and
        // "deleted"; the second has a "self" link.
        JSONObject body = new JSONObject("{\"all\":[{\"id\":2,\"deleted\":true},{\"links\":[{\"rel\":\"self\",\"href\":\"" + base + "/x/3\"}]}]}");
        List objects = StorageResourceHelper.createResourceCollectionFromJSon(base, ResourceCollection.class,
            ItemResource.class, body, "/items", date, "ce", "all", null, plain).getObjects();
        ItemResource first = (ItemResource) objects.get(0);
        // An item without links gets the collection path plus its id, "/items/2". "deleted": true
        // marks it as a tombstone while its JSON is kept.
        assertEquals("/items/2", first.getUri());
        assertTrue(first.isTombstone());
        assertEquals(2, new JSONObject(first.getJson()).getInt("id"));
        // A "self" link is used like a canonical one: the href minus the base gives "/x/3".
        assertEquals("/x/3", ((ResourceObject) objects.get(1)).getUri());
    }
}
