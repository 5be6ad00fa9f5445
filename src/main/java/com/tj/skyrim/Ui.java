/*
 * Builds the settings drawer's widgets in code, sizing everything in density-independent pixels
 * through dp(). The spinner, slider and check helpers each add a labelled widget to the given
 * parent. They report user changes through one-method sink interfaces, so a caller passes a lambda
 * that writes the setting.
 */
package com.tj.skyrim;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

/** Widget helpers of the in-game settings drawer. */
final class Ui {
    /**
     * Text colours shared by all the helpers. Labels use TEXT, notes use DIM, and headers and
     * values use GOLD.
     */
    private static final int TEXT = 0xFFEDE6D6, DIM = 0xFF9BA1A6, GOLD = 0xFFC9A961;

    /**
     * One sink per value type, so a caller's lambda receives the value already typed.
     */
    interface IntSink { void set(int v); }
    interface FloatSink { void set(float v); }
    interface BoolSink { void set(boolean v); }

    private Ui() {}

    /**
     * Rounds to the nearest pixel. At density 2.0, dp(c, 14) gives 28. At mdpi (density 1.0),
     * values pass through unchanged.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Dark translucent rounded panel. */
    static GradientDrawable panelBg(Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xE612161B);
        d.setCornerRadius(dp(c, 14));
        d.setStroke(dp(c, 1), 0xFF6B6350);
        return d;
    }

    /**
     * A horizontal row with 4 dp of padding above and below. spinner and slider use it to put a
     * label and a widget side by side.
     */
    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setPadding(0, dp(c, 4), 0, dp(c, 4));
        return l;
    }

    /**
     * setAllCaps(false) keeps the text as written instead of the platform's upper-case button
     * style.
     */
    static Button button(Context c, String text, View.OnClickListener click) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(TEXT);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2A2F36);
        bg.setCornerRadius(dp(c, 8));
        bg.setStroke(dp(c, 1), GOLD);
        b.setBackground(bg);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * The 14 dp top padding separates a header from the section above it.
     */
    static void header(Context c, ViewGroup parent, String text) {
        TextView t = label(c, text, GOLD, 13);
        t.setPadding(0, dp(c, 14), 0, dp(c, 4));
        parent.addView(t);
    }

    static void note(Context c, ViewGroup parent, String text) {
        parent.addView(label(c, text, DIM, 12));
    }

    /**
     * The label takes all width the spinner leaves. The initial selection is set without animation
     * and before the listener is attached.
     */
    static void spinner(Context c, ViewGroup parent, String label, String[] items, int selected,
                        IntSink sink) {
        LinearLayout r = row(c);
        r.addView(label(c, label, TEXT, 14), weighted());
        Spinner s = new Spinner(c, Spinner.MODE_DROPDOWN);
        s.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, items));
        s.setSelection(selected, false);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner can report the position it already shows without any user change.
            // Comparing against shown passes only real changes to the sink.
            private int shown = selected;

            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (pos == shown) return;
                shown = pos;
                sink.set(pos);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        r.addView(s);
        parent.addView(r);
    }

    /** A SeekBar over min..max (logarithmic when {@code log}); the text shows value × mult. */
    static void slider(Context c, ViewGroup parent, String label, float min, float max, float value,
                       boolean log, String fmt, float mult, FloatSink sink) {
        // The value text sits on the right of the label row, and the SeekBar goes on its own line
        // under it.
        LinearLayout top = row(c);
        top.addView(label(c, label, TEXT, 14), weighted());
        TextView shown = label(c, String.format(Locale.US, fmt, value * mult), GOLD, 14);
        top.addView(shown);
        parent.addView(top);
        SeekBar bar = new SeekBar(c);
        bar.setMax(1000);
        // Maps the value to 0..1. Linear gives (value−min)/(max−min). Log gives
        // ln(value/min)/ln(max/min), so with min 0.25, max 4 and value 1 it is ln 4/ln 16 = 0.5,
        // or progress 500. Out-of-range values pin to either end. The log case needs min and value
        // above zero.
        float t = log ? (float) (Math.log(value / min) / Math.log(max / min)) : (value - min) / (max - min);
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, t)) * 1000));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes reach the sink. Programmatic setProgress calls leave the setting
            // alone.
            @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                if (!fromUser) return;
                float f = p / 1000f;
                // The inverse of the mapping above. Progress 500 on the 0.25..4 log scale gives
                // 0.25·16^0.5 = 1. Only the shown text is multiplied by mult; the sink gets the
                // plain value.
                float v = log ? (float) (min * Math.pow(max / min, f)) : min + (max - min) * f;
                shown.setText(String.format(Locale.US, fmt, v * mult));
                sink.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        parent.addView(bar);
    }

    /**
     * setChecked runs before the listener is attached, so the starting state never reaches the
     * sink.
     */
    static void check(Context c, ViewGroup parent, String label, boolean on, BoolSink sink) {
        Switch s = new Switch(c);
        s.setText(label);
        s.setTextColor(TEXT);
        s.setChecked(on);
        s.setOnCheckedChangeListener((b, v) -> sink.set(v));
        parent.addView(s);
    }

    /**
     * setTextSize with one argument takes scaled pixels (sp).
     */
    private static TextView label(Context c, String text, int color, float sp) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(sp);
        return t;
    }

    /**
     * Width 0 with weight 1 makes the view fill whatever space the row's unweighted widgets leave.
     */
    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }
}
