/*
 * Builds PUT requests on AbstractRestProcessor, sending either an object's JSON to the object's
 * own URI or a caller's stream to a raw path.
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
 * PUT of an object, or a pass-through PUT.
 */
public class PutProcessor extends AbstractRestProcessor {

    public PutProcessor(Identity identity, ResourceObject object, SyncPolicy policy, int kind) throws IOException {
        super(identity, object.getClass(), object.getUri(), policy, kind, false, 3);
        // Same encoding as the object POST: non-JSON resource objects throw ClassCastException,
        // and bodyLength counts UTF-8 bytes, not characters.
        final byte[] json = ((JsonResourceObject) object).getJson().getBytes("UTF-8");
        this.body = new ByteArrayInputStream(json);
        this.bodyLength = json.length;
    }

    /** The body is written by the callback's onPopulateBodyStream. */
    public PutProcessor(Identity identity, String path, InputStream body, SyncPolicy policy) throws IOException {
        // Pass-through: kind 0 and no class.
        super(identity, null, path, policy, 0, false, 3);
        this.body = body;
    }
}
