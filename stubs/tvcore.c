/*
 * Stand-in for the TVBus engine's native core (libtvcore.so), which can't be had.
 * It is a shared library of the machine that builds it, so that the plug-in's
 * System.loadLibrary / System.load finds something to load, and nothing more:
 * the engine's work is done by the Java stand-in stubs/com/tvbus/engine/TVCore.java.
 */
