/*
 * Caches synced resources as rows of a single SQL table, leaving the actual SQL execution and
 * purge to a subclass. All writes go through insert, update or delete. Each of these binds values
 * in column order and then notifies Observable observers with the resource URI. Reads map each row
 * to a file, collection or object through readRow, and a collection row can be loaded together
 * with the object rows linked to it by collectionUri. Eviction deletes rows and their files. A
 * static generation counter lets holders detect a purge, and the schema version lives in a file
 * outside the database.
 */
package oracle.mobile.cloud.internal.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.ResourceKind;

/**
 * The store of cached resources: one table keyed by URI, one row per cached object, collection or
 * file. Objects of a collection point to it through the collection URI column.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public abstract class SyncStore extends Observable {

    private static final String TAG = SyncStore.class.getName()
        .substring(SyncStore.class.getPackage().getName().length() + 1);

    private static final String TABLE = "SyncResources";
    private static final String COLUMNS = "uri, kind, className, collectionUri, json, filePath, contentType, "
        + "cacheFilePath, entriesPropertyName, eTag, lastSyncTime, expiration, evictOnExpiryAtStartup, expireOnRestart";
    // OR REPLACE makes a create on an existing URI overwrite the whole row, so columns left null
    // in that call, such as collectionUri, are cleared. The 14 placeholders follow COLUMNS order,
    // and insert must pass its values in that same order.
    private static final String INSERT = "INSERT OR REPLACE INTO " + TABLE + " (" + COLUMNS
        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM " + TABLE;
    // These five columns are set by every update after the kind-specific ones; update appends
    // their values in this exact order.
    private static final String COMMON_SET = "eTag = ?, lastSyncTime = ?, expiration = ?, "
        + "evictOnExpiryAtStartup = ?, expireOnRestart = ?";
    // A row with a null expiration never matches, so it never counts as expired.
    private static final String EXPIRED = " WHERE expiration IS NOT NULL AND expiration <= ?";
    private static final String VERSION_FILE = "SyncCache/version";

    // bumped on every purge; handlers compare it with the value taken when they were made
    private static volatile int dbGeneration = 0;

    // The value is volatile, so readers see the latest increment without taking a lock.
    public static int getDBGeneration() {
        return dbGeneration;
    }

    // Returns true when a purge has run since the given value was read from getDBGeneration.
    public static boolean isDBGenerationChanged(int generation) {
        return generation != dbGeneration;
    }

    // The increment is locked on the class because ++ is a read-modify-write, which volatile alone
    // does not make atomic.
    protected void incrementDBGeneration() {
        synchronized (SyncStore.class) {
            dbGeneration++;
        }
    }

    // The caller owns the returned cursor and must close it; every read in this class closes it in
    // a finally block.
    protected abstract StoreCursor executeRead(String sqlQuery, String[] params) throws Exception;

    // resourceQueries[i] is executed with params[i], which is itself an Object[] of the values
    // bound to its placeholders.
    protected abstract void executeUpdates(String[] resourceQueries, Object[] params) throws Exception;

    public abstract void purge() throws Exception;

    protected String[] getTableCreateStatements() {
        // uri is the primary key, so each URI holds one row whatever its kind; every lookup also
        // filters by kind, so a URI stored as one kind reads as absent for another.
        return new String[] { "CREATE TABLE IF NOT EXISTS " + TABLE + " (uri TEXT PRIMARY KEY, kind INTEGER, "
            + "className TEXT, collectionUri TEXT, json TEXT, filePath TEXT, contentType TEXT, cacheFilePath TEXT, "
            + "entriesPropertyName TEXT, eTag TEXT, lastSyncTime INTEGER, expiration INTEGER, "
            + "evictOnExpiryAtStartup INTEGER, expireOnRestart INTEGER)" };
    }

    protected String[] getCreateIndexStatements() {
        // The index serves the collectionUri lookups in readResourceCollection,
        // clearResourceCollection and deleteResourceCollection.
        return new String[] { "CREATE INDEX IF NOT EXISTS SyncResourcesCollectionIndex ON " + TABLE + " (collectionUri)" };
    }

    protected String[] getTableDropStatements() {
        return new String[] { "DROP TABLE IF EXISTS " + TABLE };
    }

    protected String[] getDropIndexStatements() {
        return new String[] { "DROP INDEX IF EXISTS SyncResourcesCollectionIndex" };
    }

    protected void recursiveDeleteDirectory(File directory) {
        // Children are deleted first because File.delete removes only empty directories; failed
        // deletes are ignored.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDeleteDirectory(child);
            }
        }
        directory.delete();
    }

    /**
     * The version lives in a file, not in the database: getDB asks for it before it has one.
     */
    protected int getDbUserVersion() {
        // A missing file reads as version 0. An empty file makes readLine return null, and the
        // resulting exception is caught, logged and also returns 0, as does text that is not a
        // number.
        File file = new File(Platform.getInstance().getAppFolderPath(), VERSION_FILE);
        if (!file.exists()) {
            return 0;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                return Integer.parseInt(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Unable to read the store version", e);
            }
            return 0;
        }
    }

    protected void setDbUserVersion(int version) {
        File file = new File(Platform.getInstance().getAppFolderPath(), VERSION_FILE);
        // Creates the parent folder first; the whole file is overwritten, and a write failure is
        // only logged.
        file.getParentFile().mkdirs();
        try {
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(String.valueOf(version));
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Unable to write the store version", e);
            }
        }
    }

    /**
     * Removes the expired rows whose policy evicts on expiry at start-up, with their files.
     */
    public void evictOnStartup() throws Exception {
        // Selects rows whose expiration time has passed and whose evict-on-startup flag is set,
        // then removes their rows and files.
        evict(readResources(SELECT + EXPIRED + " AND evictOnExpiryAtStartup = ?",
            new String[] { now(), "1" }));
    }

    /**
     * Rows stored with expire-on-restart expire now.
     */
    public void expireOnStartup() throws Exception {
        // Rows are read first so that each affected URI can be reported to observers after the
        // single UPDATE; with no matching rows, nothing is written and nobody is notified.
        List resources = readResources(SELECT + " WHERE expireOnRestart = ?", new String[] { "1" });
        if (resources.isEmpty()) {
            return;
        }
        // Sets expiration to the current time for every expire-on-restart row, so later expiry
        // queries see them as expired.
        executeUpdates(new String[] { "UPDATE " + TABLE + " SET expiration = ? WHERE expireOnRestart = ?" },
            new Object[] { new Object[] { new Date(), Boolean.TRUE } });
        for (int i = 0; i < resources.size(); i++) {
            changed(((SyncResource) resources.get(i)).getUri());
        }
    }

    /**
     * @return the ResourceKind of the cached resource, 0 when not cached
     */
    public int getCachedResourceKind(String uri) {
        // Read errors are logged and reported as 0, the same as an uncached URI.
        try {
            StoreCursor cursor = executeRead("SELECT kind FROM " + TABLE + " WHERE uri = ?", new String[] { uri });
            try {
                if (cursor.moveNext()) {
                    return ((Integer) cursor.getValue("kind", Integer.class)).intValue();
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            if (Logger.isLoaggable(2)) {
                Logger.error(TAG, "Unable to read the kind of " + uri, e);
            }
        }
        return 0;
    }

    public ResourceObject readResourceObject(String uri) throws Exception {
        return readResourceObject(uri, null);
    }

    /**
     * @param objectClass the class to read the object as; null: the stored class
     */
    public ResourceObject readResourceObject(String uri, Class objectClass) throws Exception {
        return (ResourceObject) readResource(uri, ResourceKind.ResourceKindObject, objectClass);
    }

    /**
     * @return the row of uri and kind, null when there is none
     */
    private SyncResource readResource(String uri, int kind, Class objectClass) throws Exception {
        // Filters by kind as well as uri, so a URI cached as a different kind gives null.
        StoreCursor cursor = executeRead(SELECT + " WHERE uri = ? AND kind = ?",
            new String[] { uri, String.valueOf(kind) });
        try {
            if (!cursor.moveNext()) {
                return null;
            }
            return readRow(cursor, objectClass);
        } finally {
            cursor.close();
        }
    }

    /**
     * @param loadObjects true: the objects linked to the collection are read too, as objectClass
     *                    (null: their stored class)
     */
    public ResourceCollection readResourceCollection(String uri, Class objectClass, boolean loadObjects)
        throws Exception {
        // The collection itself is always built from its stored class; objectClass applies only to
        // the linked objects.
        ResourceCollection collection =
            (ResourceCollection) readResource(uri, ResourceKind.ResourceKindCollection, null);
        if (collection == null) {
            return null;
        }
        if (loadObjects) {
            // Only object rows whose collectionUri is this URI are added, appended to the
            // collection's object list in cursor order.
            StoreCursor cursor = executeRead(SELECT + " WHERE collectionUri = ? AND kind = ?",
                new String[] { uri, String.valueOf(ResourceKind.ResourceKindObject) });
            try {
                while (cursor.moveNext()) {
                    collection.getObjects().add(readRow(cursor, objectClass));
                }
            } finally {
                cursor.close();
            }
        }
        return collection;
    }

    public ResourceFile readFileResource(String uri) throws Exception {
        return (ResourceFile) readResource(uri, ResourceKind.ResourceKindFile, null);
    }

    public void createResourceObject(ResourceObject object, String uri) throws Exception {
        createResourceObject(object, uri, null);
    }

    public void createResourceObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        // Goes through INSERT OR REPLACE, so this also acts as an overwrite of any existing row
        // for the URI.
        insert(uri, ResourceKind.ResourceKindObject, object, collectionUri, getJson(object), null, null, null, null);
    }

    /**
     * Keeps the link to the object's collection.
     */
    public void updateResourceObject(ResourceObject object, String uri) throws Exception {
        // Each set fragment ends in ", " because update appends COMMON_SET right after it.
        update(uri, ResourceKind.ResourceKindObject, "className = ?, json = ?, ",
            new Object[] { object.getClass().getName(), getJson(object) }, object);
    }

    public void updateResourceObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        update(uri, ResourceKind.ResourceKindObject, "className = ?, json = ?, collectionUri = ?, ",
            new Object[] { object.getClass().getName(), getJson(object), collectionUri }, object);
    }

    public void deleteResourceObject(String uri) throws Exception {
        delete(uri, ResourceKind.ResourceKindObject);
    }

    public void createResourceCollection(ResourceCollection collection) throws Exception {
        insert(collection.getUri(), ResourceKind.ResourceKindCollection, collection, null, null, null, null,
            collection.getCacheFilePath(), collection.getEntriesPropertyName());
    }

    public void updateResourceCollection(ResourceCollection collection) throws Exception {
        update(collection.getUri(), ResourceKind.ResourceKindCollection,
            "className = ?, cacheFilePath = ?, entriesPropertyName = ?, ",
            new Object[] { collection.getClass().getName(), collection.getCacheFilePath(),
                collection.getEntriesPropertyName() }, collection);
    }

    /**
     * Unlinks the objects of the collection; they stay cached.
     */
    public void clearResourceCollection(String uri) throws Exception {
        // The objects keep their rows; observers get one notification carrying the collection URI,
        // not one per object.
        executeUpdates(new String[] { "UPDATE " + TABLE + " SET collectionUri = NULL WHERE collectionUri = ?" },
            new Object[] { new Object[] { uri } });
        changed(uri);
    }

    /**
     * Removes the collection row and the rows of its objects; the cache file is the caller's.
     */
    public void deleteResourceCollection(String uri) throws Exception {
        // Object rows linked to the collection are deleted first, then the collection row; each
        // statement has its own pair of parameters.
        executeUpdates(new String[] { "DELETE FROM " + TABLE + " WHERE collectionUri = ? AND kind = ?",
            "DELETE FROM " + TABLE + " WHERE uri = ? AND kind = ?" },
            new Object[] { new Object[] { uri, Integer.valueOf(ResourceKind.ResourceKindObject) },
                new Object[] { uri, Integer.valueOf(ResourceKind.ResourceKindCollection) } });
        changed(uri);
    }

    public void createFileResource(ResourceFile file) throws Exception {
        insert(file.getUri(), ResourceKind.ResourceKindFile, file, null, null, file.getFilePath(),
            file.getContentType(), null, null);
    }

    public void updateFileResource(ResourceFile file) throws Exception {
        update(file.getUri(), ResourceKind.ResourceKindFile, "filePath = ?, contentType = ?, ",
            new Object[] { file.getFilePath(), file.getContentType() }, file);
    }

    /**
     * Removes the row; the file itself is the caller's.
     */
    public void deleteFileResource(String uri) throws Exception {
        delete(uri, ResourceKind.ResourceKindFile);
    }

    /** Removes every expired resource, with its files. */
    public void evictExpiredResources() throws Exception {
        evict(getExpiredResources());
    }

    /** @return the expired cached resources (SyncResource), for a refresh */
    public List getExpiredResources() throws Exception {
        // "Now" is the current time in milliseconds, bound as a string.
        return readResources(SELECT + EXPIRED, new String[] { now() });
    }

    /** @return the cached files (ResourceFile), least recently synced first */
    List getFileResourcesBySyncTime() throws Exception {
        // Package-private; SyncFileStore.checkCacheSize evicts from this list in order.
        return readResources(SELECT + " WHERE kind = ? ORDER BY lastSyncTime",
            new String[] { String.valueOf(ResourceKind.ResourceKindFile) });
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static String getJson(ResourceObject object) {
        // Objects that are not JsonResourceObject store a null json column.
        if (object instanceof JsonResourceObject) {
            return ((JsonResourceObject) object).getJson();
        }
        return null;
    }

    private void changed(String uri) {
        // Observable skips notifyObservers unless setChanged was called first; observers receive
        // the URI as the argument.
        setChanged();
        notifyObservers(uri);
    }

    private void insert(String uri, int kind, SyncResource resource, String collectionUri, String json,
                        String filePath, String contentType, String cacheFilePath, String entriesPropertyName)
        throws Exception {
        // Boolean flags are passed boxed; the subclass's executeUpdates decides how they are
        // stored.
        executeUpdates(new String[] { INSERT }, new Object[] { new Object[] { uri, Integer.valueOf(kind),
            resource.getClass().getName(), collectionUri, json, filePath, contentType, cacheFilePath,
            entriesPropertyName, resource.getETag(), resource.getLastSyncTime(), resource.getExpiration(),
            Boolean.valueOf(resource.isEvictOnExpiryAtStartup()), Boolean.valueOf(resource.isExpireOnRestart()) } });
        changed(uri);
    }

    private void update(String uri, int kind, String set, Object[] setParams, SyncResource resource)
        throws Exception {
        // Example: two set values give an array of 9 holding className, json, the five COMMON_SET
        // values, then uri and kind. That matches the 2 + 5 + 2 placeholders in the statement.
        Object[] params = new Object[setParams.length + 7];
        System.arraycopy(setParams, 0, params, 0, setParams.length);
        int i = setParams.length;
        params[i++] = resource.getETag();
        params[i++] = resource.getLastSyncTime();
        params[i++] = resource.getExpiration();
        params[i++] = Boolean.valueOf(resource.isEvictOnExpiryAtStartup());
        params[i++] = Boolean.valueOf(resource.isExpireOnRestart());
        params[i++] = uri;
        params[i] = Integer.valueOf(kind);
        executeUpdates(new String[] { "UPDATE " + TABLE + " SET " + set + COMMON_SET + " WHERE uri = ? AND kind = ?" },
            new Object[] { params });
        // Observers are notified even when no row matched the URI and kind.
        changed(uri);
    }

    private void delete(String uri, int kind) throws Exception {
        executeUpdates(new String[] { "DELETE FROM " + TABLE + " WHERE uri = ? AND kind = ?" },
            new Object[] { new Object[] { uri, Integer.valueOf(kind) } });
        changed(uri);
    }

    // Every row is read and the cursor closed before any collection is reloaded, so the
    // per-collection reads open their cursors only after it is gone.
    private List readResources(String query, String[] params) throws Exception {
        List resources = new ArrayList();
        StoreCursor cursor = executeRead(query, params);
        try {
            while (cursor.moveNext()) {
                resources.add(readRow(cursor, null));
            }
        } finally {
            cursor.close();
        }
        // collections are read with their objects
        for (int i = 0; i < resources.size(); i++) {
            if (resources.get(i) instanceof ResourceCollection) {
                // Each collection row is replaced by a fresh copy carrying its linked objects, so
                // evict and refresh callers see the whole collection.
                resources.set(i, readResourceCollection(((SyncResource) resources.get(i)).getUri(), null, true));
            }
        }
        return resources;
    }

    /**
     * Removes the resources' rows and files.
     */
    public void evict(List resources) throws Exception {
        for (int i = 0; i < resources.size(); i++) {
            SyncResource resource = (SyncResource) resources.get(i);
            String path = null;
            if (resource instanceof ResourceFile) {
                path = ((ResourceFile) resource).getFilePath();
                // Each kind-specific delete notifies observers. The file is removed after its row,
                // a failed file delete is ignored, and object rows have no file.
                deleteFileResource(resource.getUri());
            } else if (resource instanceof ResourceCollection) {
                path = ((ResourceCollection) resource).getCacheFilePath();
                deleteResourceCollection(resource.getUri());
            } else {
                deleteResourceObject(resource.getUri());
            }
            if (path != null) {
                new File(path).delete();
            }
            if (Logger.isLoaggable(0)) {
                Logger.debug(TAG, "Evicted " + resource.getUri());
            }
        }
    }

    /**
     * @param objectClass the class of an object row; null: its stored class
     */
    private SyncResource readRow(StoreCursor cursor, Class objectClass) throws Exception {
        // The kind decides construction. File rows are built directly, and collection rows always
        // use the stored className. Object rows use objectClass when it is given and the stored
        // class otherwise.
        int kind = ((Integer) cursor.getValue("kind", Integer.class)).intValue();
        String uri = (String) cursor.getValue("uri", String.class);
        String eTag = (String) cursor.getValue("eTag", String.class);
        Date lastSyncTime = (Date) cursor.getValue("lastSyncTime", Date.class);
        SyncResource resource;
        if (kind == ResourceKind.ResourceKindFile) {
            resource = new ResourceFile(uri, (String) cursor.getValue("contentType", String.class),
                (String) cursor.getValue("filePath", String.class), eTag, lastSyncTime);
        } else {
            Class resourceClass = objectClass;
            if (resourceClass == null || kind == ResourceKind.ResourceKindCollection) {
                resourceClass = StorageResourceHelper.getResourceClass((String) cursor.getValue("className", String.class));
            }
            // Built through reflection, so each stored class needs an accessible no-argument
            // constructor.
            resource = (SyncResource) resourceClass.getDeclaredConstructor().newInstance();
            resource.setUri(uri);
            resource.setETag(eTag);
            resource.setLastSyncTime(lastSyncTime);
            if (resource instanceof JsonResourceObject) {
                ((JsonResourceObject) resource).setJson((String) cursor.getValue("json", String.class));
            } else if (resource instanceof ResourceCollection) {
                ((ResourceCollection) resource).setCacheFilePath((String) cursor.getValue("cacheFilePath", String.class));
                ((ResourceCollection) resource).setEntriesPropertyName(
                    (String) cursor.getValue("entriesPropertyName", String.class));
            }
        }
        // These fields are set for every kind; expiration may be null. The cursor must return
        // non-null Booleans for the two flag columns, or unboxing fails.
        resource.setExpiration((Date) cursor.getValue("expiration", Date.class));
        resource.setEvictOnExpiryAtStartup(((Boolean) cursor.getValue("evictOnExpiryAtStartup", Boolean.class)).booleanValue());
        resource.setExpireOnRestart(((Boolean) cursor.getValue("expireOnRestart", Boolean.class)).booleanValue());
        return resource;
    }
}
