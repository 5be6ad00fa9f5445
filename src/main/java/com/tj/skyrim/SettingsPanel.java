/*
 * Builds the left-side settings drawer and ties each control directly to the shared TouchConfig.
 * open() rebuilds the whole view tree from the current config values and then shows it. Each
 * control writes its new value into cfg and calls changed(), which forwards to
 * Listener.onSettingsChanged() so the owner can apply it live. Values are saved only when the
 * panel closes or when it switches to layout editing. The panel is non-clickable and its
 * onTouchEvent returns false, so touches on empty areas are not consumed.
 */
package com.tj.skyrim;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The settings drawer: a left panel grouping every knob (look feel, gyro, layout
 * utilities, and the rest of the touch tuning), all tied live to TouchConfig.
 */
final class SettingsPanel extends FrameLayout {

    /**
     * Callbacks implemented by the owner; onSettingsChanged fires after every control edit, while
     * onClosed is only reached through close().
     */
    interface Listener {
        void onEditLayout();   // begin custom-placement edit mode
        void onResetLayout();  // restore default layout
        void onKeyboard();     // show the on-screen keyboard
        void onSettingsChanged();
        void onClosed();
    }

    private final TouchConfig cfg;
    private final Listener listener;
    private final ScrollView scroll;
    private LinearLayout body;

