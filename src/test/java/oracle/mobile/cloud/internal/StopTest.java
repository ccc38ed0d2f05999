/*
 * Checks that SynchronizerWorker.stop(true) lets a task already queued on the scheduler run before
 * returning. After stop the scheduler is null, no live "Synchronizer Thread" remains, and the 30 s
 * periodic refresh timer never fires. A second worker initialised afterwards must fail a request
 * with an error and send nothing to the stub. The settings callback only records whether any
 * refresh round completed.
 */
package oracle.mobile.cloud.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;
import oracle.mobile.cloud.stub.SyncServiceStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopTest {

    @Test
    public void stopEndsSchedulerAfterQueuedTasksAndRefusesLaterRequests() throws Exception {
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        SyncServiceStub stub = new SyncServiceStub(0, null, null);
        stub.put("/api/items/1", "application/json", "{\"id\":\"1\"}");
        SynchronizerSettings settings = new SynchronizerSettings(stub.getUrl() + "/api", "demo");
        settings.setRefreshPolicy(SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS);
        settings.setRefreshInterval(30);
        AtomicBoolean refreshed = new AtomicBoolean();
        settings.setSynchronizerCallback(new SyncCacheLifeCycleListener() {
            public void onResourceRefreshed(SyncResource r) { }
            public void onResourceUpdatedInBackground(SyncResource r, SyncError e) { }
            public void onCacheRefreshCompleted() { refreshed.set(true); }
        });
        SynchronizerWorker sync = (SynchronizerWorker) SynchronizerFactory.getSynchronizer();
        sync.initialize(settings);

        AtomicBoolean queuedTaskRan = new AtomicBoolean();
        // The first task sleeps 300 ms so the second is still waiting in the queue when stop is
        // called.
        sync.getScheduler().schedule(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { }
        });
        sync.getScheduler().schedule(() -> queuedTaskRan.set(true));
        sync.stop(true);
        // Checked straight after stop returns, so stop(true) must have waited for the queued task.
        assertTrue(queuedTaskRan.get());
        assertNull(sync.getScheduler());
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName().equals("Synchronizer Thread") && t.isAlive());
        // the refresh timer ends with stop: no round on the nulled scheduler
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // 60 s of looper time spans two 30 s intervals. The sleep gives any round time to finish,
        // and none may.
        Thread.sleep(300);
        assertFalse(refreshed.get());

        // A new worker is built and initialised with the same settings after stop.
        SynchronizerWorker second = new SynchronizerWorker();
        second.initialize(settings);
        CountDownLatch done = new CountDownLatch(1);
        SyncError[] error = new SyncError[1];
        second.getJsonObject("/items/1", null, new SynchronizerRequestCallback() {
            public void onSuccess(Object r, int s) { done.countDown(); }
            public void onError(SyncError e) { error[0] = e; done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(error[0]);
        // The request count is 0: neither the refresh nor the second worker reached this fresh
        // stub.
        assertEquals(0, stub.requests.get());
        stub.stop();
    }
}
