package com.tj.skyrim.launcher;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The launcher's typography: Alegreya SC for titles, Fira Sans Condensed for headings and
 * Fira Sans for body text, loaded from bundled asset fonts. A missing asset falls back to the
 * platform face instead of crashing the launcher.
 */
public final class Fonts {

    /** Large page/dialog titles. */
    public final Typeface display;

    /** Section headers. */
    public final Typeface heading;

    /** Body/status text. */
    public final Typeface body;

    /** Emphasized body text. */
    public final Typeface bodyBold;

    public Fonts(Context context) {
        display = load(context, "AlegreyaSC-Bold.ttf", Typeface.SERIF);
        // The condensed fallback is requested by family name.
        heading = load(context, "FiraSansCondensed-Bold.ttf", Typeface.create("sans-serif-condensed", Typeface.BOLD));
        body = load(context, "FiraSans-Regular.ttf", Typeface.SANS_SERIF);
        bodyBold = load(context, "FiraSans-SemiBold.ttf", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    private static Typeface load(Context context, String file, Typeface fallback) {
        try {
            // createFromAsset throws when the asset is missing or unreadable, and the catch turns
            // that into the fallback.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + file);
            // The null case also falls back, so none of the four fields is ever null.
            return tf != null ? tf : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }
}
