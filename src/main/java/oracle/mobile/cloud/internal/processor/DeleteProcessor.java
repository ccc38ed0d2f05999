/*
 * Builds DELETE requests on AbstractRestProcessor: one for a cached object, addressed by the
 * object's own URI and class, and one for a raw path.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * DELETE of an object, or a pass-through DELETE.
 */
public class DeleteProcessor extends AbstractRestProcessor {

    public DeleteProcessor(Identity identity, ResourceObject object, SyncPolicy policy, int kind) throws IOException {
        super(identity, object.getClass(), object.getUri(), policy, kind, false, 4);
    }

    /**
     * Pass-through form: no object class and kind 0, which matches none of the ResourceKind
     * constants.
     */
    public DeleteProcessor(Identity identity, String path, SyncPolicy policy) throws IOException {
        super(identity, null, path, policy, 0, false, 4);
    }
}
