/*
 * Checks SynchronizerSettings built three ways: from constructor arguments, from a settings file
 * path, and from an XML stream. It checks the values, range checks, per-URL policy lookup and URL
 * redirects that result. setUp initialises Platform with the Robolectric application before any
 * settings object exists. The file-based cases swap the DIR placeholder in the shared XML for the
 * app's files directory, so storage paths point at a real folder. The last test hands the settings
 * to a Synchronizer from SynchronizerFactory and expects the same answers through it.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SynchronizerSettingsTest {

    /**
     * HOST is BASE without its /api path; most policy lookups below are built on HOST, while
     * redirects of the sync group are built on BASE.
     */
    static final String BASE = "http://127.0.0.1:8080/api";
    static final String HOST = "http://127.0.0.1:8080";
    /**
     * The padded values " 120 " and " FETCH_FROM_CACHE " are read as 120 and FETCH_FROM_CACHE, so
     * values are trimmed. The path "items/one" has no leading slash yet still matches /items/one.
     * DIR is a placeholder that some tests replace with a real folder.
     */
    static final String XML = """
        <Settings><BaseUri>http://127.0.0.1:8080/api</BaseUri><AppId>demo</AppId>
          <RefreshPolicy>PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS</RefreshPolicy>
          <RefreshInterval> 120 </RefreshInterval><LazyPersistence>false</LazyPersistence>
          <NetworkTimeoutInterval>45</NetworkTimeoutInterval><MaxCachedFileSize>1000</MaxCachedFileSize>
          <MaxCacheSize>2000</MaxCacheSize><DbStorageFolderPath>DIR</DbStorageFolderPath>
          <FileStorageFolderPath>DIR/files/</FileStorageFolderPath><EnableEncryption>true</EnableEncryption>
          <DefaultPolicy><FetchPolicy> FETCH_FROM_CACHE </FetchPolicy><ExpirationPolicy>EXPIRE_AFTER</ExpirationPolicy>
            <ExpireAfter>300</ExpireAfter><EvictionPolicy>EVICT_ON_EXPIRY_AT_STARTUP</EvictionPolicy><NoCache>true</NoCache></DefaultPolicy>
          <ServerGroup name="__SyncServer" baseUri="" redirectUrl="http://localhost:9090/mirror">
            <PathPolicy path="/items/special/*"><NoCache>true</NoCache></PathPolicy>
            <PathPolicy path="/items/*"><ExpirationPolicy>EXPIRE_ON_RESTART</ExpirationPolicy></PathPolicy>
            <PathPolicy path="items/one"><FetchPolicy>FETCH_FROM_CACHE</FetchPolicy></PathPolicy>
          </ServerGroup>
          <ServerGroup name="files" baseUri="http://localhost:7070/f" redirectUrl="http://127.0.0.1:7071/g">
            <PathPolicy path="/f/*"><EvictionPolicy>EVICT_ON_EXPIRY_AT_STARTUP</EvictionPolicy></PathPolicy>
          </ServerGroup></Settings>""";

    /**
     * The Robolectric application's files directory, set in setUp and substituted for DIR in the
     * XML.
     */
    String dir;

    @Before
    public void setUp() {
        // Runs before every test, ahead of any SynchronizerSettings or Synchronizer being built.
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    }

    /**
     * Encodes with the platform default charset; the XML in this class is plain ASCII.
     */
    static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes());
    }

    /**
     * Builds the URL from a string, so a malformed one fails the test through the thrown
     * exception.
     */
    static SyncPolicy policy(SynchronizerSettings s, String url) throws Exception {
        return s.getSyncPolicyForUrl(new URL(url));
    }

    @Test
    public void settingsBuiltInCode() {
        // Each pass blanks one of the five arguments in turn, and every such blank must be
        // rejected with IllegalArgumentException.
        String[] v = { BASE, "app", "tenant", "user", "pw" };
        for (int i = 0; i < v.length; i++) {
            // The clone gives each pass the full set with only one empty slot; the lambda captures
            // this per-pass array.
            String[] a = v.clone();
            a[i] = "";
            assertThrows(IllegalArgumentException.class, () -> new SynchronizerSettings(a[0], a[1], a[2], a[3], a[4]));
        }
        // The two-argument form also rejects a null second argument.
        assertThrows(IllegalArgumentException.class, () -> new SynchronizerSettings(BASE, null));
        // A SyncAppKey query parameter overrides the app id ("key9" beats "app"), and the whole
        // query is dropped, so getBaseURL returns plain BASE.
        SynchronizerSettings s = new SynchronizerSettings(BASE + "?x=1&SyncAppKey=key9", "app", "tenant", "user", "pw");
        assertEquals("key9", s.getAppId());
        assertEquals(BASE, s.getBaseURL());
        // The lower bound for the refresh interval is 30: 29 throws SyncException and 30 is
        // stored.
        assertThrows(SyncException.class, () -> s.setRefreshInterval(29));
        s.setRefreshInterval(30);
        assertEquals(30, s.getRefreshInterval());
        // The cache size must lie between 500 and 5000 MiB inclusive. 499 and 5000*1024*1024+1 =
        // 5242880001 throw, while 1<<30 and 500 itself are kept. The 5000L keeps the product in
        // long; in int it would overflow.
        assertThrows(SyncException.class, () -> s.setMaxCacheSize(499));
        assertThrows(SyncException.class, () -> s.setMaxCacheSize(5000L * 1024 * 1024 + 1));
        s.setMaxCacheSize(1L << 30);
        assertEquals(1L << 30, s.getMaxCacheSize());
        s.setMaxCacheSize(500);
        assertEquals(500, s.getMaxCacheSize());
    }

    @Test
    public void settingsReadFromFile() throws Exception {
        File f = new File(dir, "settings.xml");
        // Writes the XML to a real file, with DIR replaced so both storage paths name dir.
        Files.writeString(f.toPath(), XML.replace("DIR", dir));
        // The single-String constructor reads settings from a file path.
        SynchronizerSettings s = new SynchronizerSettings(f.getPath());
        assertEquals(BASE, s.getBaseURL());
        assertEquals("demo", s.getAppId());
        assertEquals(SynchronizerSettings.PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS, s.getRefreshPolicy());
        assertEquals(120, s.getRefreshInterval());
        assertFalse(s.isLazyPersistence());
        assertEquals(45, s.getNetworkTimeoutInterval());
        assertEquals(1000, s.getMaxCachedFileSize());
        assertEquals(2000, s.getMaxCacheSize());
        // The storage paths come back exactly as written, including the trailing slash on the file
        // folder.
        assertEquals(dir, s.getDbStorageFolderPath());
        assertEquals(dir + "/files/", s.getFileStorageFolderPath());
        assertTrue(s.isEnableEncryption());
    }

    @Test
    public void pathPoliciesAndRedirectsFromStream() throws Exception {
        // The one-argument stream form takes base URL and app id from the XML itself.
        SynchronizerSettings s = new SynchronizerSettings(stream(XML));
        // Longest matching pattern wins; a field the rule leaves out keeps the SyncPolicy default.
        SyncPolicy p = policy(s, HOST + "/items/5?q=1");
        assertEquals(SyncPolicy.EXPIRE_ON_RESTART, p.getExpirationPolicy());
        assertEquals(SyncPolicy.FETCH_FROM_SERVICE, p.getFetchPolicy());
        p = policy(s, HOST + "/items/special/5");
        assertTrue(p.getNoCache());
        assertEquals(SyncPolicy.NEVER_EXPIRE, p.getExpirationPolicy());
        // The slash-less "items/one" rule matches /items/one with its query ignored.
        assertEquals(SyncPolicy.FETCH_FROM_CACHE, policy(s, HOST + "/items/one?a=b").getFetchPolicy());
        assertEquals(SyncPolicy.EXPIRE_ON_RESTART, policy(s, HOST + "/items/one/two").getExpirationPolicy());
        assertEquals(SyncPolicy.FETCH_FROM_SERVICE, policy(s, HOST + "/items/one/two").getFetchPolicy());
        // The rule in the "files" group applies to URLs on that group's own baseUri host.
        assertEquals(SyncPolicy.EVICT_ON_EXPIRY_AT_STARTUP, policy(s, "http://localhost:7070/f/a").getEvictionPolicy());
        // No match: the DefaultPolicy.
        p = policy(s, HOST + "/other");
        // /other matches no rule, so every DefaultPolicy field shows, including the trimmed fetch
        // value and ExpireAfter 300.
        assertEquals(SyncPolicy.FETCH_FROM_CACHE, p.getFetchPolicy());
        assertEquals(SyncPolicy.EXPIRE_AFTER, p.getExpirationPolicy());
        assertEquals(300, p.getExpireAfter());
        assertEquals(SyncPolicy.EVICT_ON_EXPIRY_AT_STARTUP, p.getEvictionPolicy());
        assertTrue(p.getNoCache());

        assertEquals("http://127.0.0.1:7071/g/x", s.getRedirectedUrl(new URL("http://localhost:7070/f/x")).toString());
        assertEquals("http://localhost:7070/x", s.getRedirectedUrl(new URL("http://localhost:7070/x")).toString());
        // The __SyncServer group has an empty baseUri and uses the sync base URL instead, so
        // BASE/items/1 maps to the mirror plus /items/1.
        assertEquals("http://localhost:9090/mirror/items/1", s.getRedirectedUrl(new URL(BASE + "/items/1")).toString());
        // The __SyncServer group follows the sync base URL.
        s.setBaseURL("http://localhost:8081/v2");
        // After setBaseURL the new base is redirected, and the old BASE is no longer matched.
        assertEquals("http://localhost:9090/mirror/items/1", s.getRedirectedUrl(new URL("http://localhost:8081/v2/items/1")).toString());
        assertEquals(BASE + "/items/1", s.getRedirectedUrl(new URL(BASE + "/items/1")).toString());
    }

    @Test
    public void badValuesAreLoggedAndDefaultsKept() throws Exception {
        // Clears the captured log so the counts at the end see only this construction.
        ShadowLog.clear();
        // The three-argument form takes base URL and app id from its arguments and everything else
        // from the stream.
        SynchronizerSettings s = new SynchronizerSettings(BASE, "app", stream("""
            <Settings><RefreshPolicy>NOPE</RefreshPolicy><RefreshInterval>10</RefreshInterval>
              <MaxCacheSize>10</MaxCacheSize><NetworkTimeoutInterval>x</NetworkTimeoutInterval>
              <DefaultPolicy><FetchPolicy>BOGUS</FetchPolicy><ExpireAfter>7</ExpireAfter></DefaultPolicy></Settings>"""));
        // Each bad value is dropped and the default kept: an unknown policy gives REFRESH_NONE, an
        // interval of 10 (below 30) gives 60, a cache size of 10 gives 500 MiB, and a non-numeric
        // timeout gives 30.
        assertEquals(SynchronizerSettings.PERIODIC_REFRESH_POLICY_REFRESH_NONE, s.getRefreshPolicy());
        assertEquals(60, s.getRefreshInterval());
        assertEquals(500 * 1024 * 1024, s.getMaxCacheSize());
        assertEquals(30, s.getNetworkTimeoutInterval());
        SyncPolicy p = policy(s, BASE);
        // The unknown fetch policy falls back to FETCH_FROM_SERVICE, while the valid ExpireAfter
        // of 7 in the same DefaultPolicy is still applied.
        assertEquals(SyncPolicy.FETCH_FROM_SERVICE, p.getFetchPolicy());
        assertEquals(7, p.getExpireAfter());
        // Expects exactly four messages starting with "Settings File" under the
        // SynchronizerSettings tag, and exactly one message under the ConfigFileHelper tag.
        assertEquals(4, ShadowLog.getLogsForTag("SynchronizerSettings").stream()
                .filter(l -> l.msg.startsWith("Settings File")).count());
        assertEquals(1, ShadowLog.getLogsForTag("ConfigFileHelper").size());
    }

    @Test
    public void workerAnswersFromItsSettings() throws Exception {
        // DIR is replaced so the storage folders exist before initialize uses them.
        SynchronizerSettings s = new SynchronizerSettings(BASE, "app", stream(XML.replace("DIR", dir)));
        Synchronizer sync = SynchronizerFactory.getSynchronizer();
        // After initialize, the synchronizer answers policy and redirect queries as the settings
        // object does above.
        sync.initialize(s);
        assertEquals(SyncPolicy.FETCH_FROM_CACHE, sync.getSyncPolicyForUrl(new URL(HOST + "/items/one")).getFetchPolicy());
        assertEquals("http://localhost:9090/mirror/items/1", sync.getRedirectedUrl(new URL(BASE + "/items/1")).toString());
    }
}
