/*
 * Holds the status of one download in static volatile fields. start resets them, plan and progress
 * fill in counts and bytes, and done, error or cancelled end the run. Each setter then calls
 * notifyListeners on the caller's thread, and listeners read the new values through the static
 * getters. Fields are written one by one without a lock, so a reader on another thread may see
 * some of a change's values before the rest.
 */
package com.tj.skyrim.launcher;

import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide download state; every registered listener is told about each change. */
public final class SteamDownloadState {

    public interface Listener { void onDownloadStateChanged(); }

    /**
     * The values state() can return; only RUNNING counts for isRunning.
     */
    public static final int IDLE = 0;
    public static final int RUNNING = 1;
    public static final int DONE = 2;
    public static final int ERROR = 3;
    public static final int CANCELLED = 4;

    /**
     * Copy-on-write, so add or remove may run during a notify loop without breaking it.
     * addIfAbsent means a listener added twice is still called once per change.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile int state = IDLE;
    private static volatile long done;
    private static volatile long total;
    private static volatile int depots;
    private static volatile int files;
    private static volatile String file = "";
    private static volatile String detail = "";
    private static volatile String error = "";
    private static volatile String target = "";

    public static void add(Listener listener) {
        if (listener != null) LISTENERS.addIfAbsent(listener);
    }

    public static void remove(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static int state() { return state; }
    public static boolean isRunning() { return state == RUNNING; }
    public static long done() { return done; }
    public static long total() { return total; }
    public static int depots() { return depots; }
    public static int files() { return files; }
    public static String file() { return file; }
    public static String detail() { return detail; }
    public static String error() { return error; }
    public static String target() { return target; }

    /**
     * Clears every counter and string from any earlier run; a null destination becomes an empty
     * target.
     */
    public static void start(String destination) {
        state = RUNNING;
        done = 0;
        total = 0;
        depots = 0;
        files = 0;
        file = "";
        detail = "";
        error = "";
        target = destination == null ? "" : destination;
        notifyListeners();
    }

    /**
     * Replaces the planned totals without touching state or progress.
     */
    public static void plan(int plannedDepots, int plannedFiles, long plannedBytes) {
        depots = plannedDepots;
        files = plannedFiles;
        total = plannedBytes;
        notifyListeners();
    }

    public static void detail(String value) {
        detail = value == null ? "" : value;
        notifyListeners();
    }

    /**
     * A plannedBytes of 0 or less keeps the earlier total: after plan(2, 10, 500), progress(100,
     * 0, "a") leaves total at 500.
     */
    public static void progress(long downloaded, long plannedBytes, String filePath) {
        done = downloaded;
        if (plannedBytes > 0) total = plannedBytes;
        file = filePath == null ? "" : filePath;
        notifyListeners();
    }

    /**
     * Sets done to total so progress reads complete; a null chosenFile keeps the target given to
     * start.
     */
    public static void done(String chosenFile) {
        state = DONE;
        if (chosenFile != null) target = chosenFile;
        done = total;
        file = "";
        notifyListeners();
    }

    /**
     * A null message becomes "download failed"; counts and target are left as they were.
     */
    public static void error(String message) {
        state = ERROR;
        error = message == null ? "download failed" : message;
        notifyListeners();
    }

    /**
     * Changes only state; progress values stay for display.
     */
    public static void cancelled() {
        state = CANCELLED;
        notifyListeners();
    }

    /**
     * Calls each listener synchronously on the thread that made the change.
     */
    private static void notifyListeners() {
        for (Listener listener : LISTENERS) {
            try {
                listener.onDownloadStateChanged();
            } catch (Throwable ignored) {
                // A failing listener must not keep the others from being notified.
            }
        }
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private SteamDownloadState() {
    }
}
