package com.tj.skyrim;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.LockSupport;

/**
 * Converts raw touch-swipe pixels (or gyro rates) into look input, and drives the game's camera.
 *
 * Two delivery paths:
 *  - DIRECT: hook is live && not in a menu -> push a delta (plus a zero "anchor" at finger-down)
 *    so the hook writes the per-event motion straight into the game's look delta.
 *  - SYNTHESIS: hook down OR in a menu -> animate a virtual right-stick with an ease toward target;
 *    the game's own stick reading drives look (and UI navigation) normally.
 *  Swipe and gyro input both go through feed(), which picks the path.
 */
final class LookEngine implements Runnable, SensorEventListener {

    // Gyro counts per radian of rotation.
    static final float COUNTS_PER_RAD = 1270f;
    // Swipe counts per dp at sensitivity 1.
    static final float COUNTS_PER_DP = 6f;
    // Direct-path gain handed to the native hook.
    static final float DIRECT_GAIN = 0.00028571428f;

    private final Context ctx;
    private final TouchConfig cfg;
    private final float density;

    // pending look, accumulated in counts; read/cleared by the filter thread
    private final Object lock = new Object();
    private float inX, inY;           // counts accumulated since last tick
    private float pendX, pendY;       // look still to emit to the pad
    private long lastTickNs;          // time of the last emitStick() call
    private int activeTouches;        // gyro "while touching" gate
    private boolean stickOut;

    private volatile boolean stickOverride; // true while a physical controller owns the stick
    private Thread thread;
    private boolean running;
    private int generation;

    private SensorManager sm;
    private HandlerThread sensorThread;
    private boolean gyroOn;
    private long lastGyroNs;

    private int cachedRot = -1;
    private long rotCheckNs;

    LookEngine(Context ctx, TouchConfig cfg) {
        this.ctx = ctx;
        this.cfg = cfg;
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    /** Push effective tunables to the native hook. Call before start and whenever settings change. */
    void applyConfig() {
        boolean linear = cfg.lookMode == 0;
        Native.configureLook(cfg.lookSmoothMs, cfg.lookMaxSpeed, linear);
    }

    /** True when the look-input hook is live and has not forwarded look input recently (or never). UI pointer synthesis gates on this. */
    boolean inMenu() {
        if (!Native.lookHookOk()) return false;
        long idle = Native.lookIdleMs();
        // Without the hook this reports false, so menu pointer synthesis stays off. With it, idle
        // < 0 (never forwarded) or 300 ms or more counts as a menu.
        return idle < 0 || idle >= 300L;
    }

    /** Let a physical controller own the right stick (touch then reads raw, goes quiet). */
    void setStickOverride(boolean on) { stickOverride = on; }

    /** Direct hook path is taken in swipe mode when the hook is up and we're not in a menu. */
    private boolean direct() {
        if (cfg.lookMode != 0 || !Native.lookHookOk()) return false;
        long idle = Native.lookIdleMs();
        // This is the complement of inMenu() inside hook-up swipe mode. Keep both 300 ms
        // thresholds equal so every event takes exactly one path.
        return idle >= 0 && idle < 300L;
    }

    /** Finger-down: mark a look boundary + zero so the first event's delta is contiguous and no motion is lost. */
    void anchor(long tNanos) {
        if (cfg.lookMode == 0) Native.lookPush(tNanos, 0f, 0f);
    }

    /** Add a swipe (in pixels) as look input; routed through feed(). */
    void addSwipe(float dxPx, float dyPx, float dtMs, long tNanos) {
        float dx = dxPx / density;   // dp
        float dy = dyPx / density;
        // At lookSens 1 this gives 6 counts per dp. For example, 10 px at density 2.5 is 4 dp,
        // which becomes 24 counts.
        float g = COUNTS_PER_DP * cfg.lookSens;
        // speed-based acceleration: faster swipes (dp/ms) get up to 2.5x extra boost, scaled by lookAccel
        if (cfg.lookAccel > 0f && dtMs > 0f) {
            // Boost is swipe speed in dp/ms divided by 1.2, capped at 2.5. For example, 0.6 dp/ms
            // gives 0.5, and with lookAccel 0.5 the gain becomes 1.25x; 3 dp/ms or faster hits the
            // cap, giving 2.25x.
            float boost = Math.min((float) Math.sqrt(dx * dx + dy * dy) / dtMs / 1.2f, 2.5f);
            g *= cfg.lookAccel * boost + 1f;
        }
        // lookVRatio and invertY scale only the vertical axis.
        feed(dx * g, (dy * g) * cfg.lookVRatio * (cfg.invertY ? -1f : 1f), tNanos);
    }

    /** Route already-gain'd look (counts) to the right path. */
    private void feed(float cx, float cy, long tNanos) {
        if (direct()) {
            // the hook expects Y with the opposite sign
            Native.lookPush(tNanos, cx, -cy);
            return;
        }
        // Synthesis path; in swipe mode still push a zero anchor to the hook.
        if (cfg.lookMode == 0) Native.lookPush(tNanos, 0f, 0f);
        // notify() wakes the filter thread if it is idling in lock.wait(250).
        synchronized (lock) { inX += cx; inY += cy; lock.notify(); }
    }

    /** A touch pointer went down (true) / up (false). Gates the "while touching" gyro mode. */
    void touchActive(boolean down) {
        // The count is clamped at 0, so an extra pointer-up cannot leave the gate negative.
        synchronized (lock) { activeTouches = Math.max(0, activeTouches + (down ? 1 : -1)); }
    }

    /** Drop any gesture state (menu switch, detach) without tearing the gyro down. */
    void clearTouches() { synchronized (lock) { activeTouches = 0; } }

    // ---------------- lifecycle ----------------

    void start() {
        applyConfig();
        synchronized (lock) {
            // A second start() is a no-op. Bumping generation makes any earlier filter thread exit
            // at its next check.
            if (running) return;
            running = true;
            generation++;
            pendX = pendY = inX = inY = 0;
        }
        thread = new Thread(this, "SkyLook");
        thread.start();
        // This must come after running is set, because updateGyro() only enables the sensor while
        // running.
        updateGyro();
    }

    void stop() {
        // notify() wakes a waiting filter thread so it sees running == false without sitting out
        // the 250 ms wait.
        synchronized (lock) { running = false; lock.notify(); }
        thread = null;
        setGyro(false);
    }

    /** (Re)evaluate whether the gyro sensor should be running. */
    void updateGyro() {
        boolean want = cfg.gyroMode != 0 && running;
        setGyro(want);
    }

    // ---------------- synthesis filter thread ----------------

    @Override public void run() {
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY); } catch (Throwable ignored) {}
        long lastNs = System.nanoTime();
        int myGen;
        // The generation is captured once. After stop() and start(), the new count makes this
        // thread return even though running is true again.
        synchronized (lock) { myGen = generation; }