    /**
     * Starts hidden and with no content; the drawer's rows are created only when open() calls
     * build().
     */
    SettingsPanel(Context ctx, TouchConfig cfg, Listener listener) {
        super(ctx);
        this.cfg = cfg;
        this.listener = listener;
        setVisibility(GONE);
        setClickable(false);

        scroll = new ScrollView(ctx);
        scroll.setBackground(Ui.panelBg(ctx));
        scroll.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 10), Ui.dp(ctx, 16), Ui.dp(ctx, 12));
        scroll.setVerticalScrollBarEnabled(true);

        // Leaves the scroll view's own touch handling untouched.
        scroll.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return false; }
        });

        // Fixed 380 dp wide and full height, inset 10 dp from the top, left and bottom, with no
        // right margin.
        LayoutParams lp = new LayoutParams(Ui.dp(ctx, 380), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.TOP | Gravity.START; // top-left corner
        lp.setMargins(Ui.dp(ctx, 10), Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
        addView(scroll, lp);
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    /**
     * build() runs before the panel is shown so every control starts from the current cfg values,
     * and the scroll resets to the top each time.
     */
    void open() { build(); setVisibility(VISIBLE); scroll.scrollTo(0, 0); }
    /**
     * The guard makes repeated close() calls save and notify only once.
     */
    void close() {
        if (!isOpen()) return;
        setVisibility(GONE);
        cfg.save();
        listener.onClosed();
    }

    // Touches on the panel background are not consumed, so they pass through to views behind it.
    @Override public boolean onTouchEvent(MotionEvent e) { return false; }

    private void changed() { listener.onSettingsChanged(); }

    /**
     * Each call removes the previous body and all of its controls and builds fresh ones, so it can
     * be rerun after a reset to refresh the displayed values.
     */
    private void build() {
        Context ctx = getContext();
        scroll.removeAllViews();
        body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // ---- title row with Done ----
        LinearLayout title = Ui.row(ctx);
        TextView heading = new TextView(ctx);
        heading.setText("Touch & look");
        heading.setTextColor(0xFFEDE6D6);
        heading.setTextSize(19);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the heading take all remaining space, which pushes Done to
        // the row's end.
        title.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        title.addView(Ui.button(ctx, "Done", new View.OnClickListener() {
            @Override public void onClick(View v) { close(); }
        }));
        body.addView(title);

        // ---- layout utilities ----
        LinearLayout layoutRow = Ui.row(ctx);
        layoutRow.addView(Ui.button(ctx, "Edit layout", new View.OnClickListener() {
            // Hides the panel directly instead of calling close(), so the config is saved but
            // onClosed is not sent before edit mode begins.
            @Override public void onClick(View v) { setVisibility(GONE); cfg.save(); listener.onEditLayout(); }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layoutRow.addView(Ui.button(ctx, "Reset layout", new View.OnClickListener() {
            // Rebuilding after the reset makes the panel re-read cfg once the listener has
            // finished.
            @Override public void onClick(View v) { listener.onResetLayout(); build(); }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(layoutRow);
        Ui.note(ctx, body, "Edit layout: drag a control to move it, pinch to resize, tap its checkbox to turn it on or off.");

        // ---- Look (the knobs that decide how aiming feels) ----
        Ui.header(ctx, body, "LOOK");
        final LinearLayout swipeBox = new LinearLayout(ctx);
        swipeBox.setOrientation(LinearLayout.VERTICAL);
        // A stored lookMode of 1 selects "Right stick" and any other value shows "Swipe"; the
        // chosen index is written back to cfg.lookMode unchanged.
        Ui.spinner(ctx, body, "Right-hand look", new String[]{"Swipe", "Right stick"},
                cfg.lookMode == 1 ? 1 : 0, new Ui.IntSink() {
            @Override public void set(int v) {
                cfg.lookMode = v;
                // Shows or hides the swipe-only sliders immediately, without a full rebuild.
                swipeBox.setVisibility(v == 0 ? VISIBLE : GONE);
                changed();
            }
        });
        body.addView(swipeBox);
        // Swipe-only settings; hidden in right-stick mode.
        Ui.slider(ctx, swipeBox, "Look sensitivity", 0.1f, 5f, cfg.lookSens, true, "%.2fx", 1f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.lookSens = v; changed(); }
        });
        Ui.slider(ctx, swipeBox, "Smoothing", 0f, 30f, cfg.lookSmoothMs, false, "%.0f ms", 1f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.lookSmoothMs = v; changed(); }
        });
        // Applied after the sliders are added so the box's initial visibility matches the
        // spinner's initial choice.
        swipeBox.setVisibility(cfg.lookMode == 1 ? GONE : VISIBLE);

        // ---- Gyro ----
        Ui.header(ctx, body, "GYRO AIM");
        // The starting index is clamped to 0..2, so an out-of-range stored gyroMode still maps to
        // an entry; for example, 5 shows "While touching" and -1 shows "Off".
        Ui.spinner(ctx, body, "Gyro aim", new String[]{"Off", "Always", "While touching"},
                Math.max(0, Math.min(2, cfg.gyroMode)), new Ui.IntSink() {
            @Override public void set(int v) { cfg.gyroMode = v; changed(); }
        });
        Ui.slider(ctx, body, "Gyro sensitivity", 0.2f, 4f, cfg.gyroSens, true, "%.2fx", 1f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.gyroSens = v; changed(); }
        });
        Ui.check(ctx, body, "Invert gyro left/right", cfg.gyroInvX, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.gyroInvX = v; changed(); }
        });
        Ui.check(ctx, body, "Invert gyro up/down", cfg.gyroInvY, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.gyroInvY = v; changed(); }
        });

        // ---- Controls ----
        Ui.header(ctx, body, "CONTROLS");
        Ui.slider(ctx, body, "Opacity", 0.05f, 1f, cfg.opacity, false, "%.0f%%", 100f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.opacity = v; changed(); }
        });
        Ui.slider(ctx, body, "Size (all controls)", 0.5f, 2f, cfg.scale, false, "%.0f%%", 100f, new Ui.FloatSink() {
            @Override public void set(float v) { cfg.scale = v; changed(); }
        });
        Ui.check(ctx, body, "Vibrate on press", cfg.haptics, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.haptics = v; changed(); }
        });
        Ui.check(ctx, body, "Hide controls while a controller is connected", cfg.hideWithPad, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.hideWithPad = v; changed(); }
        });
        Ui.check(ctx, body, "Show FPS counter (move or resize it in Edit layout)", cfg.showFps, new Ui.BoolSink() {
            @Override public void set(boolean v) { cfg.showFps = v; changed(); }
        });

        LinearLayout dangerRow = Ui.row(ctx);
        dangerRow.addView(Ui.button(ctx, "On-screen keyboard", new View.OnClickListener() {
            @Override public void onClick(View v) { listener.onKeyboard(); }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        dangerRow.addView(Ui.button(ctx, "Reset everything", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Order matters: the config is reset first, then the layout reset and change
                // notification run, and finally build() recreates the controls with the reset
                // values; nothing is saved here until the panel closes.
                cfg.resetAll(); listener.onResetLayout(); changed(); build();
            }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(dangerRow);
    }
}
