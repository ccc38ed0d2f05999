package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * POST of an object to a collection, of a multipart body, or a pass-through POST.
 */
@SuppressWarnings("rawtypes")
public class PostProcessor extends AbstractRestProcessor {

    public PostProcessor(Identity identity, Class objectClass, String collectionURI, InputStream body,
                         SyncPolicy policy, int kind) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    public PostProcessor(Identity identity, ResourceObject object, String collectionURI, SyncPolicy policy,
                         int kind) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    public PostProcessor(Identity identity, String path, InputStream body, SyncPolicy policy) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