        while (true) {
            float ex, ep;
            synchronized (lock) {
                if (!running || generation != myGen) {
                    // On stop, a stick still deflected by an easing look is released.
                    if (!running && stickOut) { stickOut = false; if (!stickOverride) Pad.setRight(0, 0); }
                    return;
                }
                pendX += inX; pendY += inY; // fold new events into the pending look
                inX = inY = 0;

                // Below 0.01 counts the pending look snaps to zero and the stick is released once.
                // lastNs is reset afterwards so the idle wait is not counted as frame time.
                if (Math.abs(pendX) < 0.01f && Math.abs(pendY) < 0.01f) {
                    pendX = pendY = 0;
                    if (stickOut) {
                        stickOut = false;
                        if (!stickOverride) Pad.setRight(0, 0);
                    }
                    try { lock.wait(250); } catch (InterruptedException e) { return; }
                    lastNs = System.nanoTime();
                    continue;
                }

                long now = System.nanoTime();
                float frameMs = (now - lastNs) / 1_000_000f; lastNs = now;
                // Ease: emit a fraction of the pending look each wake, with a time constant of at
                // least 30 ms.
                float tau = Math.max(cfg.lookSmoothMs, 30f);
                // With frameMs 3 and tau 30, alpha = 1 - e^-0.1 ≈ 0.095, so about 9.5% of the
                // pending look leaves per tick. The 0.1 ms floor keeps alpha above zero.
                float alpha = (float) (1.0 - Math.exp(-Math.max(frameMs, 0.1f) / tau));
                ex = pendX * alpha; ep = pendY * alpha;
                // Any remainder under 0.05 is emitted whole. Otherwise the geometric decay would
                // take many ticks to fall under the 0.01 idle threshold.
                if (Math.abs(pendX - ex) < 0.05f) ex = pendX; // flush residue
                if (Math.abs(pendY - ep) < 0.05f) ep = pendY;
                pendX -= ex; pendY -= ep;
            }
            emitStick(ex, ep, dtTick());

            // Wake for the next sample ~3 ms later; dtTick() bounds early or late wakes.
            LockSupport.parkNanos(3_000_000L);
        }
    }

    /** Measured ms since the last emitStick() call (3 ms on the first tick), clamped to 1..20 ms,
     *  so the emitter converts this tick's delta to a rate. */
    private float dtTick() {
        long now = System.nanoTime();
        // A zero lastTickNs marks the first tick. The clamp to 1..20 ms keeps a late wake from
        // shrinking the rate and an early one from inflating it.
        float dt = lastTickNs == 0 ? 3.0f : (now - lastTickNs) / 1_000_000f;
        lastTickNs = now;
        return Math.max(1.0f, Math.min(dt, 20.0f));
    }

    /**
     * Convert this tick's look into a rate per ms and emit it as a right-stick deflection.
     */
    private void emitStick(float ox, float oy, float dtMs) {
        // The rate is in counts per ms, divided by 3.5 to get stick units. For example, 10.5
        // counts in 3 ms gives 3.5 counts/ms, which is 1.0 unit, full deflection.
        float rate = ox / dtMs;
        float ny = oy / dtMs;
        rate /= 3.5f;                                             // -> stick units
        ny /= 3.5f;
        float mag = (float) Math.sqrt(rate * rate + ny * ny);
        int rx = 0, ry = 0;
        if (mag > 0.01f) {
            // low-end lift: any movement deflects the stick at least 22%
            float unit = Math.min(1f, Math.min(mag, 1f) * 0.78f + 0.22f);
            rx = Math.round((rate / mag) * unit * 32767f);
            // Stick Y is negated relative to look Y.
            ry = Math.round(-(ny / mag) * unit * 32767f);
        }
        // Under override nothing is written, and stickOut stays false, so the idle branch will not
        // zero the controller's stick either.
        if (stickOverride) { stickOut = false; return; } // controller owns the stick
        stickOut = rx != 0 || ry != 0;
        Pad.setRight(rx, ry);
    }

    // ---------------- gyro ----------------

    private void setGyro(boolean on) {
        // If the manager or sensor is missing, gyroOn stays unchanged, so a later call tries
        // again.
        if (on == gyroOn) return;
        if (sm == null) sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyro == null) return;
        if (on) {
            sensorThread = new HandlerThread("SkyGyro", Process.THREAD_PRIORITY_DISPLAY);
            sensorThread.start();
            lastGyroNs = 0;
            // A 5000 µs period gives about 200 Hz. Callbacks run on SkyGyro, not on the filter
            // thread, which is why feed() locks.
            sm.registerListener(this, gyro, 5_000, new Handler(sensorThread.getLooper())); // ~200 Hz
        } else {
            sm.unregisterListener(this);
            if (sensorThread != null) sensorThread.quitSafely();
            sensorThread = null;
        }
        gyroOn = on;
    }

    private int rotation() {
        try { return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation(); }
        catch (Throwable t) { return Surface.ROTATION_90; } // landscape default
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        long ts = e.timestamp;
        // The first sample after registration only seeds the timestamp.
        if (lastGyroNs == 0) { lastGyroNs = ts; return; }
        float dt = (ts - lastGyroNs) / 1e9f;
        lastGyroNs = ts;
        // Samples with dt <= 0 or over 100 ms are dropped, so a gap is not integrated into one
        // large jump.
        if (dt <= 0 || dt > 0.1f) return;

        if (cfg.gyroMode == 2) {
            // In "While touching" mode, samples are discarded while no pointer is down.
            synchronized (lock) { if (activeTouches <= 0) return; }
        }

        // re-map raw (phone-frame) gyro to screen axes for the current rotation, cached ~500 ms
        if (cachedRot < 0 || ts - rotCheckNs > 500_000_000L) { cachedRot = rotation(); rotCheckNs = ts; }
        float sx, sy; // screen-frame rates
        switch (cachedRot) {
            case Surface.ROTATION_90:  sx = -e.values[1]; sy =  e.values[0]; break;
            case Surface.ROTATION_270: sx =  e.values[1]; sy = -e.values[0]; break;
            case Surface.ROTATION_180: sx = -e.values[0]; sy = -e.values[1]; break;
            default:                   sx =  e.values[0]; sy =  e.values[1]; break; // 0
        }
        // The dead zone is 0.012 rad/s per axis.
        if (Math.abs(sy) < 0.012f) sy = 0; // dead zone
        if (Math.abs(sx) < 0.012f) sx = 0;
        // At gyroSens 1 and dt 5 ms, k = 6.35, so 1 rad/s of yaw yields 6.35 counts per sample.
        float k = cfg.gyroSens * COUNTS_PER_RAD * dt;
        float cx = -sy * k * (cfg.gyroInvX ? -1f : 1f);  // yaw   -> look X
        float cy = -sx * k * (cfg.gyroInvY ? -1f : 1f) * (cfg.invertY ? -1f : 1f);  // pitch -> look Y
        if (cx == 0 && cy == 0) return;

        feed(cx, cy, System.nanoTime()); // hand to the same pipeline (direct hook or synthesis)
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
}
