/*
 * Adds JSON text to a cached object and makes write copies through reflection plus the copyTo
 * chain.
 */
package oracle.mobile.cloud.internal;

/**
 * A cached object whose content is JSON text.
 */
public class JsonResourceObject extends ResourceObject {

    private String json;

    public JsonResourceObject() {
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    @Override
    public ResourceObject cloneForWrite() {
        try {
            // getClass() keeps the copy's subclass, such as ItemResource, which needs an
            // accessible no-argument constructor; any reflection failure becomes a SyncException.
            JsonResourceObject copy = getClass().getDeclaredConstructor().newInstance();
            copyTo(copy);
            return copy;
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }

    @Override
    protected void copyTo(SyncResource target) {
        // Base fields are copied first, then the JSON.
        super.copyTo(target);
        ((JsonResourceObject) target).json = json;
    }
}
