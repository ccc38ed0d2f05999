package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * A pass-through PATCH, sent as POST with X-HTTP-Method-Override.
 */
public class PatchProcessor extends AbstractRestProcessor {

    /** The body is written by the callback's onPopulateBodyStream. */
    public PatchProcessor(Identity identity, String path, InputStream body, SyncPolicy policy) throws IOException {
        super(identity, null, path, policy, 0, false, 5);
        this.body = body;
    }
}
