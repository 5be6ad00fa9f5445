/*
 * Builds the Graphics pane as a column of SelectRows keyed by setting name, starting each row from
 * the stored value. Afterwards persist writes the rows back to settings and choices turns them
 * into a LauncherChoices. The rows map is filled only by build, so value and flag fall back to
 * stored settings for keys without a row. Picking a detail preset rewrites several quality rows.
 * Changing the aspect refills the resolution list, using settings.aspectShown to remember which
 * aspect the current resolution index refers to.
 */
package com.tj.skyrim.launcher;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Graphics pane: render and input options for the game. */
public final class OptionsSection implements LauncherWindow.Content {
    /**
     * Rows store the index into these arrays, not the text, so reordering or inserting entries
     * changes what saved indices mean.
     */
    private static final String[] PRESETS = {"Extra low", "Low", "Medium", "High", "Ultra"};
    private static final String[] ANTIALIASING = {"Off", "2x", "4x", "8x"};
    private static final String[] ANISOTROPY = {"Off", "2x", "4x", "8x", "16x"};
    private static final String[] TEXTURE_QUALITY = {"Low", "Medium", "High"};
    private static final String[] SHADOW_DETAIL = {"Low", "Medium", "High", "Ultra"};
    private static final String[] DECAL_QUANTITY = {"None", "Low", "Medium", "High"};
    private static final String[] RADIAL_BLUR = {"Low", "Medium", "High"};
    private static final String[] OBJECT_FADE = {"Short", "Medium", "Far", "Very far"};
    private static final String[] FRAME_CAP = {"Off", "30 fps", "60 fps", "120 fps"};
    private static final String[] CAMERA_MODES = {"Joystick", "Touch drag"};
    private static final String[] LANGUAGES = {"English", "French", "German", "Italian", "Spanish", "Polish",
            "Russian", "Japanese"};
    /**
     * Parallel to FRAME_CAP: choices passes the frame rate itself, e.g. index 2 gives 60 and "Off"
     * gives 0.
     */
    private static final int[] FRAME_CAP_FPS = {0, 30, 60, 120};

    /**
     * Each PRESET_ array has one entry per PRESETS level and holds an index into its option list;
     * level 3 ("High") picks texture 2 ("High"), shadow 2 ("High"), antialiasing 2 ("4x") and
     * anisotropy 3 ("8x").
     */
    private static final int[] PRESET_TEXTURE = {0, 1, 1, 2, 2};
    private static final int[] PRESET_SHADOW = {0, 0, 1, 2, 3};
    private static final int[] PRESET_DECALS = {0, 0, 1, 2, 3};
    private static final int[] PRESET_BLUR = {0, 0, 0, 1, 2};
    private static final int[] PRESET_FADE = {0, 0, 1, 2, 3};
    private static final int[] PRESET_AA = {0, 0, 0, 2, 3};
    private static final int[] PRESET_ANISO = {0, 0, 2, 3, 4};

    private final Widgets widgets;
    private final LauncherSettings settings;
    private final DisplayModes modes;
    /**
     * Keys are the settings keys; insertion order is kept, so persist walks the rows in the order
     * build added them.
     */
    private final Map<String, SelectRow> rows = new LinkedHashMap<>();

    public OptionsSection(Widgets widgets, LauncherSettings settings, DisplayModes modes) {
        this.widgets = widgets;
        this.settings = settings;
        this.modes = modes;
    }

    @Override
    public CharSequence title() {
        return "Graphics";
    }

    @Override
    public void build(LinearLayout section) {
        // With nothing stored the preset starts at 1 ("Low"); its listener pushes the preset's
        // values into the quality rows.
        stepper(section, "preset", "Detail", PRESETS, settings.option("preset", 1), row -> applyPreset(row.selected()));
        // The aspect row is built before the resolution row because the resolution list and its
        // default depend on the selected aspect.
        SelectRow aspect = stepper(section, "aspect", "Aspect ratio", DisplayModes.ASPECTS,
                row -> rebuildResolutions(row));
        // A stored resolution index wins; otherwise the default index for the selected aspect is
        // used.
        stepper(section, "res", "Resolution", modes.names(aspect.selected()),
                settings.option("res", modes.defaultIndex(aspect.selected())), null);
        stepper(section, "aa", "Antialiasing", ANTIALIASING, null);
        stepper(section, "aniso", "Anisotropic filtering", ANISOTROPY, null);
        stepper(section, "texq", "Texture quality", TEXTURE_QUALITY, null);
        stepper(section, "shadow", "Shadow detail", SHADOW_DETAIL, null);
        stepper(section, "decals", "Decal quantity", DECAL_QUANTITY, null);
        stepper(section, "blur", "Radial blur quality", RADIAL_BLUR, null);
        stepper(section, "fade", "Object fade distance", OBJECT_FADE, null);
        stepper(section, "frcap", "Frame rate cap", FRAME_CAP, null);
        stepper(section, "lang", "Language", LANGUAGES, null);
        toggle(section, "fxaa", "FXAA", false);
        toggle(section, "vsync", "Vertical sync", true);
        toggle(section, "dof", "Depth of field", true);
        toggle(section, "noshadows", "Disable shadows", false);
        toggle(section, "trees", "Disable tree animations", false);
        toggle(section, "teofis", "Disable post-processing (TEOFIS)", false);
        toggle(section, "async", "Asynchronous rendering", true);
        toggle(section, "sustained", "Sustained performance mode", false);
        toggle(section, "fps", "Show FPS counter", false);
        toggle(section, "touch", "Touch controls", true);
        // Camera control defaults to index 1, "Touch drag", instead of the usual 0.
        stepper(section, "camera", "Camera control", CAMERA_MODES, settings.option("camera", 1), null);
        toggle(section, "nintendo", "Nintendo button layout (A/B, X/Y swapped)", false);
        // Records which aspect the resolution list was built for; rebuildResolutions reads it to
        // look up the old height.
        settings.aspectShown(aspect.selected());
    }

