package com.tj.skyrim;

import java.io.File;

/**
 * Thin JNI bridge to the native pipeline.
 *
 * Everything here is best-effort and fully guarded: until the native side has been
 * initialized, or if a native call fails (for example an unresolved symbol), every
 * call degrades to a no-op or a default value instead of throwing.
 */
abstract class Native {
    public static boolean ready;          // set once nInit has succeeded
    public static int initStatus;         // value returned by nInit (0 when init failed)

    /**
     * Synchronized so concurrent callers run nInit at most once. After a success, later calls
     * return at once; after a failure, a later call retries.
     */
    public static synchronized void initLogging(String portDir) {
        if (ready) return;
        // One-time native setup. When a directory is given, the native log goes to
        // <portDir>/port/plus_log.txt; otherwise no log path is passed.
        try {
            String logPath = null;
            if (portDir != null) {
                File portDirFile = new File(portDir, "port");
                // The result of mkdirs is not checked, so the log path is passed even if the
                // directory could not be created.
                portDirFile.mkdirs();
                logPath = new File(portDirFile, "plus_log.txt").getAbsolutePath();
            }
            initStatus = nInit(logPath, 2);
            ready = true;
        } catch (Throwable t) {
            // Keeping ready false makes every getter return its default and every setter do
            // nothing.
            ready = false;
            initStatus = 0;
        }
    }

    /** Frame-gen multiplier reported by the native side; 1 when unavailable or not positive. */
    public static int getFrameGenMultiplier() {
        if (!ready) return 1;
        // Zero or negative values become 1, so callers can always scale by the result.
        try { int m = nFrameGenMul(); return m > 0 ? m : 1; } catch (Throwable t) {}
        return 1;
    }

    /** Frame time in ms reported by the native side (0 = unavailable). */
    public static float frameMs() {
        if (!ready) return 0f;
        try { return nFrameMs(); } catch (Throwable t) {}
        return 0f;
    }

    /** Present counter reported by the native side (0 = unavailable). */
    public static long presentCounts() {
        if (!ready) return 0L;
        try { return nPresentCounts(); } catch (Throwable t) {}
        return 0L;
    }

    /** Configures the native look stabilizer; the second native parameter is fixed at 1/3500. */
    public static void configureLook(float intensity, float halfLife, boolean enabled) {
        if (!ready) return;
        try { nLookConfig(enabled ? 1 : 0, intensity, 0.00028571428F, halfLife); } catch (Throwable t) {}
    }

    /** True once nInit has succeeded with a positive status. */
    public static boolean lookHookOk() { return ready && initStatus > 0; }

    /** Ms since the last look input, or -1 = never received / unknown. */
    public static long lookIdleMs() {
        if (!ready) return -1;
        try { return nLookIdleMs(); } catch (Throwable t) {}
        return -1;
    }

    /** Pushes one look sample with its timestamp to the native side. */
    public static void lookPush(long stampNs, float inX, float inY) {
        if (!ready) return;
        try { nLookPush(stampNs, inX, inY); } catch (Throwable t) {}
    }

    /** Requests a native menu fit; the third native argument is always 1. */
    public static void hookMenuFit(int ctr, int cap) {
        if (!ready) return;
        try { nMenuFit(ctr, cap, 1); } catch (Throwable t) {}
    }

    /** Writes a note through the native logger. */
    public static void note(String tag) {
        if (!ready) return;
        try { nNote(tag); } catch (Throwable t) {}
    }

    /** Forwards gamepad stick and trigger axes to the native side. */
    public static void padAxes(float lx, float ly, float rx, float ry, float tl, float tr) {
        if (!ready) return;
        try { nPadAxes(lx, ly, rx, ry, tl, tr); } catch (Throwable t) {}
    }

    /** Forwards a gamepad key state change to the native side. */
    public static void padKey(int androidKeyCode, boolean down) {
        if (!ready) return;
        try { nPadKey(androidKeyCode, down ? 1 : 0); } catch (Throwable t) {}
    }

    /** Asks the native side to persist its pipeline cache now. */
    public static void savePipeCache() {
        if (!ready) return;
        try { nPipeCacheSave(); } catch (Throwable t) {}
    }

    /** Toggles the native paused state. */
    public static void setPaused(boolean paused) {
        if (!ready) return;
        try { nSetPaused(paused ? 1 : 0); } catch (Throwable t) {}
    }

    private static native int nInit(String logPath, int hookMode);
    private static native int nFrameGenMul();
    private static native float nFrameMs();
    private static native long nPresentCounts();
    private static native void nLookConfig(int enabled, float degPerPx, float maxPx, float halfLifeSec);
    /**
     * The -1 value is passed straight through by lookIdleMs, which also returns -1 when not
     * ready.
     */
    private static native long nLookIdleMs(); // ms since last look-input, -1 = unknown/never
    private static native void nLookPush(long stampNs, float inX, float inY);
    private static native void nMenuFit(int ctr, int cap, int primes);
    private static native void nNote(String tag);
    private static native void nPadAxes(float lx, float ly, float rx, float ry, float tl, float tr);
    private static native void nPadKey(int androidKeyCode, int down);
    private static native void nPipeCacheSave();
    private static native void nSetPaused(int paused);
}
