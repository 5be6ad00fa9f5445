/*
 * A horizontal row view with a label, a value text and two chevrons, holding an array of choices
 * and a current position into it. The stepper factory cycles through any items, while toggle
 * builds a two-item Off/On row with hidden chevrons. D-pad keys, OK/Enter, row clicks and chevron
 * clicks all go through toggle or step, which repaint the value and then call the listener.
 * select, set and items change the position silently, without the listener. The key listener and
 * the row click both check isEnabled, so setRowEnabled(false) stops those changes.
 */
package com.tj.skyrim.launcher;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Selection row: name on the left, current value with chevrons on the right.
 *  Left/Right cycles the value, OK toggles a boolean row or steps to the next value. */
public final class SelectRow extends LinearLayout {

    public interface Listener { void onChanged(SelectRow row); }

    private final Widgets widgets;
    private final TextView key;
    private final TextView value;
    private final TextView chevronPrev;
    private final TextView chevronNext;
    private final Listener listener;
    private final boolean boolRow;

    /**
     * Replaced by items(); position always indexes into it. The constructor, select and items
     * clamp it into range.
     */
    private String[] items;
    /**
     * On a toggle row, 1 means On and 0 means Off; on() and set rely on this.
     */
    private int position;

    public static SelectRow stepper(Widgets widgets, String label, String[] items, int initial, Listener listener) {
        return new SelectRow(widgets, label, items, initial, false, listener);
    }

    public static SelectRow toggle(Widgets widgets, String label, boolean on, Listener listener) {
        return new SelectRow(widgets, label, new String[] {"Off", "On"}, on ? 1 : 0, true, listener);
    }

    private SelectRow(Widgets widgets, String label, String[] items, int initial, boolean boolRow, Listener listener) {
        super(widgets.context());
        this.widgets = widgets;
        this.items = items;
        this.boolRow = boolRow;
        this.listener = listener;
        // Clamped like clamp(): with three items, an initial of 5 gives 2 and -1 gives 0.
        this.position = Math.min(Math.max(0, initial), items.length - 1);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(widgets.dp(54));
        setPadding(widgets.dp(16), 0, widgets.dp(10), 0);
        setLayoutParams(new LayoutParams(-1, -2));
        ((LayoutParams) getLayoutParams()).topMargin = widgets.dp(8);
        widgets.focusable(this);
        setBackground(widgets.fillBackground());

        key = new TextView(getContext());
        key.setText(label.toUpperCase(Locale.ROOT));
        key.setTypeface(widgets.fonts().heading);
        key.setTextSize(17f);
        key.setLetterSpacing(0.05f);
        key.setTextColor(-2304574);
        key.setSingleLine(true);
        key.setEllipsize(TextUtils.TruncateAt.END);
        addView(key, new LayoutParams(0, -2, 1f));

        value = new TextView(getContext());
        value.setTypeface(widgets.fonts().bodyBold);
        value.setTextSize(19f);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addView(value, new LayoutParams(0, -2, 0.55f));

        chevronPrev = chevron("‹");
        chevronNext = chevron("›");
        addView(chevronPrev, new LayoutParams(widgets.dp(26), -2));
        addView(chevronNext, new LayoutParams(widgets.dp(26), -2));
        // Hidden on a boolean row because left and right both just flip the value, so there is
        // nothing to step through.
        if (boolRow) {
            chevronPrev.setVisibility(GONE);
            chevronNext.setVisibility(GONE);
        }

        updateValue();

        setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is handled. Other keys return false, so up and down still move focus
            // between rows.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // A disabled row lets keys pass through instead of consuming them.
            if (!isEnabled()) return false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (boolRow) toggle();
                    else step(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (boolRow) toggle();
                    else step(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    activate();
                    return true;
                default:
                    return false;
            }
        });
        // A touch click does the same as OK: toggle a boolean row, otherwise step forward.
        setOnClickListener(v -> activate());
        chevronPrev.setOnClickListener(v -> step(-1));
        chevronNext.setOnClickListener(v -> step(1));
    }

    public int selected() {
        return position;
    }

    /**
     * Sets the position without calling the listener; the index is clamped, not wrapped.
     */
    public void select(int index) {
        position = clamp(index);
        updateValue();
    }

    /**
     * On a stepper row this is true whenever the second item is chosen.
     */
    public boolean on() {
        return position == 1;
    }

    /**
     * Does not call the listener, so code can sync the row with stored state without triggering a
     * save.
     */
    public void set(boolean on) {
        position = on ? 1 : 0;
        updateValue();
    }

    /**
     * Chevrons show only for a non-boolean row with more than one item. For example, a one-item
     * list hides them, since stepping would land on the same value.
     */
    public void items(String[] items, int index) {
        this.items = items;
        this.position = clamp(index);
        boolean stepping = this.items.length > 1 && !boolRow;
        chevronPrev.setVisibility(stepping ? VISIBLE : GONE);
        chevronNext.setVisibility(stepping ? VISIBLE : GONE);
        updateValue();
    }

    public String value() {
        return items[position];
    }

    public boolean isOnOffRow() {
        return boolRow;
    }

    public void setRowEnabled(boolean enabled) {
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.45f);
        key.setEnabled(enabled);
        value.setEnabled(enabled);
        chevronPrev.setEnabled(enabled);
        chevronNext.setEnabled(enabled);
    }

    private void activate() {
        if (!isEnabled()) return;
        if (boolRow) toggle();
        else step(1);
    }

    /**
     * Flips between 0 and 1 whatever the array holds; it is used only for boolean rows.
     */
    private void toggle() {
        position = position == 1 ? 0 : 1;
        updateValue();
        if (listener != null) listener.onChanged(this);
    }

    private void step(int delta) {
        if (items.length == 0) return;
        // Wraps around: with three items, -1 from 0 gives (0-1+3)%3 = 2 and +1 from 2 gives 0.
        // Adding items.length keeps the left side non-negative for a delta of -1.
        position = (position + delta + items.length) % items.length;
        updateValue();
        if (listener != null) listener.onChanged(this);
    }

    private int clamp(int index) {
        return Math.min(Math.max(0, index), items.length - 1);
    }

    private void updateValue() {
        value.setText(items[position]);
        // Boolean rows use one color for On and another for Off; stepper rows use one fixed color.
        if (boolRow) {
            value.setTextColor(position == 1 ? -1519981 : -6577754);
        } else {
            value.setTextColor(-2304574);
        }
    }

    private TextView chevron(String glyph) {
        TextView view = new TextView(getContext());
        view.setText(glyph);
        view.setTypeface(widgets.fonts().bodyBold);
        view.setTextSize(22f);
        view.setTextColor(-3561119);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
