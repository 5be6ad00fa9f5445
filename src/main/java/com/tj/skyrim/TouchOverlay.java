/*
 * Turns multi-touch on an Android view into virtual gamepad state, sent through Pad.setMain and
 * Pad.setRight, and into keyboard key events sent through SDLActivity, and draws the controls on
 * top of the game. onTouchEvent gives each pointer a role when it goes down (button, left stick,
 * look, menu stick, edit, pinch or ignore). A Ptr record in ptrs carries that role through MOVE
 * and UP, and after each event pushPad rebuilds the whole pad state from the control flags. Held
 * keys release through a holder count plus a minimum-hold deadline; syncAll re-checks these and
 * reposts itself on the main-thread handler. ADJUST mode sends touches to move, resize and toggle
 * controls instead, and zeroes all pad output. The sprint-jump pulse and the FPS counter run as
 * timed runnables on the same handler.
 */
package com.tj.skyrim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

/** Draws the virtual gamepad and translates touches into pad state + native key events. */
final class TouchOverlay extends View implements InputManager.InputDeviceListener {

    /**
     * Callbacks into the owner: settings and keyboard come from action buttons, pause is called
     * from setEditMode inside a try, and the FPS callback fires when the FPS label is tapped in
     * ADJUST mode.
     */
    interface Host {
        void openSettings();
        void toggleKeyboard();
        void setGamePaused(boolean paused);
        void onFpsToggled(boolean on);
    }

    /**
     * Shared layout and tuning; controls live in cfg.ctls and are edited in place by ADJUST mode,
     * then saved through cfg.save().
     */
    final TouchConfig cfg;
    private final LookEngine look;
    private final Host host;
    /**
     * Display density in pixels per dp; every dp size in this class is multiplied by it to get
     * pixels.
     */
    private final float dp;

    /**
     * Compared against getToolType in isPalm before the contact-size test.
     */
    private static final int TOOL_TYPE_PALM = 5;

    /**
     * A role is set when a pointer goes down and changes only in a few cases: a menu stick becomes
     * a look touch when the menu closes, a look touch becomes ignored on a palm, and an edit
     * pointer becomes a pinch when a second finger lands.
     */
    private static final int R_BUTTON = 1, R_STICK = 2, R_LOOK = 3, R_IGNORE = 4, R_EDIT = 5,
            R_PINCH = 6, R_RSTICK = 7;
    /**
     * Tested against MotionEvent flags on an UP; when it is set, up() passes cancel=true so an
     * action button clears without firing.
     */
    private static final int FLAG_CANCELED = 1 << 5;
    // Minimum hold for a tap: 2.5 frames, kept between 60 and 180 ms.
    private static long holdMs() { return (long) Math.max(60f, Math.min(180f, frameMs() * 2.5f)); }

    /**
     * Per-finger state: the down point drives the look-button drag threshold and the ADJUST tap
     * test, and last position and time give the look deltas.
     */
    private static final class Ptr {
        int id; int role; Ctl ctl; float downX, downY, lastX, lastY; long lastT; boolean looking;
    }
    /**
     * Keyed by pointer id; a pointer missing here (one down before a releaseAll) is skipped by
     * move and up.
     */
    private final SparseArray<Ptr> ptrs = new SparseArray<>();
    /**
     * The draw methods share these paints and set color and width before each use, so no draw can
     * count on settings left by another.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint main = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect tb = new Rect();
    /**
     * stickNX and stickNY hold the left-stick deflection in [-1, 1] with +y down; bx, by is the
     * stick base and kx, ky the finger, in pixels.
     */
    private Ctl stick; private boolean showFps; private Vibrator vib;
    private float stickNX, stickNY; private boolean sprintByStick;
    private float bx, by, kx, ky;
    /**
     * The single pointer driving the left stick; canStick refuses a second one while this is set.
     */
    private Ptr stickPtr;
    private boolean hiddenManual, padConnected, autoHideSuppressed, suspended, keyboardOnly;
    /**
     * Margins for the FPS label, in pixels, filled by readSafeArea on each layout.
     */
    private int safeL, safeT, safeR, safeB;
    private InputManager im;

