/*
 * Keeps observers without nulls or duplicates and passes each create, update or delete event to
 * every observer registered when it is sent.
 */
package oracle.mobile.cloud.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.maf.ResourceObserver;

/**
 * Keeps the registered ResourceObservers and tells them of created, updated and deleted resources.
 */
public class ResourcesObservable {

    private final List<ResourceObserver> observers = new ArrayList<ResourceObserver>();

    public synchronized void addObserver(ResourceObserver observer) {
        // contains uses equals, so an observer equal to a registered one is ignored.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void deleteObserver(ResourceObserver observer) {
        // Removing an unregistered observer does nothing.
        observers.remove(observer);
    }

    /**
     * Events iterate this copy, so callbacks run outside the lock and may register or unregister
     * observers without disturbing the loop.
     */
    private synchronized List<ResourceObserver> snapshot() {
        return new ArrayList<ResourceObserver>(observers);
    }

    public void notifyOnCreate(SyncResource resource) {
        for (ResourceObserver observer : snapshot()) {
            observer.onCreate(resource);
        }
    }

    public void notifyOnUpdate(SyncResource resource) {
        for (ResourceObserver observer : snapshot()) {
            observer.onUpdate(resource);
        }
    }

    public void notifyOnDelete(String uri) {
        for (ResourceObserver observer : snapshot()) {
            observer.onDelete(uri);
        }
    }
}
