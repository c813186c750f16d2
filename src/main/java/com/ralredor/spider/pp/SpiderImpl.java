/*
 * Exposes the calls a host uses to start a native streaming core and turn links into playable
 * addresses, all through the shared TVBusManager singleton. startUp picks where the core library
 * file lives. If that file exists, it posts a CoreLoader to the main thread; otherwise it starts a
 * CoreExtractor on a worker thread to produce the file first. crawl passes links with the
 * recognized prefix to a cached Base64Resolver, which blocks in TVBusManager.resolveLink until
 * initialization ends and a play address arrives or a wait times out. stopPlay and shutDown stop
 * the core, and shutDown also destroys it.
 */
package com.ralredor.spider.pp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tvbus.Base64Resolver;
import tvbus.CoreExtractor;
import tvbus.CoreLoader;
import tvbus.LinkResolver;
import tvbus.TVBusManager;
import tvbus.TextUtil;

public class SpiderImpl {
    /**
     * Resolvers are keyed by class name, so each resolver class is created once and reused across
     * crawl calls.
     */
    public static Map<String, LinkResolver> resolvers = new HashMap<>();

    @SuppressWarnings("unused")
    public String crawl(Context context, String url) {
        if (TextUtil.isEmpty(url)) {
            return "";
        }
        // The prefix is nine characters long, which matches the substring(9) in Base64Resolver
        // before decoding; any other link returns an empty result.
        if (url.startsWith("p2p://tb_")) {
            String resolverName = Base64Resolver.class.getName();
            LinkResolver resolver = resolvers.get(resolverName);
            if (resolver == null) {
                try {
                    resolver = Base64Resolver.class.newInstance();
                    resolvers.put(resolverName, resolver);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return resolver.resolveUrl(context, url);
        }

        return "";
    }

    @SuppressWarnings("unused")
    public void setTimeout(long timeout) {
        // Sets how many milliseconds resolveLink waits for a play address after starting the core;
        // the default there is 5000.
        TVBusManager.getInstance().timeoutMs = timeout;
    }

    /**
     * 启动 Java 层异步初始化。
     */
    @SuppressWarnings("unused")
    public void startUp(Context context) {
        TVBusManager manager = TVBusManager.getInstance();
        // The flag is raised before any work starts, so a resolveLink call that arrives meanwhile
        // waits on initLock instead of failing at once.
        manager.initializing = true;
        manager.appContext = context.getApplicationContext();
        boolean dynamicLoad = manager.isCoreSupported();
        File soFile;
        // A supported core goes in the app's private libs directory as libtvcore.so, and the
        // directory is created if needed; otherwise the file is tvcore.so in the files directory.
        if (dynamicLoad) {
            File soDir = manager.appContext.getDir("libs", Context.MODE_PRIVATE);
            if (!soDir.exists()) {
                soDir.mkdirs();
            }
            soFile = new File(soDir, "libtvcore.so");
        } else {
            soFile = new File(manager.appContext.getFilesDir(), "tvcore.so");
            // For one host package, the stored file is deleted once, remembered by the
            // has_refreshed flag, so the extractor path below fetches a fresh copy.
            if ("com.elinkway.tvlive2".equals(manager.appContext.getPackageName())) {
                SharedPreferences preferences = manager.appContext.getSharedPreferences("tvcore_config", Context.MODE_PRIVATE);
                if (!preferences.getBoolean("has_refreshed", false)) {
                    soFile.delete();
                    preferences.edit().putBoolean("has_refreshed", true).apply();
                }
            }
        }
        // An existing file is loaded directly, skipping the copy or download.
        if (soFile.exists()) {
            TextUtil.log("TVBusManager, prepareInit: So file exists: " + soFile.getAbsolutePath());
            // 在主线程加载 so
            new Handler(Looper.getMainLooper()).post(new CoreLoader(manager, soFile));
            return;
        }
        TextUtil.log("TVBusManager, prepareInit: So file doesn't exist, start extract");
        // The copy or download does file and network I/O, so it runs off the main thread; the
        // extractor posts the load back to the main thread if it succeeds.
        new Thread(new CoreExtractor(manager, soFile)).start();
    }

    @SuppressWarnings("unused")
    public void stopPlay(String url) {
        TVBusManager.getInstance().stopCore();
    }

    @SuppressWarnings("unused")
    public void shutDown() {
        TVBusManager manager = TVBusManager.getInstance();
        TextUtil.log("TVBusManager, shutDown...");
        TextUtil.log("TVBusManager, destroy...");
        try {
            // stopCore wakes any resolveLink waiter and clears the cache before the core is
            // destroyed; an exception from any step is printed, and the later steps are skipped.
            manager.stopCore();
            manager.core.destroy();
            if (manager.stopReceiver != null) {
                manager.appContext.unregisterReceiver(manager.stopReceiver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
