/*
 * Holds the touch-control settings and the on-screen control layout, backed by the private "touch"
 * SharedPreferences file. The constructor calls load(), which reads each setting with its current
 * field value as fallback, then rebuilds ctls from Ctl.defaults() and overlays stored JSON entries
 * matched by id. save() writes the same keys plus the layout as a JSON array. resetLayout and
 * resetAll rebuild state in memory and then call save().
 */
package com.tj.skyrim;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class TouchConfig {
    static final String PREFS = "touch";
    /**
     * clearLayout removes this key by its literal string, so both must change together.
     */
    static final String KEY_LAYOUT = "layout_v1";

    // ===== settings, defaults are overridden from SharedPrefs in load() =====
    float lookSens = 1.0f;      // camera sensitivity multiplier
    float lookVRatio = 0.9f;    // vertical / horizontal sensitivity ratio
    float lookSmoothMs = 8f;    // look smoothing window in ms
    float lookMaxSpeed = 8f;    // max look speed
    float lookAccel = 0f;       // acceleration curve strength
    boolean invertY = false;
    int lookMode = 0;
    int gyroMode = 0;
    float gyroSens = 1f;        // gyro sensitivity multiplier
    boolean gyroInvX = false, gyroInvY = false;
    float opacity = 0.55f;      // overall HUD control opacity
    float scale = 1.0f;         // overall HUD control size
    boolean floatingStick = false;
    float stickDead = 0.06f;      // inner dead-zone
    float stickAntiDead = 0.2f;   // anti-dead boost
    float stickZone = 0.42f;      // stick active-zone radius
    boolean autoSprint = false;
    boolean slide = false;
    boolean haptics = true;     // button vibration feedback
    float palmDp = 0f;
    boolean hideWithPad = true;
    boolean edgeGuard = false;
    boolean menuStick = false;
    boolean sprintJump = false;
    boolean fitMenus = true;
    boolean showFps = false;

    /**
     * Always rebuilt from Ctl.defaults(), so it holds exactly the default controls in default
     * order; stored JSON only adjusts them.
     */
    final ArrayList<Ctl> ctls = new ArrayList<>();
    /**
     * Null only in the blank instance made by resetAll, which never calls load or save on it.
     */
    private final SharedPreferences sp;

    TouchConfig(Context c) {
        sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    void load() {
        // A missing key keeps the current value, i.e. the declared default on first load. Some
        // keys differ from the field names (lookSmooth3, lookMax, lookMode3), and save must use
        // the same strings.
        lookSens = sp.getFloat("lookSens", lookSens);
        lookVRatio = sp.getFloat("lookVRatio", lookVRatio);
        lookSmoothMs = sp.getFloat("lookSmooth3", lookSmoothMs);
        lookMaxSpeed = sp.getFloat("lookMax", lookMaxSpeed);
        lookAccel = sp.getFloat("lookAccel", lookAccel);
        invertY = sp.getBoolean("invertY", invertY);
        lookMode = sp.getInt("lookMode3", lookMode);
        gyroMode = sp.getInt("gyroMode", gyroMode);
        gyroSens = sp.getFloat("gyroSens", gyroSens);
        gyroInvX = sp.getBoolean("gyroInvX", gyroInvX);
        gyroInvY = sp.getBoolean("gyroInvY", gyroInvY);
        opacity = sp.getFloat("opacity", opacity);
        scale = sp.getFloat("scale", scale);
        floatingStick = sp.getBoolean("floatingStick", floatingStick);
        stickDead = sp.getFloat("stickDead", stickDead);
        stickAntiDead = sp.getFloat("stickAntiDead", stickAntiDead);
        stickZone = sp.getFloat("stickZone", stickZone);
        autoSprint = sp.getBoolean("autoSprint", autoSprint);
        slide = sp.getBoolean("slide", slide);
        haptics = sp.getBoolean("haptics", haptics);
        palmDp = sp.getFloat("palmDp", palmDp);
        hideWithPad = sp.getBoolean("hideWithPad", hideWithPad);
        edgeGuard = sp.getBoolean("edgeGuard", edgeGuard);
        menuStick = sp.getBoolean("menuStick", menuStick);
        sprintJump = sp.getBoolean("sprintJump", sprintJump);
        fitMenus = sp.getBoolean("fitMenus", fitMenus);
        // layout
        ctls.clear();
        ctls.addAll(Ctl.defaults());
        // With no stored layout, the default controls are kept unchanged.
        String json = sp.getString(KEY_LAYOUT, null);
        if (json != null) {
            // A parse error stops the loop where it occurs: controls already updated keep their
            // stored values and the rest stay at defaults.
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // Stored entries whose id matches no default control are skipped, so they are
                    // dropped on the next save.
                    Ctl c = find(o.optString("id"));
                    if (c != null) c.applyJson(o);
                }
            } catch (Exception ignored) {}
        }
    }

    void save() {
        SharedPreferences.Editor e = sp.edit();
        e.putFloat("lookSens", lookSens);
        e.putFloat("lookVRatio", lookVRatio);
        e.putFloat("lookSmooth3", lookSmoothMs);
        e.putFloat("lookMax", lookMaxSpeed);
        e.putFloat("lookAccel", lookAccel);
        e.putBoolean("invertY", invertY);
        e.putInt("lookMode3", lookMode);
        e.putInt("gyroMode", gyroMode);
        e.putFloat("gyroSens", gyroSens);
        e.putBoolean("gyroInvX", gyroInvX);
        e.putBoolean("gyroInvY", gyroInvY);
        e.putFloat("opacity", opacity);
        e.putFloat("scale", scale);
        e.putBoolean("floatingStick", floatingStick);
        e.putFloat("stickDead", stickDead);
        e.putFloat("stickAntiDead", stickAntiDead);
        e.putFloat("stickZone", stickZone);
        e.putBoolean("autoSprint", autoSprint);
        e.putBoolean("slide", slide);
        e.putBoolean("haptics", haptics);
        e.putFloat("palmDp", palmDp);
        e.putBoolean("hideWithPad", hideWithPad);
        e.putBoolean("edgeGuard", edgeGuard);
        e.putBoolean("menuStick", menuStick);
        e.putBoolean("sprintJump", sprintJump);
        e.putBoolean("fitMenus", fitMenus);
        // If building the JSON throws, the layout key is left as it was, but the scalar settings
        // are still written.
        try {
            JSONArray a = new JSONArray();
            for (Ctl c : ctls) a.put(c.toJson());
            e.putString(KEY_LAYOUT, a.toString());
        } catch (Exception ignored) {}
        e.apply();
    }

    /**
     * Restores the default controls plus opacity and scale, using the same values as the field
     * initializers, and persists them; all other settings are kept.
     */
    void resetLayout() {
        ctls.clear();
        ctls.addAll(Ctl.defaults());
        opacity = 0.55f;
        scale = 1.0f;
        save();
    }

    /**
     * Clears the whole preferences file, then copies defaults from a blank instance, so the field
     * initializers remain the one source of defaults. The final save() writes every key back, and
     * its apply() runs after the clear.
     */
    void resetAll() {
        sp.edit().clear().apply();
        TouchConfig fresh = new TouchConfig(null, true);
        copyFrom(fresh);
        ctls.clear();
        ctls.addAll(Ctl.defaults());
        save();
    }

    /**
     * Copies only the scalar settings, not ctls or sp; any new setting must be added here as well
     * as in load and save.
     */
    private void copyFrom(TouchConfig f) {
        lookSens = f.lookSens; lookVRatio = f.lookVRatio; lookSmoothMs = f.lookSmoothMs;
        lookMaxSpeed = f.lookMaxSpeed; lookAccel = f.lookAccel; invertY = f.invertY;
        lookMode = f.lookMode; gyroMode = f.gyroMode; gyroSens = f.gyroSens;
        gyroInvX = f.gyroInvX; gyroInvY = f.gyroInvY; opacity = f.opacity; scale = f.scale;
        floatingStick = f.floatingStick; stickDead = f.stickDead; stickAntiDead = f.stickAntiDead; stickZone = f.stickZone;
        autoSprint = f.autoSprint; slide = f.slide; haptics = f.haptics;
        palmDp = f.palmDp; hideWithPad = f.hideWithPad; edgeGuard = f.edgeGuard; menuStick = f.menuStick; sprintJump = f.sprintJump; fitMenus = f.fitMenus;
    }

    /**
     * Linear scan that returns the first control whose id equals the argument, or null if none
     * does.
     */
    Ctl find(String id) {
        for (Ctl c : ctls) if (c.id.equals(id)) return c;
        return null;
    }

    /**
     * The parameters are ignored; they only give this constructor a signature distinct from
     * TouchConfig(Context).
     */
    private TouchConfig(Object unused, boolean blank) {
        // Blank constructor for resetAll: holds only the field defaults, reads no prefs.
        sp = null;
    }

    /** Removes the stored layout JSON. */
    static void clearLayout(Context c) {
        // An existing instance keeps its in-memory ctls, and its next save() writes the layout
        // back.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("layout_v1").apply();
    }
}
