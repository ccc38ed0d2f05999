/*
 * Integer codes for the three resource kinds the store caches, compared against the result of
 * getCachedResourceKind.
 */
package oracle.mobile.cloud.internal.processor;

/**
 * The kinds of cached resources.
 */
public final class ResourceKind {

    public static final int ResourceKindObject = 1;
    public static final int ResourceKindCollection = 2;
    public static final int ResourceKindFile = 3;

    private ResourceKind() {
    }
}
