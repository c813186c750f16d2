/*
 * Stand-in for the TVBus P2P streaming engine's SDK, which no registry serves.
 * It joins no peers and streams nothing: it answers the plug-in's calls from a
 * thread of its own, as the engine does, and prepares two local play addresses
 * made from each started tvbus:// address. Other addresses are never prepared.
 */
package com.tvbus.engine;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TVCore {
    private static TVCore instance;
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tvcore");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<String, String> options = new HashMap<>();
    private TVListener listener;

    public static synchronized TVCore getInstance() {
        if (instance == null) {
            instance = new TVCore();
        }
        return instance;
    }

    public static void initCore(Context context, final TVCore core) {
        core.engineThread.execute(new Runnable() {
            @Override
            public void run() {
                core.listener.onInited(new JSONObject(core.options).toString());
            }
        });
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public void setTVListener(TVListener listener) {
        this.listener = listener;
    }

    public void start(final String address) {
        engineThread.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new HashMap<>();
                result.put("address", address);
                listener.onStart(new JSONObject(result).toString());
                if (address.startsWith("tvbus://")) {
                    String play = "http://localhost:8902/" + address.substring("tvbus://".length());
                    result.put("hls", play + ".m3u8");
                    result.put("http", play + ".ts");
                    listener.onPrepared(new JSONObject(result).toString());
                }
            }
        });
    }

    public void stop() {
        engineThread.execute(new Runnable() {
            @Override
            public void run() {
                listener.onStop("{}");
            }
        });
    }

    public void destroy() {
        engineThread.execute(new Runnable() {
            @Override
            public void run() {
                listener.onQuit("{}");
            }
        });
    }
}
