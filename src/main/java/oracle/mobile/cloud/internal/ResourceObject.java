package oracle.mobile.cloud.internal;

/**
 * A single cached object.
 */
public abstract class ResourceObject extends SyncResource {

    private boolean tombstone;

    /**
     * @return true for a collection entry marked "deleted": true
     */
    public boolean isTombstone() {
        return tombstone;
    }

    public void setTombstone(boolean tombstone) {
        this.tombstone = tombstone;
    }

    /**
     * @return a copy of the same class, to change and write back without touching this one
     */
    public abstract ResourceObject cloneForWrite();

    @Override
    protected void copyTo(SyncResource target) {
        super.copyTo(target);
        ((ResourceObject) target).tombstone = tombstone;
    }
}
