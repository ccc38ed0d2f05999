/*
 * Exposes counts of cache hits and misses.
 */
package oracle.mobile.cloud.internal;

/**
 * Cache statistics.
 */
public interface SynchronizerTest {

    int getCacheHitCount();

    int getCacheMissCount();
}
