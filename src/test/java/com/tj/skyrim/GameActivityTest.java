/*
 * Robolectric tests of SkyrimActivity on an 800×400 landscape mdpi screen, so a dp is one pixel.
 * setUp builds a phone and a game folder through Device. Each test starts the activity from the
 * intent the launcher's Play produces and touches the TouchOverlay at control centres computed
 * from the layout fractions. It then checks the static Pad fields, SDL log lines, written files
 * and the "touch" preferences.
 */
package com.tj.skyrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Presentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The game activity as the launcher's Play starts it (jobs G1–G3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class GameActivityTest {
    /**
     * A new folder for each test, so storage and game files never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File game;

    /**
     * Device.phone must come first: it resets process state and points external storage at the
     * folder that Device.game then fills and records in preferences.
     */
    @Before
    public void setUp() throws Exception {
        File storage = new File(tmp.getRoot(), "sdcard");
        Device.phone(storage);
        game = Device.game(storage);
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so a
     * test can pause it later.
     */
    private ActivityController<SkyrimActivity> start(Intent intent) {
        return Robolectric.buildActivity(SkyrimActivity.class, intent).setup();
    }

    /**
     * The first TouchOverlay found depth-first, or null when the activity made none.
     */
    private static TouchOverlay overlay(SkyrimActivity a) {
        return find(a.getWindow().getDecorView(), TouchOverlay.class);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Turns a control's fractional centre into overlay pixels. The "a" control at x 0.86 on an 800
     * px overlay lands at 688.
     */
    private static float[] at(TouchOverlay o, String id) {
        Ctl c = o.cfg.find(id);
        return new float[] {c.x * o.getWidth(), c.y * o.getHeight()};
    }

    private static void tap(TouchOverlay o, String id) {
        float[] p = at(o, id);
        Device.tap(o, p[0], p[1]);
    }

    @Test
    public void gameStartWritesLastExitAndShowsHudOnSecondScreen() throws Exception {
        // A low-memory exit with status 9 is registered before Play, so the activity finds it when
        // it starts and writes it to last_exit.txt.
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo("com.tj.skyrim", 4242, ApplicationExitInfo.REASON_LOW_MEMORY, 9);
        Intent intent = Device.play();
        assertEquals("com.tj.skyrim.SkyrimActivity", intent.getComponent().getClassName());
        assertEquals(game.getPath(), intent.getStringExtra("game"));
        SkyrimActivity a = start(intent).get();

        String exits = Files.readString(new File(game, "port/last_exit.txt").toPath());
        assertTrue(exits, exits.contains("reason LOW_MEMORY status 9"));
        assertTrue(exits, exits.contains("device RAM"));
        assertTrue(new File(a.getCacheDir(), "driver_tmp").isDirectory());
        assertTrue(new File(a.getFilesDir(), "shadercache").isDirectory());
        assertTrue(new File(intent.getStringExtra("driver_dir"), "vulkan.turnip.so").isFile());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Adding a second display should show a Presentation on it. Removing that display should
        // dismiss it, and idling the looper delivers each change.
        int display = ShadowDisplayManager.addDisplay("w400dp-h300dp");
        ShadowLooper.idleMainLooper();
        Presentation hud = (Presentation) ShadowDialog.getLatestDialog();
        assertNotNull(hud);
        assertTrue(hud.isShowing());
        assertEquals(display, hud.getDisplay().getDisplayId());
        ShadowDisplayManager.removeDisplay(display);
        ShadowLooper.idleMainLooper();
        assertFalse(hud.isShowing());
    }

    @Test
    public void touchControlsReachThePadAndSdl() throws Exception {
        ActivityController<SkyrimActivity> c = start(Device.play());
        SkyrimActivity a = c.get();
        TouchOverlay o = overlay(a);

        // a tap on Jump holds Y for the minimum hold, then lets go
        tap(o, "y");
        assertEquals(0x8000, Pad.buttons & 0x8000);
        // Right after the tap Y is still held. Idling 200 ms of looper time lets the minimum hold
        // run out and release it.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, Pad.buttons & 0x8000);

        // the stick: a small push stays in the dead zone, a half push is lifted by the anti-dead zone
        float[] s = at(o, "stick");
        // With the 150 dp stick at mdpi the radius is 75 px. A 3 px push is 0.04 of it, inside the
        // 0.06 dead zone, so lx stays 0.
        Device.touch(o, MotionEvent.ACTION_DOWN, s[0], s[1]);
        Device.touch(o, MotionEvent.ACTION_MOVE, s[0] + 3, s[1]);
        assertEquals(0, Pad.lx);
        // 37.5 px is a half push. It maps to 0.2 + 0.8·(0.5−0.06)/0.94 ≈ 0.5745, or about 18824
        // after scaling by 32767.
        Device.touch(o, MotionEvent.ACTION_MOVE, s[0] + 37.5f, s[1]);
        assertEquals(Math.round((0.2f + 0.8f * (0.5f - 0.06f) / 0.94f) * 32767f), Pad.lx);
        // A full 75 px push upward gives +32767: screen y grows downward, while Pad's y is up.
        Device.touch(o, MotionEvent.ACTION_MOVE, s[0], s[1] - 75);
        assertEquals(0, Pad.lx);
        assertEquals(32767, Pad.ly);
        Device.touch(o, MotionEvent.ACTION_UP, s[0], s[1] - 75);
        assertEquals(0, Pad.ly);

        // a keyboard control reaches SDL
        ShadowLog.clear();
        // The log is cleared first, so the escape key's down and up must be the only SDL lines.
        // The 200 ms idle lets the release run.
        tap(o, "esc");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        List<String> sdl = ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).toList();
        assertEquals(List.of("onNativeKeyDown " + KeyEvent.KEYCODE_ESCAPE,
                "onNativeKeyUp " + KeyEvent.KEYCODE_ESCAPE), sdl);

        // a swipe in free space moves the right stick, which then settles back
        float x = o.getWidth() * 0.5f, y = o.getHeight() * 0.45f;
        // Pad says the right stick is set from another thread, so the swipe steps 4 px at a time
        // with real sleeps and polls Pad.rx rather than idling the looper.
        Device.touch(o, MotionEvent.ACTION_DOWN, x, y);
        boolean moved = false;
        for (int i = 1; i <= 40 && !moved; i++) {
            Device.touch(o, MotionEvent.ACTION_MOVE, x + 4 * i, y);
            Thread.sleep(10);
            moved = Pad.rx > 0;
        }
        for (long end = System.currentTimeMillis() + 1000; !moved && System.currentTimeMillis() < end; Thread.sleep(1)) {
            moved = Pad.rx > 0;
        }
        Device.touch(o, MotionEvent.ACTION_UP, x + 160, y);
        assertTrue(moved);
        // After the finger lifts, rx must ease back to exactly 0 within 3 s.
        long deadline = System.currentTimeMillis() + 3000;
        while (Pad.rx != 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertEquals(0, Pad.rx);

        // a look still easing out when the game pauses lets the stick go
        Device.touch(o, MotionEvent.ACTION_DOWN, x, y);
        // A 300 px swipe starts a look that is still easing out when the activity pauses. 300 ms
        // after the pause, rx must already be 0.
        Device.touch(o, MotionEvent.ACTION_MOVE, x + 300, y);
        for (long end = System.currentTimeMillis() + 1000; Pad.rx == 0 && System.currentTimeMillis() < end; Thread.sleep(1)) {}
        assertTrue(Pad.rx > 0);
        c.pause();
        Thread.sleep(300);
        assertEquals(0, Pad.rx);
    }

    @Test
    public void hideControlDropsHeldButtons() throws Exception {
        SkyrimActivity a = start(Device.play()).get();
        TouchOverlay o = overlay(a);
        float[] btn = at(o, "a"), hide = at(o, "hide");
        long t = android.os.SystemClock.uptimeMillis();
        // A single finger on Use sets exactly its bit, 0x1000.
        Device.touch(o, MotionEvent.ACTION_DOWN, btn[0], btn[1]);
        assertEquals(0x1000, Pad.buttons);
        // Device.touch makes only single-finger events, so this two-pointer event is built by
        // hand. Pointer 1 goes down and up on the hide control while pointer 0 still holds Use.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0; props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = btn[0]; coords[0].y = btn[1]; coords[1].x = hide[0]; coords[1].y = hide[1];
        for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
            o.dispatchTouchEvent(MotionEvent.obtain(t, t, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Hiding the controls also drops the button still held.
        assertEquals(0, Pad.buttons);
        // hidden: a tap on a button no longer presses it
        tap(o, "x");
        assertEquals(0, Pad.buttons);
        // A second tap on hide shows the controls again, so X presses once more. The idle that
        // follows lets its minimum hold expire.
        tap(o, "hide");
        tap(o, "x");
        assertEquals(0x4000, Pad.buttons & 0x4000);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // a controller connecting hides the pad by itself
        android.view.InputDevice pad = org.robolectric.shadows.ShadowInputDevice.makeInputDeviceNamed("pad");
        // A fake input device with id 7 and the gamepad source. onInputDeviceAdded is called
        // directly to announce it, and the overlay then hides itself.
        org.robolectric.util.ReflectionHelpers.setField(pad, "mId", 7);
        org.robolectric.util.ReflectionHelpers.setField(pad, "mSources", android.view.InputDevice.SOURCE_GAMEPAD);
        shadowOf(a.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(pad);
        o.onInputDeviceAdded(7);
        tap(o, "x");
        assertEquals(0, Pad.buttons);
    }

    @Test
    public void withoutTouchControlsNoOverlayIsMade() {
        // An intent extra ui_touch of 0 must mean no overlay at all.
        Intent intent = Device.play().putExtra("ui_touch", 0);
        assertNull(overlay(start(intent).get()));
    }

    @Test
    public void drawerChangesApplyAndPersistAndLayoutEditsStay() {
        SkyrimActivity a = start(Device.play()).get();
        TouchOverlay o = overlay(a);
        SettingsPanel panel = find(a.getWindow().getDecorView(), SettingsPanel.class);
        tap(o, "settings");
        assertTrue(panel.isOpen());

        // The first SeekBar found in the drawer. The test expects it to drive lookSens.
        SeekBar sens = find(panel, SeekBar.class);
        float before = o.cfg.lookSens;
        // A right-arrow key moves the SeekBar as a user change, so it goes past the slider's
        // fromUser check and reaches the sink.
        sens.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(o.cfg.lookSens > before);
        Device.click(panel, "Vibrate on press");
        assertFalse(o.cfg.haptics);
        // Done closes the drawer, and the changed values must now be in the "touch" preferences.
        Device.click(panel, "Done");
        assertFalse(panel.isOpen());
        android.content.SharedPreferences touch = a.getSharedPreferences("touch", 0);
        assertEquals(o.cfg.lookSens, touch.getFloat("lookSens", 0), 0f);
        assertFalse(touch.getBoolean("haptics", true));

        // Edit layout: drag Use to a new place, Back leaves edit mode with it saved
        tap(o, "settings");
        // In edit mode a drag moves the control instead of pressing it.
        Device.click(panel, "Edit layout");
        assertTrue(o.isEditMode());
        float[] p = at(o, "a");
        Device.touch(o, MotionEvent.ACTION_DOWN, p[0], p[1]);
        Device.touch(o, MotionEvent.ACTION_MOVE, p[0] - 100, p[1] - 40);
        Device.touch(o, MotionEvent.ACTION_UP, p[0] - 100, p[1] - 40);
        // Back only leaves edit mode; the activity must not finish.
        a.onBackPressed();
        assertFalse(o.isEditMode());
        assertFalse(a.isFinishing());
        // A new TouchConfig reads back the saved layout: (688−100)/800 = 0.735.
        Ctl moved = new TouchConfig(a).find("a");
        assertEquals((p[0] - 100) / o.getWidth(), moved.x, 0.001f);

        // Reset layout brings the default back
        tap(o, "settings");
        // After Reset layout and Done, the saved x is the 0.86 from Ctl.defaults again.
        Device.click(panel, "Reset layout");
        Device.click(panel, "Done");
        assertEquals(0.86f, new TouchConfig(a).find("a").x, 0.001f);

        // the on-screen keyboard: only the keyboard control stays, and it closes the keyboard
        android.view.inputmethod.InputMethodManager imm = a.getSystemService(android.view.inputmethod.InputMethodManager.class);
        // While the on-screen keyboard is open, a tap on Jump presses nothing. The kbd control
        // still works and closes it.
        tap(o, "settings");
        Device.click(panel, "On-screen keyboard");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        tap(o, "y");
        assertEquals(0, Pad.buttons);
        tap(o, "kbd");
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Reset everything brings back every default
        Device.click(panel, "Reset everything");
        // Reset everything takes effect at once in memory (haptics on, lookSens 1.0). The defaults
        // are saved when Done is pressed.
        assertTrue(o.cfg.haptics);
        assertEquals(1.0f, o.cfg.lookSens, 0f);
        Device.click(panel, "Done");
        assertTrue(a.getSharedPreferences("touch", 0).getBoolean("haptics", false));

        // a saved floating stick is back at the next start: a push anywhere on the left drives it
        a.getSharedPreferences("touch", 0).edit().putBoolean("floatingStick", true).commit();
        // A new activity reads floatingStick at start. A push at 0.3, 0.45, well away from the
        // default stick at 0.15, 0.66, still gives full up travel.
        TouchOverlay again = overlay(start(Device.play()).get());
        float fx = again.getWidth() * 0.3f, fy = again.getHeight() * 0.45f;
        Device.touch(again, MotionEvent.ACTION_DOWN, fx, fy);
        Device.touch(again, MotionEvent.ACTION_MOVE, fx, fy - 75);
        assertEquals(32767, Pad.ly);
    }
}
