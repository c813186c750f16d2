/*
 * Runs on a worker thread to put the native core file in place: it copies the file from the app's
 * assets when the core is supported and downloads it otherwise. On success it posts a CoreLoader
 * to the main thread. On failure it signals the end of initialization, so waiting resolveLink
 * calls return instead of waiting out their full time.
 */
package tvbus;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class CoreExtractor implements Runnable{
    public final TVBusManager manager;
    public final File soFile;

    public CoreExtractor(TVBusManager manager, File soFile) {
        this.manager = manager;
        this.soFile = soFile;
    }

    @Override
    public void run() {
        boolean extracted = false;
        if (this.manager.isCoreSupported()) {
            TextUtil.log("TVBusManager, extractSo: extract built in");
            extracted = TVBusManager.copyCoreFromAssets(this.manager, this.manager.appContext, this.soFile);
            if (extracted) {
                // 在主线程加载 so
                new Handler(Looper.getMainLooper()).post(new CoreLoader(this.manager, this.soFile));
            }
        } else {
            TextUtil.log("TVBusManager, extractSo: download so");
            extracted = this.manager.downloadCore(this.manager.appContext, this.soFile);
            if (extracted) {
                // 在主线程加载 so
                new Handler(Looper.getMainLooper()).post(new CoreLoader(this.manager, this.soFile));
            }
        }
        if (!extracted) {
            TVBusManager.notifyInitDone(this.manager);
        }
    }
}
