/*
 * Builds POST requests on AbstractRestProcessor, taking the body either as a caller's stream or as
 * an object's serialized JSON.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * POST of an object to a collection, of a multipart body, or a pass-through POST.
 */
@SuppressWarnings("rawtypes")
public class PostProcessor extends AbstractRestProcessor {

    /**
     * The body stream is sent as given; bodyLength is not set here.
     */
    public PostProcessor(Identity identity, Class objectClass, String collectionURI, InputStream body,
                         SyncPolicy policy, int kind) throws IOException {
        super(identity, objectClass, collectionURI, policy, kind, false, 2);
        this.body = body;
    }

    public PostProcessor(Identity identity, ResourceObject object, String collectionURI, SyncPolicy policy,
                         int kind) throws IOException {
        super(identity, object.getClass(), collectionURI, policy, kind, false, 2);
        // Only JsonResourceObject instances are accepted, and others throw ClassCastException. The
        // length is the UTF-8 byte count, so a JSON string with one 'é' counts that character as 2
        // bytes.
        final byte[] json = ((JsonResourceObject) object).getJson().getBytes("UTF-8");
        this.body = new ByteArrayInputStream(json);
        this.bodyLength = json.length;
    }

    /** The body is written by the callback's onPopulateBodyStream. */
    public PostProcessor(Identity identity, String path, InputStream body, SyncPolicy policy) throws IOException {
        // Pass-through form: kind 0 and no object class.
        super(identity, null, path, policy, 0, false, 2);
        this.body = body;
    }
}
