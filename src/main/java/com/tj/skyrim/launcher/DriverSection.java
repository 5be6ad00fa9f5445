/*
 * Builds the GPU driver controls and keeps them in step with DriverRegistry. In the stepper, index
 * 0 is the "System driver" entry and index i ≥ 1 is registry.drivers().get(i - 1); saveSelection,
 * selectedDriver and selectedIndex all depend on that offset. Each stepper change is saved to the
 * registry at once, and refresh rescans the disk before rebuilding the items. An install starts
 * when the host's Listener picks a zip and passes it to onZipPicked. The stepper and status line
 * exist only after build, which is why refresh, onZipPicked and updateStatus check them for null.
 */
package com.tj.skyrim.launcher;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * GPU driver section of the launcher page: pick among installed Turnip/Mr. Purple driver
 * packages, see the active selection in a status line, and install/remove drivers.
 */
public final class DriverSection implements LauncherWindow.Content {

    /** Asks the host to pick a driver zip; the result comes back through {@link #onZipPicked}. */
    public interface Listener {
        void onChooseZipRequested();
    }

    private static final String SYSTEM_DRIVER = "System driver";

    private final Widgets widgets;
    private final DriverRegistry registry;
    private final Listener listener;

    private SelectRow driverRow;
    private TextView status;

    public DriverSection(Widgets widgets, DriverRegistry registry, Listener listener) {
        this.widgets = widgets;
        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public void build(LinearLayout page) {
        status = widgets.text(page, "", 14, false);
        status.setTextColor(widgets.hintColor());
        // The choice is saved before the status is redrawn, so updateStatus reads the new index;
        // the saved selection therefore always follows the visible row.
        driverRow = SelectRow.stepper(widgets, "Driver", labels(), selectedIndex(), row -> {
            saveSelection(row.selected());
            updateStatus();
        });
        page.addView(driverRow);
        widgets.actionButton(page, "Choose driver zip", v -> listener.onChooseZipRequested());
        widgets.actionButton(page, "Remove selected driver", v -> removeSelected());
        updateStatus();
    }

    @Override
    public View initialFocus() {
        return driverRow;
    }

    /** Rescans the registry and rebuilds the stepper (after an install or a removal). */
    public void refresh() {
        registry.refresh();
        if (driverRow != null) {
            // The items are rebuilt from the fresh scan because an install or removal shifts
            // positions; a new driver that sorts first moves every other driver up one index.
            driverRow.items(labels(), selectedIndex());
            updateStatus();
        }
    }

    /** The driver currently chosen in the stepper, or null for "System driver". */
    public Driver selectedDriver() {
        // Before build there is no stepper, so the index comes from the saved selection instead.
        int i = driverRow != null ? driverRow.selected() : selectedIndex();
        List<Driver> installed = registry.drivers();
        // Index 0 and any index past the list give null; with two drivers installed, index 2 gives
        // drivers().get(1).
        return (i <= 0 || i > installed.size()) ? null : installed.get(i - 1);
    }

    /** Installs a picked driver zip and reflects the outcome in the status line. */
    public void onZipPicked(Uri uri, ContentResolver resolver) {
        DriverRegistry.InstallResult installed = registry.install(uri, resolver);
        // refresh runs on failure too, so the stepper matches the disk; the status text it sets
        // through updateStatus is then replaced by the install outcome.
        refresh();
        if (status != null) {
            status.setTextColor(installed.driver == null ? widgets.badColor() : widgets.okColor());
            status.setText(installed.driver == null
                    ? installed.error
                    : "Installed " + installed.driver.label + " - applies on the next Play.");
        }
    }

    private void saveSelection(int i) {
        List<Driver> installed = registry.drivers();
        registry.select(i > 0 && i <= installed.size() ? installed.get(i - 1) : null);
    }

    private void removeSelected() {
        Driver selected = selectedDriver();
        // The registry clears the saved selection when it removes the chosen driver, so the
        // refresh below puts the stepper back on "System driver" at index 0.
        if (selected != null) registry.remove(selected);
        refresh();
    }

    private void updateStatus() {
        if (status == null) return;
        Driver selected = selectedDriver();
        status.setTextColor(widgets.hintColor());
        status.setText(selected == null
                ? "Turnip / Mr. Purple driver zips (the same ones emulators use). The system driver"
                        + " is used; a picked one applies on the next Play."
                : "GPU driver: " + selected.label + "  (applies on the next Play)");
    }

    @Override
    public CharSequence title() {
        return "GPU driver";
    }

    private String[] labels() {
        List<String> labels = new ArrayList<>();
        labels.add(SYSTEM_DRIVER);
        for (Driver d : registry.drivers()) labels.add(d.label);
        return labels.toArray(new String[0]);
    }

    private int selectedIndex() {
        // A saved name that no longer matches an installed directory makes selected() null, which
        // lands on index 0; a match returns its position plus one to skip the "System driver" row.
        Driver selected = registry.selected();
        if (selected == null) return 0;
        for (int i = 0; i < registry.drivers().size(); i++)
            if (registry.drivers().get(i).dirName().equals(selected.dirName())) return i + 1;
        return 0;
    }
}
