package oracle.mobile.cloud.internal.processor;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;

/**
 * Removes cached resources and their files. Filled by the issue "Eviction, refresh and stop".
 */
public class EvictionProcessor extends AbstractProcessor {

    private static final String TODO = "Eviction, refresh and stop";

    public EvictionProcessor(ResourceObject object) {
    }

    public EvictionProcessor(ResourceCollection collection) {
    }

    public EvictionProcessor(ResourceFile file) {
    }

    public EvictionProcessor(String uri) {
    }

    /** Every expired resource. */
    public EvictionProcessor() {
    }

    @Override
    public void execute() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }
}
