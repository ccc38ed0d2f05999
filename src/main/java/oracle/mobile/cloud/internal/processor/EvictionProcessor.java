/*
 * Removes entries from the sync store when run. With the no-argument constructor it asks the store
 * to drop all expired resources. Otherwise it takes the URI of the given resource or the given
 * string, asks the store which kind is cached there, reads that entry back and passes it to the
 * store's evict. Each constructor sets only one of the three fields.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * Removes cached resources, with their files: one resource, the resource cached at a URI, or
 * every expired resource.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EvictionProcessor extends AbstractProcessor {

    // The class name minus its package prefix and dot, e.g. EvictionProcessor.
    private static String TAG = EvictionProcessor.class.getName()
            .substring(EvictionProcessor.class.getPackage().getName().length() + 1);

    private SyncResource resource;
    private String uri;
    private boolean allExpired;

    public EvictionProcessor(ResourceObject object) {
        this.resource = object;
    }

    public EvictionProcessor(ResourceCollection collection) {
        this.resource = collection;
    }

    public EvictionProcessor(ResourceFile file) {
        this.resource = file;
    }

    public EvictionProcessor(String uri) {
        this.uri = uri;
    }

    /** Every expired resource. */
    public EvictionProcessor() {
        this.allExpired = true;
    }

    @Override
    public void execute() throws Exception {
        final SyncStore store = SyncStoreManager.getManager().getSyncStore();
        if (allExpired) {
            store.evictExpiredResources();
            return;
        }

        // what the store holds under the URI: a caller's earlier copy may name another file
        final String uri = resource != null ? resource.getUri() : this.uri;
        SyncResource target = null;
        // A kind other than the three ResourceKind constants leaves target null, so nothing is
        // evicted and the miss is only logged.
        final int kind = store.getCachedResourceKind(uri);
        if (kind == ResourceKind.ResourceKindObject) {
            target = store.readResourceObject(uri);
        } else if (kind == ResourceKind.ResourceKindCollection) {
            target = store.readResourceCollection(uri, null, false);
        } else if (kind == ResourceKind.ResourceKindFile) {
            target = store.readFileResource(uri);
        }
        if (target == null) {
            if (Logger.isLoaggable(1)) {
                Logger.info(TAG, "Nothing cached to evict at " + uri);
            }
            return;
        }

        // The store's evict works on a list, so the single entry is wrapped in one.
        final List resources = new ArrayList();
        resources.add(target);
        store.evict(resources);
    }
}
