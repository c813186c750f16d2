/*
 * Drives SpiderImpl through the calls a host makes (startUp, crawl, setTimeout, stopPlay,
 * shutDown) and checks the results, the files and preferences left behind, and the engine
 * callbacks that follow. setUp replaces the TVBusManager singleton with a fresh one and wraps its
 * listener in a proxy that records each callback name in arrival order. Most tests call startUp,
 * wait in awaitInit because startUp finishes on another thread, and only then crawl. serveCore
 * starts a local HTTP server that returns the gzipped core with an ETag and records each status it
 * sends. HostContext makes the plug-in see a chosen package name and version.
 */
package com.ralredor.spider.pp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;
import com.tvbus.engine.TVListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import tvbus.TVBusManager;

/** The plug-in as a host app calls it, with the main looper on its own thread as in a host. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SpiderImplTest {
    private static final String LINK = link("tvbus://1a2b3c");
    private static final String PLAY_URL = "http://localhost:8902/1a2b3c.m3u8";
    /**
     * The quotes are part of the header value, so an If-None-Match carrying this exact text gets a
     * 304.
     */
    private static final String ETAG = "\"core-1\"";

    private final SpiderImpl spider = new SpiderImpl();
    /** The engine's callbacks, in the order the plug-in got them. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** The status the core server answered to each request. */
    private final List<Integer> responses = new CopyOnWriteArrayList<>();
    private Application app;
    private TVBusManager manager;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a new manager, so ready flags and
        // urlCache from an earlier test do not carry over.
        TVBusManager.instance = null;
        manager = TVBusManager.getInstance();
        // The plug-in's own listener is captured before it is replaced, so the proxy can still
        // forward every callback to it.
        final TVListener pluginListener = manager.listener;
        manager.listener = (TVListener) Proxy.newProxyInstance(TVListener.class.getClassLoader(),
                new Class<?>[]{TVListener.class}, (proxy, method, args) -> {
                    // The name is queued before the call is forwarded, so the queue order matches
                    // the order the engine delivered the callbacks. The forwarded call's return
                    // value is handed back unchanged.
                    events.add(method.getName());
                    return method.invoke(pluginListener, args);
                });
    }

    @After
    public void tearDown() {
        // Only tests that called serveCore have a server. stop(0) closes it without waiting, which
        // frees the port at once.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startUpCopiesBuiltInCoreAndInitsEngine() throws Exception {
        spider.startUp(app);
        awaitInit();
        assertTrue(manager.ready);
        awaitEvent("onInited");
        assertTrue(new File(app.getDir("libs", Context.MODE_PRIVATE), "libtvcore.so").exists());
        assertEquals(3, app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).getInt("tvcore", 0));
    }

    @Test
    public void startUpLoadsCoreAlreadyThereWithoutCopying() throws Exception {
        // With a core already in the libs dir, startUp should load it as it is and never write the
        // tvcore key.
        copyAssetCore(new File(app.getDir("libs", Context.MODE_PRIVATE), "libtvcore.so"));
        spider.startUp(app);
        awaitInit();
        assertTrue(manager.ready);
        assertFalse(app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).contains("tvcore"));
    }

    @Test
    public void startUpWithCorruptCoreEndsNotReady() throws Exception {
        // Bytes that are not a library make the load fail, so the manager ends not ready and crawl
        // answers empty.
        Files.write(new File(app.getDir("libs", Context.MODE_PRIVATE), "libtvcore.so").toPath(), "not a library".getBytes());
        spider.startUp(app);
        awaitInit();
        assertFalse(manager.ready);
        assertEquals("", spider.crawl(app, LINK));
    }

    @Test
    public void elinkwayHostDeletesItsOldCoreOnce() throws Exception {
        // The first startUp removes the host's old core from filesDir and downloads a new one,
        // giving one 200 and setting has_refreshed. The second startUp makes no request, so the
        // list stays [200].
        serveCore(200);
        HostContext host = new HostContext("com.elinkway.tvlive2", 244);
        copyAssetCore(new File(app.getFilesDir(), "tvcore.so"));
        spider.startUp(host);
        awaitInit();
        assertEquals("deleted, so downloaded", Arrays.asList(200), responses);
        assertTrue(app.getSharedPreferences("tvcore_config", Context.MODE_PRIVATE).getBoolean("has_refreshed", false));
        spider.startUp(host);
        awaitInit();
        assertEquals("kept and loaded", Arrays.asList(200), responses);
        assertTrue(manager.ready);
    }

    @Test
    public void crawlResolvesLinkAndAnswersRepeatFromCache() throws Exception {
        spider.startUp(app);
        awaitInit();
        assertEquals(PLAY_URL, spider.crawl(app, LINK));
        // The queue is emptied so that the first event polled after stopPlay must be onStop. If
        // the repeated crawl had started the engine again, onStart would come first and the check
        // would fail.
        events.clear();
        assertEquals(PLAY_URL, spider.crawl(app, LINK));
        spider.stopPlay(LINK);
        assertEquals("the engine is not started again", "onStop", events.poll(5, SECONDS));
    }

    @Test
    public void crawlGivesEmptyForOtherLinksAndBeforeStartUp() throws Exception {
        // Before startUp, crawl gives empty. After startUp, a plain http link and this tb_ link
        // also give empty, and the engine is never started for either.
        assertEquals("", spider.crawl(app, LINK));
        spider.startUp(app);
        awaitInit();
        assertEquals("", spider.crawl(app, "http://localhost/1a2b3c"));
        assertEquals("", spider.crawl(app, "p2p://tb_d=HZ"));
        assertFalse(events.contains("onStart"));
    }

    @Test
    public void setTimeoutEndsWaitForLinkNeverPrepared() throws Exception {
        spider.startUp(app);
        awaitInit();
        // The engine never prepares an rtmp address, so crawl can only return once the 300 ms
        // timeout ends. The bounds accept 300 ms up to just under 2 s.
        spider.setTimeout(300);
        long start = System.currentTimeMillis();
        assertEquals("", spider.crawl(app, link("rtmp://1a2b3c")));
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 300 && waited < 2000);
    }

    @Test
    public void stopPlayAndStopBroadcastStopEngineAndClearCache() throws Exception {
        spider.startUp(app);
        awaitInit();
        assertEquals(PLAY_URL, spider.crawl(app, LINK));
        spider.stopPlay(LINK);
        awaitEvent("onStop");
        // Stopping empties urlCache, so the next crawl resolves the link again. The stop broadcast
        // must then clear the cache a second time.
        assertTrue(manager.urlCache.isEmpty());
        assertEquals(PLAY_URL, spider.crawl(app, LINK));
        app.sendBroadcast(new Intent("com.dsj.tv.stoptvbus"));
        awaitEvent("onStop");
        assertTrue(manager.urlCache.isEmpty());
    }

    @Test
    public void shutDownStopsAndDestroysEngineAndUnregistersReceiver() throws Exception {
        spider.startUp(app);
        awaitInit();
        Intent stop = new Intent("com.dsj.tv.stoptvbus");
        // startUp registers a receiver for the stop broadcast, and shutDown must remove it.
        assertTrue(shadowOf(app).hasReceiverForIntent(stop));
        spider.shutDown();
        awaitEvent("onStop");
        awaitEvent("onQuit");
        assertFalse(shadowOf(app).hasReceiverForIntent(stop));
    }

    @Test
    public void isCoreSupportedFromEachNamedHostsVersionOn() {
        String[] hosts = {"com.ralredor.newlive", "com.ralredor.partners", "com.elinkway.tvlive2.beta",
                "com.elinkway.tvlive2", "com.xiaojie.tv", "com.fengyun.live"};
        // Each version lines up by index with the host above it and is the first version of that
        // host the check accepts.
        int[] versions = {344, 344, 160, 245, 71, 39};
        for (int i = 0; i < hosts.length; i++) {
            // One version below the listed one must be unsupported and the listed one supported. A
            // package not in the list is supported even at version 1.
            manager.appContext = new HostContext(hosts[i], versions[i] - 1);
            assertFalse(hosts[i], manager.isCoreSupported());
            manager.appContext = new HostContext(hosts[i], versions[i]);
            assertTrue(hosts[i], manager.isCoreSupported());
        }
        manager.appContext = new HostContext("com.other.tv", 1);
        assertTrue(manager.isCoreSupported());
    }

    @Test
    public void olderHostDownloadsCoreThenResolvesLinks() throws Exception {
        serveCore(200);
        // Version 70 is one below the 71 listed for this host, so the core is downloaded into
        // filesDir rather than copied from assets.
        spider.startUp(new HostContext("com.xiaojie.tv", 70));
        awaitInit();
        assertTrue(new File(app.getFilesDir(), "tvcore.so").exists());
        assertTrue(manager.ready);
        awaitEvent("onInited");
        assertEquals(PLAY_URL, spider.crawl(app, LINK));
    }

    @Test
    public void downloadCoreSendsKeptETagAndTakes304AsDone() throws Exception {
        serveCore(200);
        File soFile = new File(app.getFilesDir(), "tvcore.so");
        // The second call sends the kept ETag, the server answers 304, and downloadCore still
        // returns true.
        assertTrue(manager.downloadCore(app, soFile));
        assertTrue(manager.downloadCore(app, soFile));
        assertEquals(Arrays.asList(200, 304), responses);
    }

    @Test
    public void failingServerGivesFalseAfterThreeTriesAndStartUpEndsNotReady() throws Exception {
        // Every request fails with 500. startUp gives up after three tries, and a direct
        // downloadCore call then returns false.
        serveCore(500);
        spider.startUp(new HostContext("com.xiaojie.tv", 70));
        awaitInit();
        assertFalse(manager.ready);
        assertEquals(Arrays.asList(500, 500, 500), responses);
        assertFalse(manager.downloadCore(app, new File(app.getFilesDir(), "tvcore.so")));
    }

    private static String link(String address) {
        return "p2p://tb_" + Base64.getEncoder().encodeToString(address.getBytes());
    }

    private void awaitInit() throws InterruptedException {
        // The loop polls at most 200 times, 50 ms apart, so it waits about 10 s in all before the
        // assertion fails.
        for (int i = 0; i < 200 && manager.initializing; i++) {
            Thread.sleep(50);
        }
        assertFalse("startUp never ended", manager.initializing);
    }

    private void awaitEvent(String name) throws InterruptedException {
        String event;
        do {
            // Events with other names are skipped until the named one arrives. Each poll waits up
            // to 5 s, and a null result fails the test.
            event = events.poll(5, SECONDS);
            assertNotNull(name + " never came", event);
        } while (!event.equals(name));
    }

    private void copyAssetCore(File soFile) throws Exception {
        // The core is copied from the same asset the plug-in ships, so the file is a loadable
        // library.
        try (InputStream in = app.getAssets().open("tvcore/tvcore.so")) {
            Files.copy(in, soFile.toPath());
        }
    }

    /** Serves the gzip of the host's core with an ETag at manager.coreUrl, or fails with the given status. */
    private void serveCore(int status) throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the server
        // local to this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A 304 is sent only when the request carries ETAG; every other request gets the
            // status passed in.
            int code = ETAG.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : status;
            responses.add(code);
            if (code == 200) {
                exchange.getResponseHeaders().set("ETag", ETAG);
                // A length of 0 sends a chunked body of unknown size. Closing the GZIPOutputStream
                // writes the gzip trailer before the exchange is closed.
                exchange.sendResponseHeaders(200, 0);
                try (InputStream in = app.getAssets().open("tvcore/tvcore.so");
                     OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                    in.transferTo(out);
                }
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(code, -1);
            }
            exchange.close();
        });
        server.start();
        // coreUrl is pointed at the port the server actually bound.
        manager.coreUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/tvcore.gz";
    }

    /** A host app of the given package and version, as the plug-in sees it. */
    private static class HostContext extends ContextWrapper {
        /**
         * Only the package name and application context are overridden; every other call goes to
         * the test application.
         */
        private final String packageName;

        HostContext(String packageName, int versionCode) {
            super(RuntimeEnvironment.getApplication());
            this.packageName = packageName;
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = versionCode;
            // Installing this PackageInfo makes the package manager report the given versionCode
            // for this package name.
            shadowOf(getPackageManager()).installPackage(info);
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public Context getApplicationContext() {
            // Returning this keeps the chosen package name even if the plug-in switches to the
            // application context.
            return this;
        }
    }
}
