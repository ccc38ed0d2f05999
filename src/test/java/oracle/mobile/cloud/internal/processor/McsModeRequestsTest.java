/*
 * Registers an MCSHeaderHandler, then checks that a getJsonObject request to the stub carries an
 * Authorization header of "Bearer " plus the handler's token, along with X-Sync-MBE-Name and
 * X-Sync-MBE-Version from the handler.
 */
package oracle.mobile.cloud.internal.processor;

import static org.junit.Assert.assertEquals;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.concrete.MCSHeaderHandler;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.stub.SyncServiceStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MCS mode stays on for the JVM once a header handler is registered, so it has its own class. */
@RunWith(RobolectricTestRunner.class)
public class McsModeRequestsTest {

    @Test
    public void bearerTokenAndBackendHeadersAreSent() throws Exception {
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        // The handler is registered before the synchronizer is initialised.
        Platform.getInstance().initMCSHeaderHandler(new MCSHeaderHandler() {
            public String getOAuthToken() { return "tok"; }
            public String getMBEVersion() { return "1.0"; }
            public String getMBEName() { return "mbe"; }
        });
        SyncServiceStub stub = new SyncServiceStub(0, null, null);
        stub.put("/api/m", "application/json", "{\"id\":\"m\"}");
        Synchronizer sync = SynchronizerFactory.getSynchronizer();
        sync.initialize(new SynchronizerSettings(stub.getUrl() + "/api", "demo", "t", "u", "p"));
        // SyncRequestsTest.call waits for the callback but does not check for an error, so the 200
        // status is what proves success.
        SyncRequestsTest.Cb cb = SyncRequestsTest.call(c -> sync.getJsonObject("/m", null, c));
        assertEquals(200, cb.status);
        assertEquals("Bearer tok", stub.lastHeaders.getFirst("Authorization"));
        assertEquals("mbe", stub.lastHeaders.getFirst("X-Sync-MBE-Name"));
        assertEquals("1.0", stub.lastHeaders.getFirst("X-Sync-MBE-Version"));
        stub.stop();
    }
}
