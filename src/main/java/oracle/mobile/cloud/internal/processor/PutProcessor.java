package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * PUT of an object, or a pass-through PUT.
 */
public class PutProcessor extends AbstractRestProcessor {

    public PutProcessor(Identity identity, ResourceObject object, SyncPolicy policy, int kind) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    public PutProcessor(Identity identity, String path, InputStream body, SyncPolicy policy) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
