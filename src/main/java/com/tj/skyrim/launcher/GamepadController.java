/*
 * Turns gamepad input into focus moves and actions on a host screen. Key events go through
 * handleKey: A becomes a DPAD_CENTER key passed to the host, B calls goBack, L1/R1 and the page
 * keys switch tabs, and direction keys go to the host first and otherwise move focus with
 * focusSearch. Motion events from the hat or left stick are reduced to one held direction with
 * hysteresis. A change of direction sends a synthetic down/up pair through the same handleKey path
 * and schedules repeats on a main-looper Handler. heldKeyCode and the two axis directions are
 * shared by the motion handler and the repeater, and pause() clears them and cancels pending
 * repeats.
 */
package com.tj.skyrim.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public final class GamepadController {

    /**
     * An axis turns a direction on at magnitude 0.6 and turns it off only below 0.35, so a stick
     * resting near the edge doesn't flicker.
     */
    private static final float STICK_ON_THRESHOLD = 0.6f;
    private static final float STICK_OFF_THRESHOLD = 0.35f;
    /**
     * After a new stick direction, the first repeat comes after 400 ms and later repeats come
     * every 120 ms.
     */
    private static final int FIRST_REPEAT_DELAY_MS = 400;
    private static final int REPEAT_INTERVAL_MS = 120;

    /**
     * Callbacks into the screen. When passThrough returns true the screen has consumed the event,
     * and the default handling here is skipped.
     */
    public interface Host {
        boolean passThrough(KeyEvent event);

        View currentFocus();

        void focusDefaultControl();

        boolean previousTab();

        boolean nextTab();

        void goBack();
    }

    private final Host host;
    private final Handler repeatHandler = new Handler(Looper.getMainLooper());

    /**
     * The DPAD key code the stick holds now, or KEYCODE_UNKNOWN (0) when the stick is centred; the
     * repeater does nothing while this is 0.
     */
    private int heldKeyCode;
    /**
     * The last resolved direction of each axis (-1, 0 or 1), kept between events so hysteresis can
     * hold a direction.
     */
    private int horizontalDirection;
    private int verticalDirection;

    /**
     * Re-sends the held direction each interval until the stick is released. If no gamepad or
     * joystick device is connected any more, it clears all stick state instead of repeating.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (heldKeyCode == 0) {
                return;
            }
            if (!isGamepadConnected()) {
                reset();
                return;
            }
            sendSyntheticKey(heldKeyCode);
            repeatHandler.postDelayed(this, REPEAT_INTERVAL_MS);
        }
    };

    public GamepadController(Host host) {
        this.host = host;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return handleKey(event);
    }

    /**
     * Returns true for every gamepad or joystick ACTION_MOVE, even when the direction doesn't
     * change, so those moves are always consumed.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!isGamepadEvent(event) || event.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }

        // The hat axes win, and the left stick is read only for an axis whose hat value is exactly
        // 0.
        float stickX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float stickY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if (stickX == 0.0f) {
            stickX = event.getAxisValue(MotionEvent.AXIS_X);
        }
        if (stickY == 0.0f) {
            stickY = event.getAxisValue(MotionEvent.AXIS_Y);
        }

        horizontalDirection = resolveAxisDirection(horizontalDirection, stickX);
        verticalDirection = resolveAxisDirection(verticalDirection, stickY);

        // Vertical beats horizontal, so a diagonal such as x=0.8, y=-0.7 gives DPAD_UP.
        int directionKeyCode = directionKeyCode(verticalDirection, horizontalDirection);
        // Only a change fires a key: a direction that stays held is left to the repeater, and a
        // return to centre (KEYCODE_UNKNOWN) only cancels repeats.
        if (directionKeyCode != heldKeyCode) {
            heldKeyCode = directionKeyCode;
            repeatHandler.removeCallbacks(repeater);
            if (directionKeyCode != KeyEvent.KEYCODE_UNKNOWN) {
                sendSyntheticKey(directionKeyCode);
                repeatHandler.postDelayed(repeater, FIRST_REPEAT_DELAY_MS);
            }
        }
        return true;
    }

    public void pause() {
        reset();
    }

    /**
     * When nothing has focus, any press first focuses the default control, and a direction press
     * is then swallowed so that it only sets focus without also moving it.
     */
    private boolean handleKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        View focusedView = host.currentFocus();
        if (down && focusedView == null) {
            host.focusDefaultControl();
            focusedView = host.currentFocus();
            if (isDirectionKey(keyCode)) {
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // Auto-repeats of a held A are consumed, so each press activates the control only
            // once.
            if (event.getRepeatCount() > 0) {
                return true;
            }
            // Copies the event with the same action, times and meta state, so both the down and
            // the up reach the host as a DPAD_CENTER press.
            return host.passThrough(remapKeyCode(event, KeyEvent.KEYCODE_DPAD_CENTER));
        }

        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            // B, L1/R1 and the page keys act on the down event only, and their up events are still
            // consumed.
            if (down) {
                host.goBack();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1
                || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            if (down) {
                host.previousTab();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1
                || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            if (down) {
                host.nextTab();
            }
            return true;
        }

        // The host gets first refusal on directions. Only a down that the host declines moves
        // focus here, and up events are consumed either way.
        if (isDirectionKey(keyCode)) {
            if (host.passThrough(event)) {
                return true;
            }
            if (down) {
                moveFocus(keyCode);
            }
            return true;
        }

        // Any other key goes to the host, and returning false leaves it to the normal dispatch.
        if (host.passThrough(event)) {
            return true;
        }

        return false;
    }

    /**
     * The only caller passes direction keys only, so the default branch stands for DPAD_RIGHT.
     */
    private void moveFocus(int keyCode) {
        View currentFocus = host.currentFocus();
        if (currentFocus == null) {
            host.focusDefaultControl();
            return;
        }

        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = View.FOCUS_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            default:
                direction = View.FOCUS_RIGHT;
                break;
        }

        View next = currentFocus.focusSearch(direction);
        // If the search finds nothing or returns the same view, focus stays where it is at the
        // edge.
        if (next != null && next != currentFocus) {
            next.requestFocus(direction);
        }
    }

    /**
     * Cancels pending repeats and forgets the held key and both axis directions, so the next stick
     * move starts from centre.
     */
    private void reset() {
        repeatHandler.removeCallbacks(repeater);
        heldKeyCode = KeyEvent.KEYCODE_UNKNOWN;
        horizontalDirection = 0;
        verticalDirection = 0;
    }

    /**
     * Feeds a down and then an up, both stamped with the current uptime, straight into handleKey,
     * so one stick step acts like one d-pad press.
     */
    private void sendSyntheticKey(int keyCode) {
        long when = SystemClock.uptimeMillis();
        handleKey(new KeyEvent(when, when, KeyEvent.ACTION_DOWN, keyCode, 0, 0));
        handleKey(new KeyEvent(when, when, KeyEvent.ACTION_UP, keyCode, 0, 0));
    }

    /**
     * The copy's repeat count is 0 and its scan code is 0.
     */
    private static KeyEvent remapKeyCode(KeyEvent source, int newKeyCode) {
        return new KeyEvent(
                source.getDownTime(),
                source.getEventTime(),
                source.getAction(),
                newKeyCode,
                0,
                source.getMetaState());
    }

    private static boolean isGamepadEvent(InputEvent event) {
        return event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_JOYSTICK);
    }

    /**
     * Scans every input device for a full gamepad or joystick source mask. A device that
     * disappears between listing and lookup comes back null and is skipped.
     */
    private static boolean isGamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) {
                continue;
            }
            int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    private static int directionKeyCode(int vertical, int horizontal) {
        if (vertical < 0) {
            return KeyEvent.KEYCODE_DPAD_UP;
        }
        if (vertical > 0) {
            return KeyEvent.KEYCODE_DPAD_DOWN;
        }
        if (horizontal < 0) {
            return KeyEvent.KEYCODE_DPAD_LEFT;
        }
        if (horizontal > 0) {
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    private static boolean isDirectionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    // Between the off and on thresholds the previous direction is kept (hysteresis).
    private static int resolveAxisDirection(int currentDirection, float value) {
        // Example: from a held 1, a value of 0.5 keeps 1, a value of 0.3 gives 0, and a value of
        // -0.6 flips straight to -1. From 0, a value of 0.5 stays 0.
        if (value >= STICK_ON_THRESHOLD) {
            return 1;
        }
        if (value <= -STICK_ON_THRESHOLD) {
            return -1;
        }
        if (value > -STICK_OFF_THRESHOLD && value < STICK_OFF_THRESHOLD) {
            return 0;
        }
        return currentDirection;
    }
}
