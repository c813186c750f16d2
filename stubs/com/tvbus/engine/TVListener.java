/*
 * Stand-in for the TVBus engine SDK's listener, which no registry serves:
 * the callbacks through which the engine answers, each with a JSON text.
 */
package com.tvbus.engine;

public interface TVListener {
    void onInited(String result);

    void onStart(String result);

    void onPrepared(String result);

    void onInfo(String result);

    void onStop(String result);

    void onQuit(String result);
}
