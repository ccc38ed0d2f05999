/*
 * Runs in Robolectric against real SynchronizerSettings parsing. Backend XML is built from
 * templates, and the test checks which backend's settings are picked as header handlers are
 * registered and the backend is refreshed. Everything sits in one test method because the class
 * comment says MCS mode persists in the JVM.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.URL;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.concrete.MCSHeaderHandler;
import oracle.mobile.cloud.internal.concrete.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MCS mode stays on for the JVM once a header handler is registered, hence a class of its own. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizerSettingsMcsTest {

    /**
     * The anonymous handler returns the given name and version and a fixed token.
     */
    static MCSHeaderHandler handler(String name, String version) {
        return new MCSHeaderHandler() {
            public String getOAuthToken() { return "token"; }
            public String getMBEVersion() { return version; }
            public String getMBEName() { return name; }
        };
    }

    /**
     * Builds one mobileBackend element whose base URI and policy path include its name, so each
     * assertion can tell which backend was chosen.
     */
    static String backend(String name, int interval) {
        return "<mobileBackend><mbeName>" + name + "</mbeName><Synchronization><Settings>"
                + "<BaseUri>http://127.0.0.1:8080/" + name + "</BaseUri><RefreshInterval>" + interval + "</RefreshInterval>"
                + "<ServerGroup name=\"__SyncServer\" baseUri=\"\"><PathPolicy path=\"/" + name + "/*\">"
                + "<FetchPolicy>FETCH_FROM_CACHE</FetchPolicy></PathPolicy></ServerGroup>"
                + "</Settings></Synchronization></mobileBackend>";
    }

    /**
     * Wraps the given backend elements in a mobileBackends root and parses them as a stream.
     */
    static SynchronizerSettings read(String backends) throws Exception {
        String xml = "<mobileBackends>" + backends + "</mobileBackends>";
        return new SynchronizerSettings(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void settingsComeFromTheMatchingMobileBackend() throws Exception {
        Platform p = Platform.getInstance();
        p.init(RuntimeEnvironment.getApplication());
        p.initMCSHeaderHandler(handler("A", "1"));
        // After A and then B are registered, the assertions below expect B's base URI, refresh
        // interval and fetch policy.
        p.initMCSHeaderHandler(handler("B", "2"));
        String both = backend("A", 100) + backend("B", 200);

        SynchronizerSettings s = read(both);
        assertEquals("http://127.0.0.1:8080/B", s.getBaseURL());
        assertEquals(200, s.getRefreshInterval());
        assertEquals(SyncPolicy.FETCH_FROM_CACHE, s.getSyncPolicyForUrl(new URL("http://127.0.0.1:8080/B/x")).getFetchPolicy());

        // After refreshMBE("A", "1"), parsing the same XML is expected to pick A's values.
        p.refreshMBE("A", "1");
        s = read(both);
        assertEquals("http://127.0.0.1:8080/A", s.getBaseURL());
        assertEquals(100, s.getRefreshInterval());

        // With no backend named A or B present, the base URL and redirect are expected to be null
        // and the refresh interval 60.
        s = read(backend("C", 300));
        assertNull(s.getBaseURL());
        assertEquals(60, s.getRefreshInterval());
        assertNull(s.getRedirectedUrl(new URL("http://127.0.0.1:8080/C")));
    }
}