    @Override
    public View initialFocus() {
        // The preset row takes the first focus; before build has run this is null.
        return rows.get("preset");
    }

    public void persist() {
        for (Map.Entry<String, SelectRow> entry : rows.entrySet()) {
            SelectRow row = entry.getValue();
            // Toggle rows are stored as booleans with setFlag, stepper rows as selected indices
            // with setOption.
            if (row.isOnOffRow()) settings.setFlag(entry.getKey(), row.on());
            else settings.setOption(entry.getKey(), row.selected());
        }
    }

    public LauncherChoices choices() {
        int aspect = value("aspect", 0);
        int[][] sizes = modes.list(aspect);
        // The resolution index indexes the list for the chosen aspect; the width and height are
        // taken from that entry.
        int[] resolution = sizes[value("res", modes.defaultIndex(aspect))];
        // Arguments are positional and must match the LauncherChoices constructor; the flag order
        // here (teofis before trees) differs from the order in build.
        return new LauncherChoices(
                value("preset", 1), aspect, resolution[0], resolution[1],
                value("aa", 0), value("aniso", 0), value("texq", 0), value("shadow", 0),
                value("decals", 0), value("blur", 0), value("fade", 0), FRAME_CAP_FPS[value("frcap", 0)],
                value("lang", 0),
                flag("fxaa", false), flag("vsync", true), flag("dof", true), flag("noshadows", false),
                flag("teofis", false), flag("trees", false), flag("async", true), flag("sustained", false),
                flag("fps", false), flag("touch", true), flag("nintendo", false),
                value("camera", 1));
    }

    private int value(String key, int fallback) {
        SelectRow row = rows.get(key);
        // Uses the live row when built, otherwise the stored option with the given fallback.
        return row != null ? row.selected() : settings.option(key, fallback);
    }

    private boolean flag(String key, boolean fallback) {
        SelectRow row = rows.get(key);
        return row != null ? row.on() : settings.flag(key, fallback);
    }

    /**
     * level indexes every PRESET_ array; FXAA is always switched off, and only level 0 turns
     * shadows off and depth of field off.
     */
    private void applyPreset(int level) {
        rows.get("texq").select(PRESET_TEXTURE[level]);
        rows.get("shadow").select(PRESET_SHADOW[level]);
        rows.get("decals").select(PRESET_DECALS[level]);
        rows.get("blur").select(PRESET_BLUR[level]);
        rows.get("fade").select(PRESET_FADE[level]);
        rows.get("aa").select(PRESET_AA[level]);
        rows.get("aniso").select(PRESET_ANISO[level]);
        rows.get("fxaa").set(false);
        rows.get("noshadows").set(level == 0);
        rows.get("dof").set(level != 0);
    }

    /** Re-lists the resolutions for the chosen aspect, keeping the previous height
     * selected if the new list has it, otherwise the aspect's default. */
    private void rebuildResolutions(SelectRow aspectRow) {
        int aspect = aspectRow.selected();
        // Math.max guards against a negative selection, so the lookup falls back to the first
        // entry.
        int before = Math.max(0, rows.get("res").selected());
        // The old height is read from the list for the previously shown aspect, since the
        // resolution index still refers to that list.
        int height = modes.list(settings.aspectShown())[before][1];
        int def = modes.defaultIndex(aspect);
        int[][] sizes = modes.list(aspect);
        // The last entry with a matching height wins; if none matches, the new aspect's default
        // stays.
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i][1] == height) def = i;
        }
        // E.g. a 720-pixel-high choice stays 720 high after the switch if the new aspect lists a
        // 720-high size.
        rows.get("res").items(modes.names(aspect), def);
        // Updates the remembered aspect so the next change reads heights from this new list.
        settings.aspectShown(aspect);
    }

    private SelectRow stepper(LinearLayout section, String key, String label, String[] items, SelectRow.Listener listener) {
        // Without an explicit selection a stepper starts at the stored option, or index 0.
        return add(section, key, SelectRow.stepper(widgets, label, items, settings.option(key, 0), listener));
    }

    private SelectRow stepper(LinearLayout section, String key, String label, String[] items, int selected, SelectRow.Listener listener) {
        return add(section, key, SelectRow.stepper(widgets, label, items, selected, listener));
    }

    private SelectRow toggle(LinearLayout section, String key, String label, boolean fallback) {
        // Toggles start from the stored flag or the given fallback and have no listener.
        return add(section, key, SelectRow.toggle(widgets, label, settings.flag(key, fallback), null));
    }

    /**
     * Each row goes both into the layout and into rows; a repeated key would replace the map entry
     * while both views stay in the layout.
     */
    private SelectRow add(LinearLayout section, String key, SelectRow row) {
        section.addView(row);
        rows.put(key, row);
        return row;
    }
}
