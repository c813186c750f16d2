/*
 * Clears the manager's initializing flag and wakes every thread waiting on its initLock;
 * notifyInitDone runs it on a new thread.
 */
package tvbus;

public class InitNotifier implements Runnable{
    public final TVBusManager mgr;

    public InitNotifier(TVBusManager mgr) {
        this.mgr = mgr;
    }

    @Override
    public void run() {
        this.mgr.initializing = false;
        synchronized (this.mgr.initLock) {
            this.mgr.initLock.notifyAll();
        }
    }
}
