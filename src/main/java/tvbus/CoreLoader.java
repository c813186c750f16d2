/*
 * Loads the native library on the main thread and configures the engine; then it marks the manager
 * ready and signals that initialization is done.
 */
package tvbus;

import android.content.IntentFilter;

import com.tvbus.engine.TVCore;

import java.io.File;

public class CoreLoader implements Runnable{
    public final TVBusManager manager;
    public final File soFile;

    public CoreLoader(TVBusManager manager, File soFile) {
        this.manager = manager;
        this.soFile = soFile;
    }

    @Override
    public void run() {
        TextUtil.log("TVBusManager, startInitSdk: start load so");
        // When the core is supported, the library is first looked up by name among the app's own
        // native libraries; if that lookup fails, the code falls back to loading the file at
        // soFile's path.
        boolean dynamicLoad = this.manager.isCoreSupported();
        if (dynamicLoad) {
            try {
                System.loadLibrary("tvcore");
            } catch (UnsatisfiedLinkError ule) {
                dynamicLoad = false;
            }
        }
        if (!dynamicLoad) {
            try {
                System.load(this.soFile.getAbsolutePath());
            } catch (UnsatisfiedLinkError ule) {
                // A load failure ends initialization without setting ready, so resolveLink returns
                // an empty result.
                TVBusManager.notifyInitDone(this.manager);
                return;
            }
        }
        this.manager.core = TVCore.getInstance();
        if (this.manager.core == null) {
            TVBusManager.notifyInitDone(this.manager);
            TextUtil.log("TVBusManager, startInitSdk: TVCore is null!!!");
            return;
        }
        this.manager.core.setOption("disable_log", "0");
        // The listener is attached before initCore, so onPrepared can deliver play addresses for
        // later start calls.
        this.manager.core.setTVListener(this.manager.listener);
        TVCore.initCore(this.manager.appContext, this.manager.core);
        // This receiver stops playback when the stop broadcast action arrives; shutDown
        // unregisters it.
        this.manager.stopReceiver = this.manager.new StopReceiver();
        this.manager.appContext.registerReceiver(this.manager.stopReceiver, new IntentFilter("com.dsj.tv.stoptvbus"));
        // With httpMode false, onPrepared takes the "hls" field as the play address.
        TVBusManager.setHttpMode(false);
        // ready is set before the notify, so a woken resolveLink sees true when it re-checks.
        TVBusManager.setReady(this.manager, true);
        TVBusManager.notifyInitDone(this.manager);
    }
}
