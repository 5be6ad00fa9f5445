/*
 * Holds one touch control's layout and its press state. defaults() builds the stock layout through
 * the pad, key and action factories, which set the type-specific fields and colour. toJson and
 * applyJson carry only position, size and visibility, keyed by id. The pressed, latched, holders
 * and minUntil fields are left out of both, so they never go through JSON.
 */
package com.tj.skyrim;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One control of the touch layout. type: 0 pad button, 1 stick, 2 keyboard key, 3 overlay action,
 * 4 FPS label. A label starting with '@' is an icon that TouchOverlay draws.
 */
final class Ctl {
    /**
     * Opaque ARGB colours. Face buttons get their own colour, keyboard keys get GREY, and every
     * other control keeps NEUTRAL.
     */
    private static final int NEUTRAL = 0xFFD9CFB8, GREEN = 0xFF5DBB63, RED = 0xFFE0584F,
            BLUE = 0xFF4F8FE0, YELLOW = 0xFFE6C440, GREY = 0xFFA8B0B8;

    /**
     * Identifies the control across saves. applyJson never reads "id", so the caller must match
     * each JSON object to the right control.
     */
    final String id;
    final int type;
    String label, sub = "";
    int mask;          // XInput button bits (type 0)
    int trigger;       // 1 left, 2 right (type 0)
    int key;           // Android key code sent to SDL (type 2)
    int action;        // 1 settings, 2 keyboard, 3 hide (type 3)
    boolean toggle, look;
    int color = NEUTRAL;
    float alpha = 1f;
    /**
     * Fractions of the view, not pixels. For example, x 0.86 on a view 800 px wide puts the centre
     * at 688 px.
     */
    float x, y;        // centre, as fractions of the view
    float size;        // diameter in dp
    boolean visible = true;

    // runtime state
    boolean pressed, latched;
    int holders;
    long minUntil;

    /**
     * Leaves mask, trigger, key and action at 0 and the colour at NEUTRAL. The factories fill in
     * the fields their type uses.
     */
    private Ctl(String id, int type, String label, float x, float y, float size) {
        this.id = id; this.type = type; this.label = label;
        this.x = x; this.y = y; this.size = size;
    }

    /**
     * A trigger button is a type-0 control with mask 0 and a trigger of 1 or 2, as lt and rt are
     * below.
     */
    private static Ctl pad(String id, String label, String sub, int mask, int trigger, int color,
                           float x, float y, float size) {
        Ctl c = new Ctl(id, 0, label, x, y, size);
        c.sub = sub; c.mask = mask; c.trigger = trigger; c.color = color;
        return c;
    }

    /**
     * Keyboard keys share a fixed 44 dp diameter and the GREY colour.
     */
    private static Ctl key(String id, String label, int key, float x, float y) {
        Ctl c = new Ctl(id, 2, label, x, y, 44);
        c.key = key; c.color = GREY;
        return c;
    }

    /**
     * Overlay actions are 44 dp and keep the NEUTRAL colour.
     */
    private static Ctl action(String id, String label, int action, float x, float y) {
        Ctl c = new Ctl(id, 3, label, x, y, 44);
        c.action = action;
        return c;
    }

    /** A fresh default layout for a landscape phone. */
    static List<Ctl> defaults() {
        // A new list of new objects on each call, so edits to one layout never reach another.
        List<Ctl> l = new ArrayList<>();
        l.add(new Ctl("stick", 1, "", 0.15f, 0.66f, 150));
        // D-pad buttons use mask bits 0x1 to 0x8 in the order up, down, left, right. Their '@'
        // labels are drawn as icons.
        l.add(pad("up", "@up", "", 0x1, 0, NEUTRAL, 0.345f, 0.615f, 46));
        l.add(pad("down", "@down", "", 0x2, 0, NEUTRAL, 0.345f, 0.865f, 46));
        l.add(pad("left", "@left", "", 0x4, 0, NEUTRAL, 0.288f, 0.74f, 46));
        l.add(pad("right", "@right", "", 0x8, 0, NEUTRAL, 0.402f, 0.74f, 46));
        l.add(pad("a", "Use", "A", 0x1000, 0, GREEN, 0.86f, 0.80f, 58));
        l.add(pad("b", "Menu", "B", 0x2000, 0, RED, 0.931f, 0.64f, 58));
        l.add(pad("x", "Draw", "X", 0x4000, 0, BLUE, 0.789f, 0.64f, 58));
        l.add(pad("y", "Jump", "Y", 0x8000, 0, YELLOW, 0.86f, 0.48f, 58));
        l.add(pad("lb", "Sprint", "LB", 0x100, 0, NEUTRAL, 0.73f, 0.30f, 56));
        l.add(pad("rb", "Shout", "RB", 0x200, 0, NEUTRAL, 0.94f, 0.30f, 56));
        // The triggers set no button bit, only trigger 1 or 2. They are the only defaults with
        // look set.
        Ctl lt = pad("lt", "Left", "LT", 0, 1, NEUTRAL, 0.66f, 0.12f, 56);
        Ctl rt = pad("rt", "Right", "RT", 0, 2, NEUTRAL, 0.94f, 0.12f, 56);
        lt.look = rt.look = true;
        l.add(lt);
        l.add(rt);
        l.add(pad("back", "Wait", "Back", 0x20, 0, NEUTRAL, 0.44f, 0.09f, 44));
        l.add(pad("start", "Pause", "Start", 0x10, 0, NEUTRAL, 0.52f, 0.09f, 44));
        l.add(pad("ls", "Sneak", "LS", 0x40, 0, NEUTRAL, 0.51f, 0.86f, 50));
        l.add(pad("rs", "View", "RS", 0x80, 0, NEUTRAL, 0.61f, 0.86f, 50));
        l.add(key("esc", "Esc", KeyEvent.KEYCODE_ESCAPE, 0.04f, 0.30f));
        l.add(key("tab", "Tab", KeyEvent.KEYCODE_TAB, 0.105f, 0.30f));
        l.add(key("console", "~", KeyEvent.KEYCODE_GRAVE, 0.17f, 0.30f));
        l.add(action("settings", "@gear", 1, 0.04f, 0.09f));
        l.add(action("kbd", "@kbd", 2, 0.105f, 0.09f));
        l.add(action("hide", "@eye", 3, 0.17f, 0.09f));
        l.add(new Ctl("fps", 4, "FPS", 0.28f, 0.08f, 40));
        return l;
    }

    /**
     * When lo is greater than hi the result is always lo. For example, clamp(1.2f, 0f, 1f) gives
     * 1, and clamp(-0.1f, 0f, 1f) gives 0.
     */
    static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** What a user can edit, under the id. */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("x", x).put("y", y).put("size", size)
                .put("visible", visible);
    }

    /**
     * Each missing key keeps the current value, so {"x":0.5} moves only x. Values are not clamped
     * here.
     */
    void applyJson(JSONObject o) {
        x = (float) o.optDouble("x", x);
        y = (float) o.optDouble("y", y);
        size = (float) o.optDouble("size", size);
        visible = o.optBoolean("visible", visible);
    }
}
