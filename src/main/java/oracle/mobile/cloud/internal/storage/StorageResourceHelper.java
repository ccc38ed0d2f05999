/*
 * Turns service JSON and response headers into resource objects and collections, and maps stored
 * class names back to classes. URIs come from a self or canonical link when present, with the base
 * URL stripped. Single objects otherwise fall back to the Location header or the request path, and
 * collection entries to path plus id. Class names are looked up in the list set by init before
 * loading by name.
 */
package oracle.mobile.cloud.internal.storage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.rest.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds resources from responses, and resolves the class names the store keeps.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class StorageResourceHelper {

    // Empty until init runs; init swaps in a new list rather than changing this one.
    private static List types = new ArrayList();

    private StorageResourceHelper() {
    }

    public static void init(List resourceTypes, List resourceCollectionTypes) {
        List all = new ArrayList(resourceTypes);
        all.addAll(resourceCollectionTypes);
        types = all;
    }

    /**
     * @return the registered class of that name, else the class loaded by name
     */
    static Class getResourceClass(String className) throws ClassNotFoundException {
        // Read once into a local, so the loop uses one list even if init replaces the field
        // meanwhile. The name must match exactly, and an unknown name that can't be loaded throws
        // ClassNotFoundException.
        List registered = types;
        for (int i = 0; i < registered.size(); i++) {
            if (((Class) registered.get(i)).getName().equals(className)) {
                return (Class) registered.get(i);
            }
        }
        return Class.forName(className);
    }

    /**
     * @return the part of location after baseURL when location starts with it, else location
     */
    public static String getPathFromLocation(String baseURL, String location) {
        // location must not be null. With baseURL "B" and location "B/items/7" the result is
        // "/items/7"; a location that doesn't start with baseURL, or a null baseURL, returns
        // location unchanged.
        if (baseURL != null && location.startsWith(baseURL)) {
            return location.substring(baseURL.length());
        }
        return location;
    }

    public static void copyHeadersToResource(Map headers, SyncResource resource) {
        if (headers != null) {
            // Keys already on the resource are overwritten by the incoming values.
            resource.getHeaders().putAll(headers);
        }
    }

    public static ResourceFile cloneResourceFileForWrite(ResourceFile file) {
        ResourceFile copy = new ResourceFile(file.getUri(), file.getContentType(), file.getFilePath(), file.getETag(),
            file.getLastSyncTime());
        copy.setExpiration(file.getExpiration());
        copy.setEvictOnExpiryAtStartup(file.isEvictOnExpiryAtStartup());
        copy.setExpireOnRestart(file.isExpireOnRestart());
        copyHeadersToResource(file.getHeaders(), copy);
        return copy;
    }

    /**
     * The URI comes from the self or canonical link of the JSON, else the Location header, else
     * the request path.
     */
    public static ResourceObject createResourceObjectFromJSon(String baseURL, Class objectClass, JSONObject json,
                                                              Date date, Response response) throws Exception {
        String uri = getLinkPath(baseURL, json);
        if (uri == null) {
            // Response headers are case-insensitive, so a header sent as "location" or "etag" is
            // still found here and below.
            String location = (String) response.getHeaders().get("Location");
            uri = (location != null) ? getPathFromLocation(baseURL, location) : response.getPath();
        }
        ResourceObject object = createObject(objectClass, json, uri, date);
        // ETag is null when the header is absent; all response headers, ETag included, are also
        // copied onto the object.
        object.setETag((String) response.getHeaders().get("ETag"));
        copyHeadersToResource(response.getHeaders(), object);
        return object;
    }

    /**
     * The objects are the entries of the array named entriesPropertyName; an entry without a self
     * or canonical link gets path + "/" + its id.
     */
    public static ResourceCollection createResourceCollectionFromJSon(String baseUri, Class collectionClass,
                                                                      Class objectClass, JSONObject json,
                                                                      String path, Date date, String eTag,
                                                                      String entriesPropertyName, Map headers,
                                                                      Response response) throws Exception {
        // Both collectionClass and objectClass need an accessible no-argument constructor, since
        // they are created by reflection.
        ResourceCollection collection = (ResourceCollection) collectionClass.getDeclaredConstructor().newInstance();
        collection.setUri(path);
        collection.setETag(eTag);
        collection.setLastSyncTime(date);
        collection.setEntriesPropertyName(entriesPropertyName);
        copyHeadersToResource(headers, collection);

        // A missing or non-array property yields an empty collection; a non-object entry makes
        // getJSONObject throw.
        JSONArray entries = json.optJSONArray(entriesPropertyName);
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String uri = getLinkPath(baseUri, entry);
                if (uri == null) {
                    // optString gives "" for a missing id: path "/items" with id 7 gives
                    // "/items/7", and without an id "/items/".
                    uri = path + "/" + entry.optString("id");
                }
                ResourceObject object = createObject(objectClass, entry, uri, date);
                // An entry flagged "deleted" becomes a tombstone; without the flag it defaults to
                // false.
                object.setTombstone(entry.optBoolean("deleted", false));
                collection.getObjects().add(object);
            }
        }
        return collection;
    }

    private static ResourceObject createObject(Class objectClass, JSONObject json, String uri, Date date)
        throws Exception {
        ResourceObject object = (ResourceObject) objectClass.getDeclaredConstructor().newInstance();
        object.setUri(uri);
        object.setLastSyncTime(date);
        // Only JsonResourceObject subclasses keep the JSON text; other classes get just the URI
        // and sync time.
        if (object instanceof JsonResourceObject) {
            ((JsonResourceObject) object).setJson(json.toString());
        }
        return object;
    }

    /**
     * @return the path of the JSON's self or canonical link, or null
     */
    private static String getLinkPath(String baseURL, JSONObject json) {
        JSONArray links = json.optJSONArray("links");
        if (links == null) {
            return null;
        }
        // The first object link whose rel is self or canonical and that has an href wins;
        // non-object entries are skipped.
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) {
                continue;
            }
            String rel = link.optString("rel");
            if (("self".equals(rel) || "canonical".equals(rel)) && link.has("href")) {
                return getPathFromLocation(baseURL, link.optString("href"));
            }
        }
        return null;
    }
}
