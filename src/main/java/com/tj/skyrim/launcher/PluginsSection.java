/*
 * Shows the plugins held by a PluginRegistry as rows in a host LinearLayout: each row is an On/Off
 * toggle, plus up and down arrow buttons unless the plugin is an official master. build and
 * buildInto store the host and render it, and reload re-reads the registry and re-renders only
 * once a host exists. Toggling or moving a plugin saves the registry at once. A move rebuilds
 * every row, then puts focus back on the pressed arrow in the plugin's new row. host and firstRow
 * are shared between render, move and initialFocus.
 */
package com.tj.skyrim.launcher;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class PluginsSection implements LauncherWindow.Content {
    private final Widgets widgets;
    private final PluginRegistry registry;
    /**
     * Null until buildInto runs; render does nothing while it is null, so reload before build only
     * refreshes the registry.
     */
    private LinearLayout host;
    /**
     * Rebuilt on every render; always-on rows are skipped because they are disabled and cannot act
     * on input.
     */
    private View firstRow;

    public PluginsSection(Widgets widgets, PluginRegistry registry) {
        this.widgets = widgets;
        this.registry = registry;
    }

    @Override
    public CharSequence title() {
        return "Plugins";
    }

    @Override
    public void build(LinearLayout root) {
        buildInto(root);
    }

    public void buildInto(LinearLayout root) {
        this.host = root;
        render();
    }

    @Override
    public View initialFocus() {
        return firstRow;
    }

    public void reload() {
        registry.reload();
        if (host != null) render();
    }

    public void persist() {
        registry.save();
    }

    /**
     * A new list, but the Plugin objects in it are the registry's own, so changing a field on one
     * changes the registry entry.
     */
    public List<Plugin> snapshot() {
        return new ArrayList<>(registry.plugins());
    }

    private void render() {
        if (host == null) return;
        host.removeAllViews();
        // Stays null when no row can take focus, so initialFocus then returns null.
        firstRow = null;
        if (registry.isEmpty()) {
            widgets.text(host, "No .esm/.esp in Data (choose the folder first)", 14, false)
                    .setTextColor(widgets.hintColor());
            return;
        }
        // Rows are added in registry order, so child i of host is plugin i's row; move depends on
        // this when it finds the new row by index.
        for (int i = 0; i < registry.plugins().size(); i++) addRow(i);
    }

    private void addRow(int index) {
        Plugin plugin = registry.plugins().get(index);
        LinearLayout line = new LinearLayout(widgets.context());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(-1, -2);
        lineLp.topMargin = widgets.dp(8);

        // An always-on plugin shows On even if its on flag is false, and the early return keeps a
        // change from being stored for it.
        SelectRow row = SelectRow.toggle(widgets, plugin.name, plugin.on || plugin.alwaysOn(),
                selected -> {
                    if (plugin.alwaysOn()) return;
                    plugin.on = selected.on();
                    registry.save();
                });
        if (plugin.alwaysOn()) row.setRowEnabled(false);
        line.addView(row, new LinearLayout.LayoutParams(0, -2, 1f));
        if (firstRow == null && !plugin.alwaysOn()) firstRow = row;

        if (!plugin.officialMaster()) {
            // The index is captured at render time; it stays correct because every move re-renders
            // all rows with fresh indices. Up passes -1, toward the top of the list.
            line.addView(arrow("\u25b2", index, -1), new LinearLayout.LayoutParams(widgets.dp(46), -2));
            line.addView(arrow("\u25bc", index, 1), new LinearLayout.LayoutParams(widgets.dp(46), -2));
        }
        host.addView(line, lineLp);
    }

    private Button arrow(String glyph, int index, int delta) {
        return widgets.compactButton(glyph, v -> move(index, delta));
    }

    private void move(int index, int delta) {
        Plugin moved = registry.plugins().get(index);
        registry.move(index, delta);
        registry.save();
        render();
        // The plugin's own row, where it is now; a refused move leaves it at index.
        int target = registry.plugins().indexOf(moved);
        if (target < 0 || target >= host.getChildCount()) return;
        LinearLayout line = (LinearLayout) host.getChildAt(target);
        // Keep focus on the same arrow button in the plugin's new row.
        View control = line.getChildAt(delta < 0 ? 1 : 2);
        if (control != null) control.requestFocus();
    }
}
