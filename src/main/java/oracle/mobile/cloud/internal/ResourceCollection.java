/*
 * Holds a cached collection's parsed objects, its raw response bytes, the path of its cache file
 * and the name of the JSON property holding the entries.
 */
package oracle.mobile.cloud.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A cached collection: its objects, the raw body it was parsed from and the file that body is kept in.
 */
@SuppressWarnings("rawtypes")
public class ResourceCollection extends SyncResource {

    /**
     * Starts empty, never null; getObjects returns this list itself, so changes through it change
     * the collection.
     */
    private List objects = new ArrayList();
    private byte[] responseData;
    private String cacheFilePath;
    /**
     * Defaults to "items" until set.
     */
    private String entriesPropertyName = "items";

    public ResourceCollection() {
    }

    public List getObjects() {
        return objects;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }

    public String getEntriesPropertyName() {
        return entriesPropertyName;
    }

    public void setEntriesPropertyName(String entriesPropertyName) {
        this.entriesPropertyName = entriesPropertyName;
    }
}
