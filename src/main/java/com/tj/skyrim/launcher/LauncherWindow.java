/*
 * Builds a modal tabbed window as an overlay on the given root. The overlay holds a dimming scrim
 * that closes the window when tapped and a centred panel with a tab bar, an underline strip, a
 * divider and a content area. Each Content gives a tab title, fills its own pane inside a
 * ScrollView once per tab set, and names the view to focus first. open and prepare rebuild the
 * tabs only when handed different Content objects. show switches panes and restores the focus
 * remembered for each tab, and the Listener gets the tab index on open and close.
 */
package com.tj.skyrim.launcher;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LauncherWindow {

    public interface Content {
        CharSequence title();
        void build(LinearLayout pane);
        View initialFocus();
    }

    public interface Listener {
        void onWindowOpened(int tab);
        void onWindowClosed(int tab);
    }

    /**
     * Caps on the panel size. On smaller screens the panel takes the screen size minus 48 dp in
     * each dimension instead.
     */
    private static final int MAX_WINDOW_W_DP = 1088;
    private static final int MAX_WINDOW_H_DP = 768;
    private static final int TAB_BAR_DP = 64;

    private final Activity activity;
    private final Widgets widgets;
    private final FrameLayout overlay;
    private final LinearLayout panel;
    private final LinearLayout tabBar;
    private final LinearLayout underlineBar;
    private final FrameLayout contentHost;
    /**
     * Parallel lists indexed by tab. After buildTabs, contents, labels, underlines, scroll views
     * and panes all have the same length.
     */
    private final List<Content> contents = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private final List<View> underlines = new ArrayList<>();
    private final List<ScrollView> paneViews = new ArrayList<>();
    private final List<LinearLayout> panes = new ArrayList<>();
    /**
     * For each tab, the view inside its pane that had focus when the user left it; show restores
     * it.
     */
    private final Map<Integer, View> lastFocus = new HashMap<>();

    private Listener listener;
    /**
     * Index of the shown tab, or -1 after a rebuild or a close; close() uses -1 to ignore repeated
     * calls.
     */
    private int current = -1;

    public LauncherWindow(Activity activity, Widgets widgets, ViewGroup root) {
        this.activity = activity;
        this.widgets = widgets;

        overlay = new FrameLayout(activity);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The elevation draws the overlay above the other children of root.
        overlay.setElevation(widgets.dp(20));
        overlay.setVisibility(View.GONE);

        View scrim = new View(activity);
        scrim.setBackgroundColor(0x99000000);
        // Not focusable, so gamepad focus never lands on the scrim; a tap on it closes the window.
        scrim.setFocusable(false);
        scrim.setOnClickListener(v -> close());
        overlay.addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Widgets.SURFACE);
        panelBg.setCornerRadius(widgets.dp(14));
        panelBg.setStroke(widgets.dp(2), Widgets.BORDER);
        panel.setBackground(panelBg);
        panel.setElevation(widgets.dp(12));
        // Starts as wrap-content; sizePanel sets the real width and height on each open.
        overlay.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        tabBar = new LinearLayout(activity);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(0x1AD9D9D9);
        panel.addView(tabBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                widgets.dp(TAB_BAR_DP)));

        underlineBar = new LinearLayout(activity);
        underlineBar.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(underlineBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                widgets.dp(3)));

        View divider = new View(activity);
        divider.setBackgroundColor(Widgets.BORDER);
        panel.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                widgets.dp(2)));

        contentHost = new FrameLayout(activity);
        // Zero height with weight 1 lets the content area fill what the 64 dp tab bar, the 3 dp
        // underline strip and the 2 dp divider leave free.
        panel.addView(contentHost, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));

        root.addView(overlay);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds the tabs without showing anything, so a later open with the same list reuses the
     * panes already built.
     */
    public void prepare(List<Content> newContents) {
        if (sameTabs(newContents)) return;
        rebuildTabs(newContents);
    }

    public void open(List<Content> newContents, int tab) {
        if (!sameTabs(newContents)) {
            rebuildTabs(newContents);
        }
        // Forgets the remembered focus for the tab being opened, so it starts at its initialFocus;
        // other tabs keep theirs.
        lastFocus.remove(tab);
        // Reads the display metrics again on each open, so the panel follows the current screen
        // size.
        sizePanel();
        overlay.setVisibility(View.VISIBLE);
        // Fades the overlay in and grows the panel from 94% scale over 180 ms.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(180).start();
        panel.setAlpha(0f);
        panel.setScaleX(0.94f);
        panel.setScaleY(0.94f);
        panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        show(tab);
        if (listener != null) listener.onWindowOpened(tab);
    }

    /**
     * Compares by identity: the same Content objects in the same order. Equal but distinct objects
     * force a rebuild.
     */
    private boolean sameTabs(List<Content> newContents) {
        if (contents.size() != newContents.size()) {
            return false;
        }
        for (int i = 0; i < newContents.size(); i++) {
            if (contents.get(i) != newContents.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops all views, remembered focus and the current index, then calls build on every Content
     * again to make new panes.
     */
    private void rebuildTabs(List<Content> newContents) {
        current = -1;
        contents.clear();
        tabs.clear();
        underlines.clear();
        paneViews.clear();
        panes.clear();
        lastFocus.clear();
        tabBar.removeAllViews();
        underlineBar.removeAllViews();
        contentHost.removeAllViews();
        contents.addAll(newContents);
        buildTabs();
    }

    public void close() {
        // The overlay stays VISIBLE until the 120 ms fade ends, so isOpen() is still true during
        // it; current is already -1 then, and a second close() does nothing.
        if (!isOpen() || current < 0) return;
        int closing = current;
        current = -1;
        overlay.animate().alpha(0f).setDuration(120).start();
        panel.animate().alpha(0f).scaleX(0.95f).scaleY(0.95f).setDuration(120)
                .withEndAction(() -> overlay.setVisibility(View.GONE))
                .start();
        if (listener != null) listener.onWindowClosed(closing);
    }

    /**
     * Wraps around: with 3 tabs, next from 2 goes to 0, and previous from 0 goes to (0-1+3)%3 = 2.
     * Both return false when the window is not open or has fewer than two tabs.
     */
    public boolean next() {
        if (!isOpen() || contents.size() < 2) return false;
        show((current + 1) % contents.size());
        return true;
    }

    public boolean previous() {
        if (!isOpen() || contents.size() < 2) return false;
        show((current - 1 + contents.size()) % contents.size());
        return true;
    }

    /**
     * Ignores indices out of range. It saves the focus of the tab being left, dims the inactive
     * labels to 40%, and shows only the active underline and pane before it moves focus.
     */
    public void show(int index) {
        if (index < 0 || index >= contents.size()) return;
        rememberFocus();
        current = index;
        for (int i = 0; i < tabs.size(); i++) {
            boolean active = i == index;
            tabs.get(i).setAlpha(active ? 1f : 0.4f);
            underlines.get(i).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            paneViews.get(i).setVisibility(active ? View.VISIBLE : View.GONE);
        }
        View target = lastFocus.get(index);
        // A remembered view that is no longer attached (it has no parent) falls back to the tab's
        // initialFocus.
        if (target == null || target.getParent() == null) {
            target = contents.get(index).initialFocus();
        }
        if (target != null) target.requestFocus();
    }

    private void buildTabs() {
        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);

            TextView tab = new TextView(activity);
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            widgets.focusable(tab);
            // A copy of i for the click lambda, which needs an effectively final value.
            int index = i;
            tab.setOnClickListener(v -> show(index));
            // Locale.ROOT keeps the upper-casing the same whatever the device language is.
            tab.setText(content.title().toString().toUpperCase(Locale.ROOT));
            tab.setTypeface(widgets.fonts().heading);
            tab.setTextSize(17);
            tab.setLetterSpacing(0.08f);
            tab.setTextColor(Widgets.TEXT);
            tab.setGravity(Gravity.CENTER);
            tabBar.addView(tab);
            tabs.add(tab);

            View underline = new View(activity);
            underline.setBackgroundColor(Widgets.GOLD);
            underline.setVisibility(View.INVISIBLE);
            underlineBar.addView(underline, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            underlines.add(underline);

            ScrollView scroll = new ScrollView(activity);
            // The scroll view takes no focus itself, so focus goes to the controls inside the
            // pane.
            scroll.setFocusable(false);
            LinearLayout pane = new LinearLayout(activity);
            pane.setOrientation(LinearLayout.VERTICAL);
            pane.setPadding(widgets.dp(24), widgets.dp(12), widgets.dp(24), widgets.dp(24));
            scroll.addView(pane, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            scroll.setVisibility(View.GONE);
            contentHost.addView(scroll, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            paneViews.add(scroll);
            panes.add(pane);

            // build runs after the pane is attached inside its scroll view and the content host.
            content.build(pane);
        }
    }

    private void sizePanel() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Takes the smaller of the screen size minus 48 dp and the cap. On a 960 dp wide screen
        // the width is 912 dp, and from 1136 dp upward it stays at 1088 dp.
        int width = Math.min(metrics.widthPixels - widgets.dp(48), widgets.dp(MAX_WINDOW_W_DP));
        int height = Math.min(metrics.heightPixels - widgets.dp(48), widgets.dp(MAX_WINDOW_H_DP));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        params.width = width;
        params.height = height;
        panel.setLayoutParams(params);
    }

    /**
     * Stores the focused view only when it lies inside the current tab's scroll view, so focus on
     * a tab label is not remembered.
     */
    private void rememberFocus() {
        if (current < 0) return;
        View focused = activity.getCurrentFocus();
        if (focused != null && isInside(paneViews.get(current), focused)) {
            lastFocus.put(current, focused);
        }
    }

    /**
     * Walks up the parent chain and returns true as soon as it reaches the container itself.
     */
    private static boolean isInside(ViewGroup container, View child) {
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent == container) return true;
            parent = parent.getParent();
        }
        return false;
    }
}
