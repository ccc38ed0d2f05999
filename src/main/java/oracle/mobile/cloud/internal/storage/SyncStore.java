package oracle.mobile.cloud.internal.storage;

import java.io.File;
import java.util.List;
import java.util.Observable;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;

/**
 * The store of cached resources. Filled by the issue "Cache store, purge and encryption".
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
public abstract class SyncStore extends Observable {

    private static final String TODO = "Cache store, purge and encryption";

    public static int getDBGeneration() {
        throw new UnsupportedOperationException(TODO);
    }

    public static boolean isDBGenerationChanged(int generation) {
        throw new UnsupportedOperationException(TODO);
    }

    protected void incrementDBGeneration() {
        throw new UnsupportedOperationException(TODO);
    }

    protected abstract StoreCursor executeRead(String sqlQuery, String[] params) throws Exception;

    protected abstract void executeUpdates(String[] resourceQueries, Object[] params) throws Exception;

    public abstract void purge() throws Exception;

    protected String[] getTableCreateStatements() {
        throw new UnsupportedOperationException(TODO);
    }

    protected String[] getCreateIndexStatements() {
        throw new UnsupportedOperationException(TODO);
    }

    protected String[] getTableDropStatements() {
        throw new UnsupportedOperationException(TODO);
    }

    protected String[] getDropIndexStatements() {
        throw new UnsupportedOperationException(TODO);
    }

    protected void recursiveDeleteDirectory(File directory) {
        throw new UnsupportedOperationException(TODO);
    }

    protected int getDbUserVersion() {
        throw new UnsupportedOperationException(TODO);
    }

    protected void setDbUserVersion(int version) {
        throw new UnsupportedOperationException(TODO);
    }

    public void evictOnStartup() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void expireOnStartup() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public int getCachedResourceKind(String uri) {
        throw new UnsupportedOperationException(TODO);
    }

    public ResourceObject readResourceObject(String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public ResourceObject readResourceObject(String uri, Class objectClass) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public ResourceCollection readResourceCollection(String uri, Class objectClass, boolean loadObjects)
        throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public ResourceFile readFileResource(String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void createResourceObject(ResourceObject object, String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void createResourceObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void updateResourceObject(ResourceObject object, String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void updateResourceObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void deleteResourceObject(String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void createResourceCollection(ResourceCollection collection) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void updateResourceCollection(ResourceCollection collection) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void clearResourceCollection(String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void deleteResourceCollection(String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void createFileResource(ResourceFile file) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void updateFileResource(ResourceFile file) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public void deleteFileResource(String uri) throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    /** Removes every expired resource, with its files. */
    public void evictExpiredResources() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    /** @return the expired cached resources (SyncResource), for a refresh */
    public List getExpiredResources() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
