/*
 * Builds GET requests on AbstractRestProcessor; lazyLoad is passed through unchanged in both
 * forms.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * GET of an object, collection or file, or a pass-through GET.
 */
@SuppressWarnings("rawtypes")
public class GetProcessor extends AbstractRestProcessor {

    public GetProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int kind,
                        boolean lazyLoad) throws IOException {
        super(identity, objectClass, path, policy, kind, lazyLoad, 1);
    }

    /**
     * Pass-through form: no object class and kind 0, which is none of the ResourceKind constants.
     */
    public GetProcessor(Identity identity, String path, SyncPolicy policy, boolean lazyLoad) throws IOException {
        super(identity, null, path, policy, 0, lazyLoad, 1);
    }
}