    /**
     * Not focusable or clickable, so key events go to other views; setWillNotDraw(false) makes
     * sure onDraw runs. checkPads runs last so padConnected is set before the first draw.
     */
    TouchOverlay(Context c, TouchConfig cfg, LookEngine look, Host host) {
        super(c);
        this.cfg = cfg; this.look = look; this.host = host;
        dp = c.getResources().getDisplayMetrics().density;
        setFocusable(false); setFocusableInTouchMode(false); setClickable(false);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_NONE, null);
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        dash.setStyle(Paint.Style.STROKE);
        icon.setStyle(Paint.Style.STROKE); icon.setStrokeCap(Paint.Cap.ROUND);
        // Dash pattern of 6 dp on and 5 dp off.
        dash.setPathEffect(new DashPathEffect(new float[]{6*dp, 5*dp}, 0));
        main.setTextAlign(Paint.Align.CENTER);
        main.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        subP.setTextAlign(Paint.Align.CENTER);
        subP.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        try { vib = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE); } catch (Throwable e) { vib = null; }
        im = (InputManager) c.getSystemService(Context.INPUT_SERVICE);
        refreshControls();
        checkPads();
    }

    /**
     * Looks the stick control up again by id; call this after cfg.ctls changes so canStick and
     * updateStick use the current control.
     */
    void refreshControls() { stick = cfg.find("stick"); invalidate(); }

    /**
     * A null handler delivers device callbacks on the calling thread's looper. Pads are rescanned
     * because devices may have changed while detached. fpsT0 = 0 makes the first tick record a
     * baseline only, so the gap while detached is not counted as one sample.
     */
    void attachListeners() {
        if (im != null) im.registerInputDeviceListener(this, null);
        checkPads();
        ui.removeCallbacks(fpsTick);
        fpsT0 = 0;
        if (showFps) ui.post(fpsTick);
    }
    void detachListeners() {
        if (im != null) im.unregisterInputDeviceListener(this);
        ui.removeCallbacks(fpsTick);
    }
    /**
     * The early return stops fpsTick from being posted twice. fpsShown = -1 makes the label read
     * "--" until the second tick has a real interval.
     */
    void setShowFps(boolean on) {
        if (on == showFps) return;
        showFps = on;
        ui.removeCallbacks(fpsTick);
        fpsShown = -1; fpsT0 = 0;
        if (on) ui.post(fpsTick);
        invalidate();
    }

    // ---- touch statistics, reset after each report ----
    private int stPress, stNear, stPalm, stCancel, stMenuStick, stSprintJump;
    /**
     * Writes the counters as one line to the native log, then zeroes them so each report covers
     * only the time since the last one.
     */
    void logStats() {
        Native.note("touch: " + stPress + " presses (taps held " + holdMs() + " ms), "
                + stNear + " near-misses, " + stPalm + " palms ignored, "
                + stCancel + " cancelled gestures, menu joystick " + stMenuStick
                + ", sprint-jumps " + stSprintJump);
        stPress = stNear = stPalm = stCancel = stMenuStick = stSprintJump = 0;
    }

    /**
     * releaseAll sees suspended already set, so min-hold waits are skipped and keys drop at once;
     * pushPad then sends zeros until resumed.
     */
    void setSuspended(boolean s) { suspended = s; releaseAll(); }

    // ---- ADJUST mode: drag to move, pinch to resize, tap to enable/disable ----
    private boolean editMode; private float pinchStartDist, pinchStartSize;
    /**
     * editOffX/editOffY are the finger's offset from the control centre when grabbed, so the
     * control doesn't jump to the finger. pinchA is the grabbing pointer, which a second finger
     * turns into a pinch.
     */
    private float editOffX, editOffY; private Ptr pinchA; private Ctl selected;

    /**
     * editMode is set before releaseAll so that releaseAll drops keys without waiting out the
     * min-hold and cancels any sprint-jump.
     */
    void setEditMode(boolean on) {
        editMode = on;
        try { host.setGamePaused(on); } catch (Throwable t) {}
        selected = null; releaseAll(); invalidate();
    }
    boolean isEditMode() { return editMode; }
    void setKeyboardOnly(boolean on) { keyboardOnly = on; invalidate(); }
    Ctl selected() { return selected; }

    private final RectF rf = new RectF();
    private final Path path = new Path();

    // Frame time reported by the native side; 34 ms when unknown.
    private static float frameMs() {
        // With the 34 ms fallback, holdMs is 34 × 2.5 = 85 ms. A 16.7 ms frame gives 41.75, raised
        // to 60; a 100 ms frame gives 250, cut to 180.
        float f = Native.frameMs(); return f > 0 ? f : 34f;
    }
    /**
     * -1 means no measurement yet; drawFps shows "--".
     */
    private int fpsShown = -1;
    private long fpsT0; private int fpsDev0, fpsSc0;
    /**
     * Runs every 500 ms while showFps is set, turning the growth of the native present counters
     * since the last run into a rate.
     */
    private final Runnable fpsTick = new Runnable() { @Override public void run() {
        if (!showFps) return;
        long pc = Native.presentCounts();
        // The long packs two 32-bit counters: the high word is dev, and the low word, taken by the
        // int cast, is sc.
        int dev = (int) (pc >>> 32), sc = (int) pc;
        long now = SystemClock.uptimeMillis();
        // The first run after a reset only stores the baseline. Example: the device counter grows
        // by 30 over 500 ms, so s = 0.5 and v = 60.
        if (fpsT0 != 0 && now > fpsT0) {
            // use whichever of the two present counters advanced more
            float s = (now - fpsT0) / 1000f;
            int v = Math.round(Math.max(dev - fpsDev0, sc - fpsSc0) / s);
            // Redraws only when the shown number changes.
            if (v != fpsShown) { fpsShown = v; invalidate(); }
        }
        fpsT0 = now; fpsDev0 = dev; fpsSc0 = sc;
        // The chain stops once showFps is false; detachListeners and setShowFps also remove any
        // pending run.
        ui.postDelayed(this, 500);
    }};

    /**
     * Main-thread handler; fpsTick, resync and sjTick all run on it, the same thread that delivers
     * touch events, so the fields they share need no locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * lastDrawnKnobX/Y are written by drawStick and read by move to skip redraws for small knob
     * motion.
     */
    private float rBaseX, rBaseY, rKnobX, rKnobY, lastDrawnKnobX = -1, lastDrawnKnobY = -1;
    /**
     * The single pointer driving the menu stick; non-null also tells onDraw to draw it.
     */
    private Ptr rPtr;
    // Last drawn menu-stick knob; a MOVE only redraws once the knob travels 1.5 dp.
    private float rDrawnX = -1, rDrawnY = -1;
    // Release is time-based: syncAll() schedules its own re-run for the moment
    // the earliest min-hold expires, and one run releases every expired key.
    private final Runnable resync = new Runnable() { @Override public void run() { syncAll(); } };

    // Sprint-jump: the jump bit pulses until SJ_PULSE_MS, sprint stays dropped until SJ_END_MS.
    private static final long SJ_PULSE_MS = 700;
    /**
     * After the pulse ends, sprint stays off for another 250 ms.
     */
    private static final long SJ_END_MS   = 950;
    private long  sjStart = 0;     // uptimeMillis of the first tap
    private boolean sjPulse;       // current on/off phase of the jump pulse
    /**
     * Toggles sjPulse every 1.5 frames, kept between 30 and 80 ms; at 34 ms per frame that is 51
     * ms, about 13 flips in 700 ms. pushPad applies the phase to the jump bit on each flip.
     */
    private final Runnable sjTick = new Runnable() { @Override public void run() {
        // sjStart = 0 (cleared by releaseAll or pushPad) ends the chain.
        if (sjStart == 0) return;
        long t = SystemClock.uptimeMillis() - sjStart;
        if (t < SJ_PULSE_MS) {
            sjPulse = !sjPulse; pushPad();
            ui.postDelayed(this, (long) Math.max(30, Math.min(80, frameMs() * 1.5f)));
        } else if (t < SJ_END_MS) {
            sjPulse = false; pushPad();
            // The +1 makes sure the next run sees t ≥ SJ_END_MS and takes the final branch.
            ui.postDelayed(this, SJ_END_MS - t + 1);
        } else { sjStart = 0; sjPulse = false; pushPad(); }
    }};

    private static long now() { return SystemClock.uptimeMillis(); }

    /**
     * Auto-hide applies while a physical pad is connected and hideWithPad is on, unless the hide
     * button reshowed the overlay (autoHideSuppressed).
     */
    private boolean hidden() { return hiddenManual || (padConnected && cfg.hideWithPad && !autoHideSuppressed); }
    /**
     * Control positions are fractions of the view size; cx and cy convert them to pixels.
     */
    private float cx(Ctl c) { return c.x * getWidth(); }
    private float cy(Ctl c) { return c.y * getHeight(); }
    /**
     * size is a diameter in dp scaled by cfg.scale, so half of it is the radius in pixels.
     * Example: size 80, dp 2.75, scale 1 gives 110 px.
     */
    private float rad(Ctl c) { return (c.size * dp) * cfg.scale * 0.5f; }

    // ------------------------------------------------------------- hit-testing
    private Ctl hit(float x, float y, boolean includeHidden) {
        // A control is a candidate within 1.1 r plus a slop of 5 dp (10 dp in ADJUST). Score is
        // distance over radius, so with overlap a touch 30 px from a 60 px button (0.5) beats one
        // 20 px from a 20 px button (1.0).
        Ctl best = null; float bestScore = Float.MAX_VALUE;
        // While hidden, only the "hide" control can be hit; ADJUST mode passes includeHidden and
        // can reach every control.
        boolean hid = hidden() && !includeHidden;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            // sticks (1) and the FPS label (4) are only hit in ADJUST mode
            if (!includeHidden && (c.type == 1 || c.type == 4)) continue;
            if (!includeHidden && !c.visible) continue;
            if (hid && !"hide".equals(c.id)) continue;
            float r = rad(c);
            float slop = dp * (includeHidden ? 10f : 5f);
            float ddx = x - cx(c), ddy = y - cy(c);
            float d = (float) Math.sqrt(ddx * ddx + ddy * ddy);
            if (d > r * 1.1f + slop) continue;
            // nearest center relative to the control's radius wins
            float score = d / Math.max(r, 1f);
            if (score < bestScore) { bestScore = score; best = c; }
        }
        return best;
    }

    /**
     * One stick pointer at a time. The floating stick accepts the left cfg.stickZone share of the
     * width below the top 22% of the height; the fixed stick accepts touches within 1.3 r of its
     * centre.
     */
    private boolean canStick(float x, float y) {
        if (stick == null || !stick.visible || stickPtr != null || hidden()) return false;
        if (cfg.floatingStick) return x < cfg.stickZone * getWidth() && y > getHeight() * 0.22f;
        float ddx = x - cx(stick), ddy = y - cy(stick);
        return Math.sqrt(ddx * ddx + ddy * ddy) <= rad(stick) * 1.3f;
    }

    // ---------------------------------------------------------------- touches
    @Override public boolean onTouchEvent(MotionEvent e) {
        int src = e.getSource();
        int action = e.getActionMasked();
        // Returning false lets mouse and touchpad events go to other handlers.
        if ((src & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                || (src & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
            return false;   // mouse and touchpad input is not handled here

        // Only a DOWN near the "kbd" control (1.2 r + 10 dp) is taken. Any other touch returns
        // false, and a false on DOWN means this view gets none of the rest of that gesture.
        if (keyboardOnly) {
            if (action == MotionEvent.ACTION_DOWN) {
                Ctl k = cfg.find("kbd");
                if (k != null) {
                    float ddx = e.getX() - cx(k), ddy = e.getY() - cy(k);
                    if (Math.sqrt(ddx * ddx + ddy * ddy) <= rad(k) * 1.2f + dp * 10f) {
                        host.toggleKeyboard(); buzz(); return true;
                    }
                }
            }
            return false;
        }
        // A new gesture must never inherit stale pad state (a dropped UP
        // stranding a hold = a stuck key).
        if (action == MotionEvent.ACTION_DOWN) {
            releaseAll();
            // Unbuffered input (Android 11+): deliver MOVE events without waiting for vsync.
            if (Build.VERSION.SDK_INT >= 30) {
                try { requestUnbufferedDispatch(e); } catch (Throwable t) {}
            }
        }
        // While suspended the events are still consumed, so they don't reach views below, but no
        // pointer is tracked; the DOWN has already run releaseAll.
        if (suspended) return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (editMode) editDown(e, e.getActionIndex());
                else down(e, e.getActionIndex());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer id comes from the action index, since an UP names only the finger
                // that lifted.
                up(e.getPointerId(e.getActionIndex()),
                        (e.getFlags() & FLAG_CANCELED) != 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (editMode) editMove(e); else move(e);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Action buttons cleared here don't fire, because releaseAll clears their pressed
                // flag without calling doAction.
                stCancel++; releaseAll();
                break;
        }
        // Runs after every event, MOVE included, so stick motion and slide presses reach the pad
        // right away.
        pushPad();
        return true;
    }

    /**
     * The Ptr is stored before the palm test so its later UP is found and it stays ignored. Order
     * of claims: button hit, then stick zone, then menu stick, then look.
     */
    private void down(MotionEvent e, int i) {
        Ptr p = new Ptr();
        p.id = e.getPointerId(i); p.downX = p.lastX = e.getX(i); p.downY = p.lastY = e.getY(i); p.lastT = e.getEventTime();
        ptrs.put(p.id, p);
        if (isPalm(e, i)) { p.role = R_IGNORE; stPalm++; return; }
        Ctl c = hit(p.downX, p.downY, false);
        if (c != null) {
            p.role = R_BUTTON; p.ctl = c; press(c);
        } else if (canStick(p.downX, p.downY)) {
            p.role = R_STICK; stickPtr = p;
            // The floating base starts under the finger, held at least 0.6 r from the left, top
            // and bottom edges. Example r = 100, touch at (20, H-10): base (60, H-60), so the
            // stick is already deflected.
            if (cfg.floatingStick) {
                float r = rad(stick);
                bx = Math.max(r * 0.6f, p.downX);
                by = Math.min(getHeight() - r * 0.6f, Math.max(r * 0.6f, p.downY));
            } else { bx = cx(stick); by = cy(stick); }
            kx = p.downX; ky = p.downY;
            updateStick(); invalidate();
        } else if (cfg.menuStick && rPtr == null && look.inMenu()) {
            // In a menu, a free touch becomes a floating right stick.
            p.role = R_RSTICK; rPtr = p;
            rBaseX = rKnobX = p.downX; rBaseY = rKnobY = p.downY;
            // The stick override set here is cleared in endMenuStick.
            look.setStickOverride(true); updateMenuStick();
            stMenuStick++; invalidate();
        } else {
            // Counted for logStats only; the touch still becomes a look touch.
            if (nearButton(p.downX, p.downY)) stNear++;
            p.role = R_LOOK; p.looking = true;
            // The matching touchActive(false) comes from endPtr or from the palm switch in move.
            look.touchActive(true);
            // anchor the look gesture at the touch's own event time
            look.anchor(nanos(p.lastT));
        }
    }

    /** Is there an interactive control close to this point? Counts look
     *  touches that probably meant to hit a button. */
    private boolean nearButton(float x, float y) {
        // Squared distances avoid a sqrt. Example: r = 120 px, dp = 3 gives a reach of 192 + 30 =
        // 222 px.
        if (hidden()) return false;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (!c.visible || c.type == 1 || c.type == 4) continue;
            float r = rad(c), ddx = x - cx(c), ddy = y - cy(c);
            if (ddx * ddx + ddy * ddy <= (r * 1.6f + dp * 10f) * (r * 1.6f + dp * 10f)) return true;
        }
        return false;
    }

    /** ms → ns, computed in long arithmetic. */
    private static long nanos(long ms) { return ms * 1_000_000L; }

    /** Palm rejection: the tool type reported by the system first, then the
     *  optional contact-size cutoff. */
    private boolean isPalm(MotionEvent e, int i) {
        if (e.getToolType(i) == TOOL_TYPE_PALM) return true;
        // A palmDp of zero or less turns the size cutoff off.
        if (cfg.palmDp <= 0) return false;
        // getTouchMajor is in pixels, so the dp cutoff is scaled by density first.
        return e.getTouchMajor(i) > cfg.palmDp * dp;
    }

    /**
     * Each MOVE carries every pointer, so all are walked and each is handled by its role.
     */
    private void move(MotionEvent e) {
        int n = e.getPointerCount();
        long t = e.getEventTime();
        for (int i = 0; i < n; i++) {
            // Pointers missing from ptrs went down before a releaseAll or while suspended; they
            // are skipped until lifted.
            Ptr p = ptrs.get(e.getPointerId(i)); if (p == null) continue;
            float x = e.getX(i), y = e.getY(i);
            switch (p.role) {
                case R_STICK:
                    kx = x; ky = y; updateStick();
                    // Redraws only after 1.5 dp of travel on either axis from the last drawn knob;
                    // the pad still gets each move through pushPad.
                    if (Math.abs(kx - lastDrawnKnobX) > dp * 1.5f
                            || Math.abs(ky - lastDrawnKnobY) > dp * 1.5f) invalidate();
                    break;
                case R_RSTICK:
                    if (!look.inMenu()) {   // menu closed mid-gesture: continue as a look touch
                        endMenuStick();
                        // lastX/lastY and time are reset so the first look delta starts here, not
                        // at the menu-stick down point.
                        p.role = R_LOOK; p.looking = true; p.lastX = x; p.lastY = y;
                        p.lastT = t; look.touchActive(true); look.anchor(nanos(t));
                        break;
                    }
                    rKnobX = x; rKnobY = y; updateMenuStick();
                    if (Math.abs(rKnobX - rDrawnX) > dp * 1.5f
                            || Math.abs(rKnobY - rDrawnY) > dp * 1.5f) invalidate();
                    break;
                case R_LOOK:
                    // A touch that grows into a palm mid-gesture stops feeding look and is ignored
                    // until lifted.
                    if (isPalm(e, i)) { p.role = R_IGNORE; look.touchActive(false); break; }
                    // History first, then the current sample, so the look engine gets the samples
                    // in time order.
                    feedLookHist(e, i, p);
                    feedLook(p, x, y, t);
                    break;
                case R_BUTTON:
                    // A look button starts feeding look once the finger moves more than 3 dp (9
                    // dp² squared) from its down point, while the button stays held. Example dp =
                    // 3: 9 px.
                    if (p.ctl != null && p.ctl.look) {
                        if (!p.looking) {
                            float ddx = x - p.downX, ddy = y - p.downY;
                            if (ddx * ddx + ddy * ddy > 9f * dp * dp) {
                                p.looking = true; p.lastX = x; p.lastY = y; p.lastT = t;
                                look.touchActive(true); look.anchor(nanos(t));
                            }
                        } else { feedLookHist(e, i, p); feedLook(p, x, y, t); }
                    } else if (cfg.slide && p.ctl != null && p.ctl.type == 0 && !p.ctl.toggle) {
                        Ctl other = hit(x, y, false);
                        if (other != null && other != p.ctl && other.type == 0 && !other.toggle) {
                            release(p.ctl);
                            p.ctl = other; press(other);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Samples merged into one MOVE are fed one by one, with their own times, for pointer index i.
     */
    private void feedLookHist(MotionEvent e, int i, Ptr p) {
        int h = e.getHistorySize();
        for (int k = 0; k < h; k++) {
            feedLook(p, e.getHistoricalX(i, k), e.getHistoricalY(i, k), e.getHistoricalEventTime(k));
        }
    }

    /**
     * Deltas are taken from the last sample and dt is in milliseconds of event time. A sample with
     * no motion updates the stored position and time but sends nothing.
     */
    private void feedLook(Ptr p, float x, float y, long t) {
        float dx = x - p.lastX, dy = y - p.lastY, dt = t - p.lastT;
        if (t < p.lastT) t = p.lastT;  // never feed time backwards
        p.lastX = x; p.lastY = y; p.lastT = t;
        if (dx != 0 || dy != 0) look.addSwipe(dx, dy, dt, nanos(t));
    }

    /**
     * The record is removed before cleanup; an id not in ptrs is ignored.
     */
    private void up(int id, boolean cancel) {
        Ptr p = ptrs.get(id); if (p == null) return;
        ptrs.remove(id); endPtr(p, cancel);
    }

    /**
     * Role-specific cleanup shared by up() and releaseAll(), which passes cancel=true.
     */
    private void endPtr(Ptr p, boolean cancel) {
        switch (p.role) {
            case R_BUTTON:
                if (p.looking) look.touchActive(false);  // a dragged look button ends the look
                if (p.ctl != null) {
                    // A cancelled gesture never fires an action button.
                    if (cancel && p.ctl.type == 3) { p.ctl.pressed = false; invalidate(); }
                    else release(p.ctl);
                }
                break;
            case R_RSTICK:
                if (rPtr == p) endMenuStick();
                break;
            case R_STICK:
                // The stick returns to centre; the pushPad that follows the event sends zero
                // deflection.
                if (stickPtr == p) { stickPtr = null; stickNX = stickNY = 0; sprintByStick = false; invalidate(); }
                break;
            case R_LOOK:
                look.touchActive(false);
                break;
            case R_EDIT:
                if (pinchA == p) pinchA = null;
                // An edit finger that moved less than 12 dp from its down point counts as a tap; a
                // cancelled gesture doesn't toggle.
                if (p.ctl != null && !cancel) {
                    float m = dist(p.downX, p.downY, p.lastX, p.lastY);
                    if (m < 12f * dp) toggleEnabled(p.ctl);   // tap toggles, per control
                } break;
            case R_PINCH:
                if (pinchA == p) pinchA = null;
                break;
        }
    }

    /**
     * Ends every tracked pointer as cancelled, with action buttons cleared without firing, then
     * zeroes every holder count. A key whose count went wrong still releases, though held keys
     * keep their min-hold unless suspended or adjusting.
     */
    void releaseAll() {
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            if (p.role == R_BUTTON && p.ctl != null && p.ctl.type == 3) p.ctl.pressed = false;
            else endPtr(p, true);
        }
        // Cleared only after the loop, since endPtr doesn't touch ptrs and the indices stay valid
        // during it.
        ptrs.clear();
        look.clearTouches();
        stickPtr = null; stickNX = stickNY = 0; sprintByStick = false;
        pinchA = null; endMenuStick();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < cfg.ctls.size(); i++) {
            // Zeroed for each control, whatever its count was.
            Ctl c = cfg.ctls.get(i); c.holders = 0;
            if (holdable(c)) {
                // While suspended or adjusting, drop keys immediately instead
                // of waiting out the min-hold.
                if (suspended || editMode) c.minUntil = 0;
                sync(c, now);
            } else c.pressed = false;
        }
        if (suspended || editMode) { sjStart = 0; sjPulse = false; }
        // syncAll posts resync for any key still waiting out its min-hold and pushes the result to
        // the pad.
        syncAll(); invalidate();
    }

    /** Held pad buttons (type 0, not toggles) and keyboard keys (type 2). */
    private static boolean holdable(Ctl c) {
        return c.type == 2 || (c.type == 0 && !c.toggle);
    }

    /** Fold one key's holders into edges: key-down is immediate, key-up
     *  waits for BOTH the last holder and the min-hold deadline. */
    private void sync(Ctl c, long now) {
        // A key stays down while any holder remains or until its deadline passes. Example: tapped
        // at 1000 ms with an 85 ms hold, minUntil is 1085; lifted at 1020, it stays down, and
        // resync at 1086 releases it.
        if (!holdable(c)) return;
        boolean want = c.holders > 0 || now < c.minUntil;
        if (want == c.pressed) return;
        c.pressed = want;
        // Pad buttons (type 0) only change the pressed flag here, and pushPad sends the bits;
        // keyboard keys send SDL down/up events on each edge, and errors from those calls are
        // swallowed.
        if (c.type == 2) try {
            if (want) SDLActivity.onNativeKeyDown(c.key); else SDLActivity.onNativeKeyUp(c.key);
        } catch (Throwable t) {}
        invalidate();
    }

    /** Re-evaluate every control; expired keys release, and the next run is
     *  posted for the soonest remaining deadline. */
    private void syncAll() {
        // next is the earliest deadline among keys held only by their min-hold, so one run handles
        // every key whose time is up.
        long now = SystemClock.uptimeMillis(), next = Long.MAX_VALUE;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i); sync(c, now);
            if (holdable(c) && c.holders == 0 && c.minUntil > now)
                next = Math.min(next, c.minUntil);
        }
        // Sends the new pressed flags to the pad at once.
        pushPad();
        // Removed first so at most one resync is pending.
        ui.removeCallbacks(resync);
        // run just after the earliest pending deadline
        if (next != Long.MAX_VALUE) ui.postAtTime(resync, next + 1);
    }

    // ---- floating right stick used in menus ----
    private float menuStickRadius() {
        // 80% of the left-stick radius, or of 75 dp × scale with no stick control. Example dp = 2,
        // scale 1, no stick: 150 × 0.8 = 120 px.
        float r = stick != null ? rad(stick) : 75f * dp * cfg.scale;
        return r * 0.80f;
    }

    /**
     * Maps finger offset to right-stick axes with the same dead zone and anti-dead-zone as the
     * left stick. Example stickDead 0.1, stickAntiDead 0.2, m = 0.55: m2 = 0.5, out = 0.2 + 0.8 ×
     * 0.5 = 0.6.
     */
    private void updateMenuStick() {
        if (rPtr == null) return;
        float r = menuStickRadius();
        // past the radius the base trails the finger
        float dx = rKnobX - rBaseX, dy = rKnobY - rBaseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d > r) {
            // The base is moved along the finger's direction to exactly r behind it. Example r =
            // 100, base (0,0), knob (150,0): base becomes (50,0).
            rBaseX = rKnobX - dx / d * r; rBaseY = rKnobY - dy / d * r;
            dx = rKnobX - rBaseX; dy = rKnobY - rBaseY; d = r;
        }
        float m = Math.min(d / Math.max(r, 1), 1f);
        float out;
        // m never goes above 1, so with stickDead at 1 this branch always wins and the division
        // below is never reached.
        if (m <= cfg.stickDead) out = 0;
        else {
            float m2 = (m - cfg.stickDead) / (1f - cfg.stickDead);
            out = Math.min(1f, cfg.stickAntiDead + (1f - cfg.stickAntiDead) * m2);
        }
        int rx = 0, ry = 0;
        // The guard skips dividing by a near-zero distance; a full push straight right gives rx =
        // 32767, ry = 0.
        if (d > 0.001f && out > 0) {
            // +y down on screen; pad axes are +y up.
            rx = Math.round(dx / d * out * 32767);
            ry = Math.round(-dy / d * out * 32767);
        }
        Pad.setRight(rx, ry);
    }

    /**
     * Does nothing without an active menu stick, so releaseAll and move can call it freely; it
     * zeroes the right stick and ends the override.
     */
    private void endMenuStick() {
        if (rPtr == null) return;
        rPtr = null; Pad.setRight(0, 0); look.setStickOverride(false); invalidate();
    }

    /**
     * Unlatches every control and pushes at once so the pad drops those bits.
     */
    void clearLatches() {
        for (Ctl t : cfg.ctls) t.latched = false;
        pushPad();
        invalidate();
    }

    /**
     * A holder count lets two fingers share a key, which releases only when both lift. Only the
     * first holder sets a deadline, and Math.max keeps a later one already set. Example: holdMs 85
     * at 1000 gives minUntil 1085.
     */
    private void press(Ctl c) {
        long now = SystemClock.uptimeMillis();
        switch (c.type) {
            case 0:   // pad button
                if (c.toggle) { c.latched = !c.latched; c.pressed = true; }
                else {
                    c.holders++;
                    if (c.holders == 1) c.minUntil = Math.max(c.minUntil, holdMs() + now);
                    sync(c, now);
                    // A jump press while sprinting with the stick turns into a sprint-jump.
                    if (cfg.sprintJump && (c.mask & 0x8000) != 0 && sprinting())
                        startSprintJump(now);
                }
                break;
            case 2:   // keyboard key
                c.holders++;
                if (c.holders == 1) c.minUntil = Math.max(c.minUntil, holdMs() + now);
                sync(c, now);
                break;
            case 3:   // overlay action, fires on release
                c.pressed = true; break;
        }
        // Counts every press, whatever the type.
        stPress++;
        buzz(); invalidate();
    }

    /** A sprint control is held (pressed or latched) OR the stick holds
     *  sprint, and the stick is pushed past half deflection. */
    private boolean sprinting() {
        // Sprint counts when a control with bit 0x100 is pressed, or latched for a toggle, or when
        // the stick itself holds sprint; deflection must be above 0.5. Example stickNX = stickNY =
        // 0.4: 0.32 > 0.25, so it counts.
        boolean on = sprintByStick;
        for (int i = 0; !on && i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type == 0 && (c.mask & 0x100) != 0
                    && (c.toggle ? c.latched : c.pressed)) on = true;
        }
        return on && stickPtr != null && (stickNX * stickNX + stickNY * stickNY) > 0.50f * 0.50f;
    }

    private void startSprintJump(long now) {
        // Removing before posting restarts the sequence on a repeated jump instead of running two
        // ticks at once.
        sjStart = now; sjPulse = false; stSprintJump++;
        ui.removeCallbacks(sjTick);
        ui.post(sjTick);
    }

    private void release(Ctl c) {
        switch (c.type) {
            case 0:
                if (c.toggle) c.pressed = false;
                else { c.holders = Math.max(0, c.holders - 1); syncAll(); }
                break;
            case 2:
                c.holders = Math.max(0, c.holders - 1); syncAll();
                break;
            case 3:
                // Fires only if still pressed; a cancel or releaseAll has already cleared it, so
                // nothing runs then.
                if (c.pressed) { c.pressed = false; doAction(c); }
                break;
        }
        invalidate();
    }

    private void doAction(Ctl c) {
        switch (c.action) {
            case 1: host.openSettings(); break;
            case 2: host.toggleKeyboard(); break;
            case 3:   // hide / show the overlay
                // While auto-hidden, the first tap reshows by suppressing auto-hide, and later
                // taps toggle the manual hide. Example with a pad connected: hidden, tap shows,
                // tap hides, tap shows again.
                if (padConnected && cfg.hideWithPad && !autoHideSuppressed && !hiddenManual)
                    autoHideSuppressed = true;
                else hiddenManual = !hiddenManual;
                if (hidden()) clearLatches();  // anything already latched must come off too
                break;
        }
        invalidate();
    }

    private void buzz() {
        // No vibration when haptics are off or no Vibrator was found.
        if (!cfg.haptics || vib == null) return;
        try {
            // API 29+ uses the predefined tick; older ones use a 12 ms one-shot at amplitude 90 of
            // 255. Any error is swallowed.
            if (Build.VERSION.SDK_INT >= 29) vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
            else vib.vibrate(VibrationEffect.createOneShot(12, 90));
        } catch (Throwable e) {}
    }

    // ---------------------------------------------------------------- stick
    private void updateStick() {
        // Turns finger offset into the normalized stick. Example r = 100, auto-sprint on, finger
        // 130 px from base: more than 120, so sprintByStick is set and m is capped at 1 for full
        // output.
        if (stick == null) return;
        float r = rad(stick);
        float dx = kx - bx, dy = ky - by;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Floating stick: past the radius the base trails the finger. Auto-sprint
        // keeps the base fixed so pushing past 1.2 r can be detected.
        if (cfg.floatingStick && !cfg.autoSprint && d > r) {
            bx = kx - dx / d * r; by = ky - dy / d * r;
            dx = kx - bx; dy = ky - by; d = r;
        }
        // auto-sprint: pushing past 1.2 r holds sprint
        sprintByStick = cfg.autoSprint && d > r * 1.2f;
        float m = Math.min(d / Math.max(r, 1), 1f);
        float out;
        if (m <= cfg.stickDead) out = 0;
        else {
            float m2 = (m - cfg.stickDead) / (1f - cfg.stickDead);
            out = cfg.stickAntiDead + (1f - cfg.stickAntiDead) * m2;
            if (out > 1f) out = 1f;
        }
        // The direction is scaled by out, so deflection stays between 0 and 1 in length.
        if (d < 0.001f || out == 0) { stickNX = stickNY = 0; }
        else { stickNX = dx / d * out; stickNY = dy / d * out; }
    }

    // ---------------------------------------------------------------- gamepad
    /** Pushes buttons, left stick and triggers to Pad; everything is zero while
     *  suspended or adjusting. */
    void pushPad() {
        // Every active pad button ORs in its mask. While hidden no pad button counts, latched or
        // not. A trigger control sends its trigger fully at 255.
        if (suspended || editMode) {
            Pad.setMain(0, 0, 0, 0, 0);
            return;
        }
        int buttons = 0, lt = 0, rt = 0;
        boolean hid = hidden();
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type != 0) continue;
            boolean on = c.toggle ? c.latched : c.pressed;
            if (!on || hid) continue;
            buttons |= c.mask;
            if (c.trigger == 1) lt = 255;
            if (c.trigger == 2) rt = 255;
        }
        // stick-held sprint uses the same sprint bit
        if (sprintByStick) buttons |= 0x100;

        // Until 950 ms sprint is forced off, and until 700 ms the jump bit follows only the pulse
        // phase. Example: t = 400 with sjPulse false clears jump even while the button is held.
        if (sjStart != 0) {
            long t = SystemClock.uptimeMillis() - sjStart;
            if (t < SJ_END_MS) {
                buttons &= ~0x100;
                if (t < SJ_PULSE_MS) {
                    buttons &= ~0x8000;   // the jump bit follows the pulse only
                    if (sjPulse) buttons |= 0x8000;
                }
            } else sjStart = 0;
        }

        // normalized stick ±1 → ±32767, +y up
        int lx = Math.round(stickNX * 32767f);
        int ly = Math.round(-stickNY * 32767f);
        Pad.setMain(buttons, lx, ly, lt, rt);
    }

    // ---------------------------------------------------------------- adjust
    private void editDown(MotionEvent e, int i) {
        // A finger that lands while one control is grabbed turns both fingers into a pinch. The
        // start distance is at least 1 so editMove never divides by zero.
        Ptr p = new Ptr(); p.id = e.getPointerId(i);
        p.downX = p.lastX = e.getX(i); p.downY = p.lastY = e.getY(i);
        ptrs.put(p.id, p);
        if (pinchA != null && selected != null) {
            p.role = R_PINCH; pinchStartDist = Math.max(dist(pinchA.lastX,pinchA.lastY,p.lastX,p.lastY), 1);
            pinchStartSize = selected.size; pinchA.role = R_PINCH;
            return;
        } else {
            // includeHidden lets ADJUST grab disabled controls, sticks and the FPS label; a touch
            // on empty space with no other finger down clears the selection.
            Ctl c = hit(p.downX, p.downY, true);
            // The offset keeps the grab point under the finger during the drag, and pinchA makes
            // this pointer the partner for a later pinch.
            if (c != null) { selected = c; p.role = R_EDIT; p.ctl = c; editOffX = p.downX - cx(c); editOffY = p.downY - cy(c); pinchA = p; }
            else { p.role = R_IGNORE; if (ptrs.size() == 1) selected = null; }
        }
        invalidate();
    }

    /**
     * All last positions are updated first; an active pinch then takes over from dragging. Size is
     * the start size times the distance ratio, kept in 24..260. Example: 80 at 200 px apart, now
     * 300 px, gives 120.
     */
    private void editMove(MotionEvent e) {
        int n = e.getPointerCount();
        for (int i = 0; i < n; i++) {
            Ptr p = ptrs.get(e.getPointerId(i)); if (p == null) continue;
            p.lastX = e.getX(i); p.lastY = e.getY(i);
        }
        Ptr a = null, b = null;
        for (int i = 0; i < ptrs.size(); i++) { Ptr p = ptrs.valueAt(i); if (p.role == R_PINCH) { if (a==null) a=p; else if (b==null) b=p; } }
        if (a != null && b != null && selected != null) {
            float d = dist(a.lastX,a.lastY,b.lastX,b.lastY);
            selected.size = Ctl.clamp(pinchStartSize * d / pinchStartDist, 24f, 260f);
            invalidate(); return;
        }
        for (int i = 0; i < ptrs.size(); i++) {
            Ptr p = ptrs.valueAt(i);
            if (p.role == R_EDIT && p.ctl != null) {
                float w = Math.max(getWidth(),1), h = Math.max(getHeight(),1);
                // Stored as fractions of the view, kept in [0, 1]; w and h are at least 1 to avoid
                // dividing by zero before layout.
                p.ctl.x = Ctl.clamp((p.lastX - editOffX)/w, 0f, 1f);
                p.ctl.y = Ctl.clamp((p.lastY - editOffY)/h, 0f, 1f);
                invalidate();
            }
        }
    }

    private static float dist(float ax, float ay, float bx, float by) {
        float dx = ax-bx, dy = ay-by; return (float) Math.sqrt(dx*dx+dy*dy);
    }

    // ---------------------------------------------------------------- pads
    private void checkPads() {
        // A non-virtual device with a gamepad or joystick source counts as a pad; the scan stops
        // at the first one.
        boolean found = false;
        try {
            int[] ids = InputDevice.getDeviceIds();
            for (int id : ids) {
                InputDevice d = InputDevice.getDevice(id); if (d == null || d.isVirtual()) continue;
                int s = d.getSources();
                if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) { found = true; break; }
            }
        } catch (Throwable e) { /* keep false — an enumeration hiccup shouldn't hide the touch UI */ }
        // Acts only on change. A newly connected pad clears autoHideSuppressed so auto-hide
        // applies again, and if the overlay is now hidden, held and latched inputs are dropped so
        // nothing stays on unseen.
        if (found != padConnected) {
            if (found) autoHideSuppressed = false;
            padConnected = found;
            if (hidden()) { releaseAll(); clearLatches(); }
            invalidate();
        }
    }
    /**
     * Each device callback rescans every device instead of tracking ids.
     */
    @Override public void onInputDeviceAdded(int id) { checkPads(); }
    @Override public void onInputDeviceRemoved(int id) { checkPads(); }
    @Override public void onInputDeviceChanged(int id) { checkPads(); }

    // ---------------------------------------------------------------- insets
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The safe area is read again on each layout. On API 29+ the edge guard keeps system back
        // gestures out of two bottom bands, each 40 dp wide and up to 200 dp tall (120 by 600 px
        // at dp = 3); an empty list clears them.
        super.onLayout(changed, l, t, r, b);
        readSafeArea();
        if (Build.VERSION.SDK_INT >= 29) {
            int w = r - l, h = b - t;
            ArrayList<Rect> ex = new ArrayList<>();
            if (cfg.edgeGuard) {
                int band = (int)(40 * dp), tall = (int) Math.min(h, 200 * dp);
                ex.add(new Rect(0, h - tall, band, h));      // bottom-left band
                ex.add(new Rect(w - band, h - tall, w, h));  // bottom-right band
            }
            try { setSystemGestureExclusionRects(ex); } catch (Throwable e) {}
        }
    }

    private void readSafeArea() {
        // A 6 dp base margin, plus cutout insets, plus 30% of the largest rounded-corner radius on
        // the sides and half that on top and bottom. Example: radius 100 adds 30 left and right,
        // 15 top and bottom.
        safeL = safeT = safeR = safeB = (int)(6 * dp);
        try {
            WindowInsets in = getRootWindowInsets();
            if (in != null && in.getDisplayCutout() != null) {
                DisplayCutout dc = in.getDisplayCutout();
                safeL += dc.getSafeInsetLeft(); safeT += dc.getSafeInsetTop();
                safeR += dc.getSafeInsetRight(); safeB += dc.getSafeInsetBottom();
            }
            if (in != null && Build.VERSION.SDK_INT >= 31) {
                int rc = 0;
                for (int pos : new int[]{ RoundedCorner.POSITION_TOP_LEFT, RoundedCorner.POSITION_TOP_RIGHT,
                        RoundedCorner.POSITION_BOTTOM_LEFT, RoundedCorner.POSITION_BOTTOM_RIGHT }) {
                    RoundedCorner c = in.getRoundedCorner(pos);
                    if (c != null) rc = Math.max(rc, c.getRadius());
                }
                int extra = (int)(rc * 0.30f);   // stay clear of the curve without hiding controls
                safeL += extra; safeR += extra; safeT += extra / 2; safeB += extra / 2;
            }
        } catch (Throwable e) {}
    }

    // ---------------------------------------------------------------- DRAW
    @Override protected void onDraw(Canvas cv) {
        // Keyboard-only shows just the "kbd" button. The FPS label is drawn when on or in ADJUST,
        // even while hidden. Otherwise hidden shows only "hide", disabled controls show only in
        // ADJUST, and the menu stick is drawn last, on top.
        if (keyboardOnly) {
            Ctl k = cfg.find("kbd");
            if (k != null) drawButton(cv, k, false);
            return;
        }
        boolean hid = hidden() && !editMode;
        for (int i = 0; i < cfg.ctls.size(); i++) {
            Ctl c = cfg.ctls.get(i);
            if (c.type == 4) { if (showFps || editMode) drawFps(cv, c); continue; }
            if (hid && !"hide".equals(c.id)) continue;
            if (!c.visible && !editMode) continue;
            if (c.type == 1) drawStick(cv, c); else drawButton(cv, c, hid);
        }
        if (rPtr != null && !editMode) drawMenuStick(cv);
    }

    /**
     * Clamps to 0..1 and scales to 0..255; 0.5 gives Math.round(127.5) = 128.
     */
    private int alpha(float a) { return Math.round(Math.max(0, Math.min(1, a)) * 255); }
    /**
     * Swaps the alpha byte, keeping RGB; 0xFF0B0B0D with 128 gives 0x800B0B0D.
     */
    private static int withAlpha(int argb, int a) { return (argb & 0x00FFFFFF) | (a << 24); }

    /** The FPS label toggles the counter; every other control toggles its own
     *  visibility. The layout is saved either way. */
    private void toggleEnabled(Ctl c) {
        // The change is saved at once, so a tap in ADJUST persists without a separate save.
        if (c.type == 4) {
            setShowFps(!showFps);
            try { host.onFpsToggled(showFps); } catch (Throwable t) {}
        } else c.visible = !c.visible;
        cfg.save(); invalidate();
    }

    /** A checkbox: filled+ticked = enabled, dim = disabled. Drawn over a
     *  control's face while ADJUST is open. */
    private void drawEditCheck(Canvas cv, float x, float y, float r, boolean on) {
        // The box half-size is 70% of the radius, at most 18 dp.
        float s = Math.min(r * 0.70f, 18f * dp);
        rf.set(x - s, y - s, x + s, y + s);
        fill.setColor(on ? 0xE63DC46A : 0x66000000);   // green / translucent black
        cv.drawRoundRect(rf, s * 0.3f, s * 0.3f, fill);
        ring.setStrokeWidth(2 * dp); ring.setColor(0xFFEDE6D6);
        cv.drawRoundRect(rf, s * 0.3f, s * 0.3f, ring);
        if (on) {
            icon.setColor(0xFFFFFFFF); icon.setStrokeWidth(2.6f * dp); icon.setStyle(Paint.Style.STROKE);
            path.reset();
            path.moveTo(x - s * 0.45f, y); path.lineTo(x - s * 0.10f, y + s * 0.4f); path.lineTo(x + s * 0.5f, y - s * 0.4f);
            cv.drawPath(path, icon);
            // Leaves icon in its STROKE style on exit, as the icon buttons draw with it.
            icon.setStyle(Paint.Style.STROKE);
        }
    }

    private void drawButton(Canvas cv, Ctl c, boolean hiddenMode) {
        // Opacity is global × per-control; hidden controls are capped at 0.35 and ADJUST raises it
        // to at least 0.45.
        float op = cfg.opacity * c.alpha;
        if (hiddenMode) op = Math.min(op, 0.35f);   // hidden controls stay dim
        if (editMode) op = Math.max(op, 0.45f);
        boolean on = c.pressed || (c.toggle && c.latched);
        float x = cx(c), y = cy(c), r = rad(c);

        if (editMode) {
            // ADJUST: outline in the control's color, brighter when enabled, plus checkbox.
            float a = c.visible ? 0.60f : 0.25f;
            // In ADJUST every control gets the same outline-and-checkbox face, whatever it is
            // doing.
            fill.setColor(withAlpha(c.color, alpha(a * 0.5f)));
            cv.drawCircle(x, y, r, fill);
            ring.setStrokeWidth(1.8f * dp); ring.setColor(withAlpha(c.color, alpha(a)));
            cv.drawCircle(x, y, r - ring.getStrokeWidth() * 0.5f, ring);
            drawEditCheck(cv, x, y, r, c.visible);
            return;
        }

        // fill
        fill.setColor(on
                ? withAlpha(c.color, alpha(Math.min(1f, 0.85f * op + 0.20f)))
                : withAlpha(0xFF0B0B0D, alpha(0.55f * op)));
        cv.drawCircle(x, y, r, fill);
        // ring
        ring.setStrokeWidth((c.toggle && c.latched ? 3.2f : 1.8f) * dp);
        ring.setColor(withAlpha(c.color, alpha(Math.min(1f, 1.25f * op))));
        cv.drawCircle(x, y, r - ring.getStrokeWidth()*0.5f, ring);

        // Font is 62% of the radius, kept in 11..22 dp.
        float fsz = Math.max(11*dp, Math.min(22*dp, r * 0.62f));
        boolean hasSub = false;
        main.setTextSize(fsz);
        // Text alpha is op × 1.5 + 0.1, capped at 1, so labels stay readable on faint buttons.
        int a255 = alpha(Math.min(1f, op * 1.5f + 0.10f));
        main.setColor(withAlpha(on ? 0xFFFFFFFF : 0xFFF2EEE4, a255));
        String lab = c.label == null ? "" : c.label;
        // Labels starting with "@" name an icon for drawIcon; a code it doesn't list draws no
        // icon.
        if (lab.startsWith("@")) {
            drawIcon(cv, lab, x, y, r, withAlpha(on ? 0xFFFFFFFF : 0xFFF2EEE4, a255));
            if (c.toggle && c.latched) {
                fill.setColor(withAlpha(0xFFFFFFFF, a255));
                cv.drawCircle(x, y - r * 0.72f, 2.6f * dp, fill);
            }
            return;
        }
        // shrink to fit
        float tw = main.measureText(lab);
        float maxW = r * 1.5f;
        // Text wider than 1.5 r is scaled down; a 200 px label with maxW 150 draws at 0.75 of its
        // size.
        if (tw > maxW) main.setTextSize(fsz * maxW / tw);
        // An empty label measures "A" so ty is still valid, but no text is drawn.
        main.getTextBounds(lab.length() == 0 ? "A" : lab, 0, Math.max(1,lab.length()), tb);
        float ty;
        if (hasSub) ty = y - r*0.16f + tb.height()*0.5f;
        else ty = y + tb.height()*0.5f;
        if (lab.length() > 0) cv.drawText(lab, x, ty, main);
        if (hasSub) {
            subP.setTextSize(Math.max(8*dp, Math.min(11.5f*dp, r*0.30f)));
            float sw = subP.measureText(c.sub);
            if (sw > r*1.7f) subP.setTextSize(subP.getTextSize()*r*1.7f/sw);
            subP.setColor(withAlpha(0xFFE9E2D0, alpha(Math.min(1f, op*1.3f))));
            cv.drawText(c.sub, x, ty + subP.getTextSize()*1.15f, subP);
        }
        // A small dot above centre marks a latched toggle.
        if (c.toggle && c.latched) {
            fill.setColor(withAlpha(0xFFFFFFFF, a255));
            cv.drawCircle(x, y - r*0.72f, 2.6f*dp, fill);
        }
    }

    /**
     * Icon scale is 42% of the radius, with stroke width at least 1.6 dp. Arrows are filled
     * triangles pointing their way; the gear, keyboard outline and eye use the stroke paint.
     */
    private void drawIcon(Canvas cv, String code, float x, float y, float r, int color) {
        float s = r * 0.42f;
        fill.setColor(color); icon.setColor(color); icon.setStrokeWidth(Math.max(1.6f*dp, r*0.08f));
        if (code.equals("@up") || code.equals("@down") || code.equals("@left") || code.equals("@right")) {
            path.reset();
            if (code.equals("@up")) { path.moveTo(x, y-s); path.lineTo(x+s, y+s*0.6f); path.lineTo(x-s, y+s*0.6f); }
            else if (code.equals("@down")) { path.moveTo(x, y+s); path.lineTo(x+s, y-s*0.6f); path.lineTo(x-s, y-s*0.6f); }
            else if (code.equals("@left")) { path.moveTo(x-s, y); path.lineTo(x+s*0.6f, y-s); path.lineTo(x+s*0.6f, y+s); }
            else { path.moveTo(x+s, y); path.lineTo(x-s*0.6f, y-s); path.lineTo(x-s*0.6f, y+s); }
            path.close();
            cv.drawPath(path, fill);
        } else if (code.equals("@gear")) {
            // 8-spoke gear
            int n = 8; float ro = s * 1.05f, ri = s * 0.62f;
            for (int i = 0; i < n; i++) {
                double ang = i * 2*Math.PI / n;
                float cos = (float)Math.cos(ang), sin = (float)Math.sin(ang);
                cv.drawLine(x + ri*cos, y + ri*sin, x + (ro+s*0.22f)*cos, y + (ro+s*0.22f)*sin, icon);
            }
            cv.drawCircle(x, y, ri + icon.getStrokeWidth()*0.5f, icon);
            cv.drawCircle(x, y, s*0.22f, fill);
        } else if (code.equals("@kbd")) {
            // keyboard: a stroked rounded rect holding two key rows + spacebar
            rf.set(x - s*1.2f, y - s*0.75f, x + s*1.2f, y + s*0.75f);
            cv.drawRoundRect(rf, s*0.20f, s*0.20f, icon);
            float k = s * 0.32f;
            for (int row = 0; row < 2; row++) for (int col = 0; col < 4; col++)
                cv.drawRect(x - s*0.78f + col*s*0.52f - k*0.35f, y - s*0.35f + row*s*0.42f - k*0.30f,
                        x - s*0.78f + col*s*0.52f + k*0.35f, y - s*0.35f + row*s*0.42f + k*0.30f, fill);
            cv.drawRect(x - s*0.55f, y + s*0.42f, x + s*0.55f, y + s*0.55f, fill);  // spacebar
        } else if (code.equals("@eye")) {
            rf.set(x - s*1.15f, y - s*0.7f, x + s*1.15f, y + s*0.7f);
            path.reset();
            path.moveTo(x - s*1.15f, y);
            path.quadTo(x, y - s*1.3f, x + s*1.15f, y);
            path.quadTo(x, y + s*1.3f, x - s*1.15f, y);
            path.close();
            cv.drawPath(path, icon);
            cv.drawCircle(x, y, s*0.38f, fill);
            // The eye is struck through while the overlay is hidden.
            if (hidden()) cv.drawLine(x - s, y + s*0.8f, x + s, y - s*0.8f, icon);
        }
    }

    /**
     * While in use, the base is drawn at the live base with the knob held to the radius; when idle
     * it sits at the control position with the knob centred, dimmed to 0.6 (floating) or 0.85
     * (fixed).
     */
    private void drawStick(Canvas cv, Ctl c) {
        float op = cfg.opacity * c.alpha;
        if (editMode) op = Math.max(op, 0.45f);
        float r = rad(c);
        boolean active = (stickPtr != null) && !editMode;
        float bx2 = active ? bx : cx(c), by2 = active ? by : cy(c);
        float dkx = active ? kx : bx2, dky = active ? ky : by2;
        if (active) {
            float dx = kx - bx2, dy = ky - by2, d = (float) Math.sqrt(dx*dx+dy*dy);
            if (d > r) { dkx = bx2 + dx/d*r; dky = by2 + dy/d*r; }
        }
        float idle = 1f;
        if (!active && cfg.floatingStick) idle = 0.60f;
        if (!active && !cfg.floatingStick) idle = 0.85f;

        if (editMode) {
            float a = c.visible ? 0.60f : 0.25f;   // drawn even when disabled
            fill.setColor(withAlpha(0xFF0B0B0D, alpha(a * 0.5f)));
            cv.drawCircle(bx2, by2, r, fill);
            ring.setStrokeWidth(2 * dp); ring.setColor(withAlpha(c.color, alpha(a)));
            cv.drawCircle(bx2, by2, r - dp, ring);
            drawEditCheck(cv, bx2, by2, r, c.visible);
            return;
        }
        // base
        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * op * idle)));
        cv.drawCircle(bx2, by2, r, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(withAlpha(c.color, alpha(op * 1.1f * idle)));
        cv.drawCircle(bx2, by2, r - dp, ring);
        // knob — a different color while the stick holds sprint
        float kr = r * 0.42f;
        fill.setColor(withAlpha(sprintByStick ? 0xFFE6C440 : c.color, alpha(Math.min(1f, (active?1.1f:0.8f) * op * idle))));
        cv.drawCircle(dkx, dky, kr, fill);
        // Records the drawn knob, clamped to the radius, for move's redraw check.
        lastDrawnKnobX = dkx; lastDrawnKnobY = dky;
    }

    // Floating menu stick, shown while its finger is down.
    private void drawMenuStick(Canvas cv) {
        float r = menuStickRadius();
        // Opacity is at least 0.35 so the menu stick stays visible at low settings.
        float op = Math.max(0.35f, cfg.opacity);
        float dx = rKnobX - rBaseX, dy = rKnobY - rBaseY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float kx2 = rKnobX, ky2 = rKnobY;
        if (d > r) { kx2 = rBaseX + dx / d * r; ky2 = rBaseY + dy / d * r; }
        fill.setColor(withAlpha(0xFF0B0B0D, alpha(0.45f * op)));
        cv.drawCircle(rBaseX, rBaseY, r, fill);
        ring.setStrokeWidth(2 * dp);
        ring.setColor(withAlpha(0xFF5FA8E0, alpha(Math.min(1f, op * 1.1f))));  // light blue
        cv.drawCircle(rBaseX, rBaseY, r - dp, ring);
        fill.setColor(withAlpha(0xFF5FA8E0, alpha(Math.min(1f, 1.1f * op))));
        cv.drawCircle(kx2, ky2, r * 0.42f, fill);
        // Records the raw finger position, which move compares against rKnobX/rKnobY.
        rDrawnX = rKnobX; rDrawnY = rKnobY;
    }

    /**
     * Draws a pill sized to the text, w = text + 0.9 × font and h = 1.45 × font, kept inside the
     * safe area. Example: font 30, text 90 px gives 117 by 43.5.
     */
    private void drawFps(Canvas cv, Ctl c) {
        String s = (fpsShown >= 0 ? Integer.toString(fpsShown) : "--") + " FPS";
        float r = rad(c);
        // text size follows the control size, at least 9 dp
        main.setTextSize(Math.max(9 * dp, r * 0.62f));
        float fsz = main.getTextSize(), tw = main.measureText(s);
        float w = tw + 0.9f * fsz, h = fsz * 1.45f;
        float x = Math.max(safeL + w / 2, Math.min(getWidth() - safeR - w / 2, cx(c)));
        float y = Math.max(safeT + h / 2, Math.min(getHeight() - safeB - h / 2, cy(c)));
        // ADJUST raises the label's opacity to at least 0.6 so a faint label can still be found.
        float op = editMode ? Math.max(c.alpha, 0.60f) : c.alpha;
        rf.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
        fill.setColor(withAlpha(0xFF0B0B0D, alpha((editMode ? 0.5f : op) * 0.55f)));
        cv.drawRoundRect(rf, h / 2, h / 2, fill);
        if (editMode) {
            // In ADJUST the checkbox shows whether the counter is on, in place of the number.
            drawEditCheck(cv, x, y, h * 0.5f, showFps);
            return;
        }
        main.setColor(withAlpha(0xFFF2EEE4, alpha(op)));
        // Centring on the height of "0" keeps the baseline steady as the digits change.
        main.getTextBounds("0", 0, 1, tb);
        cv.drawText(s, x, tb.height()*0.5f + y, main);
    }
}
