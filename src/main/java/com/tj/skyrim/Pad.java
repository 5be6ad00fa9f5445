package com.tj.skyrim;

import android.view.KeyEvent;

/**
 * The virtual pad handed to the native side, in XInput form: sticks ±32767 with +y up, triggers
 * 0..255. TouchOverlay sets the buttons, left stick and triggers; LookEngine and the menu stick set
 * the right stick, from another thread. Every change is forwarded as Android reports a pad.
 */
final class Pad {
    private static final int[] BITS = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80,
            0x100, 0x200, 0x1000, 0x2000, 0x4000, 0x8000};
    private static final int[] KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_THUMBL,
            KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y};

    static int buttons, lx, ly, lt, rt, rx, ry;

    private Pad() {}

    static synchronized void setMain(int buttons, int lx, int ly, int lt, int rt) {
        int changed = buttons ^ Pad.buttons;
        Pad.buttons = buttons; Pad.lx = lx; Pad.ly = ly; Pad.lt = lt; Pad.rt = rt;
        for (int i = 0; i < BITS.length; i++) {
            if ((changed & BITS[i]) != 0) Native.padKey(KEYS[i], (buttons & BITS[i]) != 0);
        }
        forwardAxes();
    }

    static synchronized void setRight(int rx, int ry) {
        Pad.rx = rx; Pad.ry = ry;
        forwardAxes();
    }

    private static void forwardAxes() {
        Native.padAxes(lx / 32767f, -ly / 32767f, rx / 32767f, -ry / 32767f, lt / 255f, rt / 255f);
    }
}
