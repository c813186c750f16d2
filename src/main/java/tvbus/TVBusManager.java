/*
 * Holds the process-wide state for the native streaming engine: the loaded core, readiness flags,
 * a one-entry cache of play addresses, and two monitors that link callers to engine callbacks.
 * Initialization, driven by other classes, fills core and ready and then wakes initLock.
 * resolveLink waits on initLock, starts the engine on a link, then blocks on playLock until the
 * listener's onPrepared stores an address or the timeout passes. stopCore and a broadcast receiver
 * wake any such waiter and stop the engine. Static helpers provide the core file either by copying
 * it from assets or by downloading a gzip file with conditional requests.
 */
package tvbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.tvbus.engine.TVCore;
import com.tvbus.engine.TVListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * <p/>
 * 管理 TVBus 引擎的加载、释放、播放等操作。
 */
@SuppressWarnings("all")
public class TVBusManager {
    /**
     * Created lazily by getInstance.
     */
    public static TVBusManager instance;
    /**
     * Chooses which field of the onPrepared JSON becomes the play address: "http" when true and
     * "hls" when false; CoreLoader sets it to false.
     */
    public static boolean httpMode;
    public Context appContext;
    public TVCore core;
    /**
     * True from startUp until notifyInitDone; while it is true, resolveLink waits instead of
     * failing.
     */
    public boolean initializing;
    public boolean ready;
    /**
     * Holds at most one link-to-address pair, because resolveLink clears it before each new start
     * and stopCore clears it too.
     */
    public Map<String, String> urlCache = new HashMap<>();
    /**
     * Milliseconds resolveLink waits on playLock after starting the engine; setTimeout overrides
     * it.
     */
    public long timeoutMs = 5000L;
    public String coreUrl = "http://cdn.tvplugin.example/static/plugin/f1d9900626a34aba145408c82ad4ac99.gz";
    /**
     * Written by onPrepared and read by resolveLink after its wait.
     */
    public String playUrl;
    public final Object initLock = new Object();
    public final Object playLock = new Object();
    /**
     * Engine callbacks; only onPrepared changes state, and the others just log.
     */
    public TVListener listener = new TVListener() {
        @Override
        public void onPrepared(String result) {
            TextUtil.log("TVBusManager, onPrepared: " + result);
            try {
                String url;
                // For example, the result {"hls":"a","http":"b"} yields "a" unless httpMode is
                // true.
                if (httpMode) {
                    url = new JSONObject(result).optString("http");
                } else {
                    url = new JSONObject(result).optString("hls");
                }
                // A missing or empty field leaves playUrl unchanged and wakes nobody, so
                // resolveLink waits out its full timeout.
                if (!TextUtil.isEmpty(url)) {
                    playUrl = url;
                    synchronized (playLock) {
                        playLock.notifyAll();
                    }
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void onInfo(String result) {
        }

        @Override
        public void onInited(String result) {
            TextUtil.log("TVBusManager, onInited: " + result);
        }

        @Override
        public void onQuit(String result) {
            TextUtil.log("TVBusManager, onQuit: " + result);
        }

        @Override
        public void onStart(String result) {
            TextUtil.log("TVBusManager, onStart: " + result);
        }

        @Override
        public void onStop(String result) {
            TextUtil.log("TVBusManager, onStop: " + result);
        }
    };

    /**
     * Creates the instance on the first call; the second check inside the class lock stops two
     * racing first callers from each creating one.
     */
    public static TVBusManager getInstance() {
        if (instance == null) {
            synchronized (TVBusManager.class) {
                if (instance == null) {
                    instance = new TVBusManager();
                }
            }
        }
        return instance;
    }


    /**
     * Blocks the caller; returns a play address for the decoded link, or an empty result when the
     * engine isn't ready or no address arrives in time.
     */
    public String resolveLink(String url) {
        TextUtil.log("TVBusManager, start, link: " + url);
        // When not ready and no initialization is running, the method fails at once. Otherwise it
        // waits up to 3000 ms for notifyInitDone and then checks ready again, since the wait may
        // have ended by timeout.
        if (!ready) {
            if (!initializing) {
                return "";
            }
            try {
                synchronized (initLock) {
                    initLock.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!ready) {
                return "";
            }
        }
        // Repeating the last resolved link returns its cached address without restarting the
        // engine.
        if (urlCache.containsKey(url)) {
            playUrl = urlCache.get(url);
            TextUtil.log("TVBusManager, start, load cache url: " + playUrl);
            return playUrl;
        }
        // Clearing first keeps the cache to one entry, and resetting playUrl lets the empty check
        // below tell whether onPrepared delivered an address during this wait.
        urlCache.clear();
        playUrl = "";
        core.start(url);
        try {
            synchronized (playLock) {
                // Ends early when onPrepared or stopCore calls notifyAll, and otherwise after
                // timeoutMs; with the default 5000, a link whose address never arrives returns an
                // empty result after about five seconds.
                playLock.wait(timeoutMs);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only non-empty results are cached, so a failed link is tried again on the next call.
        if (!TextUtil.isEmpty(playUrl)) {
            urlCache.put(url, playUrl);
        }
        TextUtil.log("TVBusManager, start, load play url: " + playUrl);
        return playUrl;
    }

    /**
     * 停止当前播放的流。
     */
    public void stopCore() {
        TextUtil.log("TVBusManager, stop...");
        // Waking playLock first releases a resolveLink blocked on the stream being stopped; that
        // call then returns whatever playUrl holds.
        synchronized (playLock) {
            playLock.notifyAll();
        }
        try {
            urlCache.clear();
            // Exceptions from clearing the cache or stopping the engine are printed rather than
            // thrown, so the broadcast receiver and shutDown carry on.
            core.stop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Decides between the built-in core (asset copy, then load by name) and the downloaded one.
     * Several listed host packages qualify only from a minimum version code, for example version
     * 343 against a threshold of 344 gives false. Other packages always qualify, and any
     * exception, such as appContext not yet being set, gives false.
     */
    public final boolean isCoreSupported() {
        try {
            String pkg = appContext.getPackageName();
            int verCode = appContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            if ("com.ralredor.newlive".equals(pkg) || "com.ralredor.partners".equals(pkg)) {
                return verCode >= 344;
            } else if ("com.elinkway.tvlive2.beta".equals(pkg)) {
                return verCode >= 160;
            } else if ("com.elinkway.tvlive2".equals(pkg)) {
                return verCode >= 245;
            } else if ("com.xiaojie.tv".equals(pkg)) {
                return verCode >= 71;
            } else if ("com.fengyun.live".equals(pkg)) {
                return verCode >= 39;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * CoreLoader registers this receiver, so an outside broadcast stops the engine.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextUtil.log("TVBusManager, sce will play, need to stop tvbus");
            stopCore();
        }
    }

    public BroadcastReceiver stopReceiver = null;

    /**
     * Returns the value it was given.
     */
    public static boolean setHttpMode(boolean httpMode) {
        TVBusManager.httpMode = httpMode;
        return httpMode;
    }


    public static boolean setReady(TVBusManager mgr, boolean ready) {
        mgr.ready = ready;
        return ready;
    }

    /**
     * Called on the main thread, it hands the wake-up to a new thread running InitNotifier; on any
     * other thread it clears initializing and notifies directly. Both paths clear the flag before
     * notifying.
     */
    public static void notifyInitDone(TVBusManager mgr) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new InitNotifier(mgr)).start();
        } else {
            mgr.initializing = false;
            synchronized (mgr.initLock) {
                mgr.initLock.notifyAll();
            }
        }
    }

    /**
     * 读取 assets 中的 version.json，获取当前 TVBus 版本号。
     */
    public final int readAssetVersion(Context context) {
        // Stays 1 when the asset is missing, unreadable or lacks an integer versionCode; the whole
        // file is read into memory before parsing.
        int versionCode = 1;
        InputStream in = null;
        ByteArrayOutputStream bas = null;
        try {
            in = context.getAssets().open("tvcore/version.json");
            bas = new ByteArrayOutputStream();

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                bas.write(buf, 0, len);
            }

            String versionJson = bas.toString();
            JSONObject version = new JSONObject(versionJson);
            versionCode = version.getInt("versionCode");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            TextUtil.close(in);
            TextUtil.close(bas);
        }
        return versionCode;
    }

    /**
     * 从 assets 中拷贝内置的 tvbus 核心 so 到 soFile。
     */
    public static boolean copyCoreFromAssets(TVBusManager mgr, Context context, File soFile) {
        // The copy goes to a temp file in the cache directory and is renamed onto soFile only
        // after the whole asset is written; a temp file left by an interrupted copy is removed
        // first.
        File tmp = new File(context.getCacheDir(), "tvcore.tmp");
        if (tmp.exists()) {
            // 之前没拷贝完成就退出了，重新拷贝
            tmp.delete();
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open("tvcore/tvcore.so");
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            tmp.renameTo(soFile);

            // The asset's version is stored under the key "tvcore" in the plugin_config
            // preferences after the copy.
            int tvbusVersion = mgr.readAssetVersion(context);
            context.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).edit().putInt("tvcore", tvbusVersion).apply();
            return true;
        } catch (Throwable t) {
            // Any exception returns false, and CoreExtractor then ends initialization; both
            // streams are closed in finally either way.
            return false;
        } finally {
            TextUtil.close(in);
            TextUtil.close(out);
        }
    }

    /**
     * 从远程服务器下载tvbus核心 so 到 soFile。
     */
    public final boolean downloadCore(Context context, File soFile) {
        // Up to three attempts against the same URL; the method returns true on the first 200 or
        // 304 and false after three failed attempts.
        String url = coreUrl;
        for (int i = 0; i < 3; ++i) {
            HttpURLConnection conn = null;
            GZIPInputStream gin = null;
            FileOutputStream fout = null;
            int responseCode = -1;
            try {
                URL connUrl = new URL(url);
                conn = (HttpURLConnection) connUrl.openConnection();
                // Each attempt waits up to 5000 ms to connect and up to 5000 ms on each read.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                // Close 的话，重新连接时是新的，而不是复用之前的长连接
                conn.setRequestProperty("Connection", "close");

                // When a file already exists, the ETag and Last-Modified values stored for this
                // URL are sent as validators, so the server can answer 304 and skip the transfer;
                // a missing or malformed record means no validators are sent.
                if (soFile.exists()) {
                    SharedPreferences prefs = context.getSharedPreferences("cdn_download_prefs", Context.MODE_PRIVATE);
                    String extRaw = prefs.getString(url, "");

                    String eTag = null;
                    String lastModified = null;
                    try {
                        JSONObject extInfo = new JSONObject(extRaw);
                        eTag = extInfo.getString("ETag");
                        lastModified = extInfo.getString("Last-Modified");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (!TextUtil.isEmpty(eTag)) {
                        conn.setRequestProperty("If-None-Match", eTag);
                    }
                    if (!TextUtil.isEmpty(lastModified)) {
                        conn.setRequestProperty("If-Modified-Since", lastModified);
                    }
                }

                responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is gzip data; it is inflated into a temp file in the cache
                    // directory and moved onto soFile only after it has been read to the end.
                    gin = new GZIPInputStream(conn.getInputStream());
                    File tmp = new File(context.getCacheDir(), soFile.getName() + ".tmp");
                    fout = new FileOutputStream(tmp);

                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = gin.read(buf)) != -1) {
                        fout.write(buf, 0, len);
                    }
                    if (soFile.getParentFile() != null && !soFile.getParentFile().exists()) {
                        soFile.getParentFile().mkdirs();
                    }
                    tmp.renameTo(soFile);

                    // The validators from this response are saved under the URL for the next
                    // conditional request.
                    String eTag = conn.getHeaderField("ETag");
                    String lastModified = conn.getHeaderField("Last-Modified");
                    Map<String, String> extMap = new HashMap<>();
                    extMap.put("ETag", eTag);
                    extMap.put("Last-Modified", lastModified);
                    SharedPreferences prefs = context.getSharedPreferences("cdn_download_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putString(url, new JSONObject(extMap).toString()).apply();
                } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Log.i("CdnDownload", "Cache hit");
                }
            } catch (Throwable e) {
                Log.e("CdnDownload", "", e);
                // Any exception resets the code to -1, so the attempt counts as failed even if a
                // 200 had already been read.
                responseCode = -1;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                TextUtil.close(gin);
                TextUtil.close(fout);
            }
            // Any other status, such as 404 or 500, moves on to the next attempt.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return true;
            }
        }
        return false;
    }
}
