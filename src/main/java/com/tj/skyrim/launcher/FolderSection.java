package com.tj.skyrim.launcher;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Skyrim-folder section of the launcher page: pick the folder, show readiness, and request
 * All files access. This class fills the page with the folder controls and answers readiness.
 */
public final class FolderSection implements LauncherWindow.Content {

    /** The actions handled by the host: choosing the folder and requesting All files access. */
    public interface Listener {
        void onChooseFolderRequested();
        void onAllFilesRequested();
    }

    private final Widgets widgets;
    private final LauncherSettings settings;
    private final FolderCheck check;
    private final StorageAccess storage;
    private final Listener listener;

    private TextView pathText;
    private TextView detailText;
    private View chooseButton;
    private View allFilesButton;
    /**
     * Starts empty, so ready() returns true until refresh() runs for the first time.
     */
    private List<String> problems = new ArrayList<>();

    public FolderSection(Widgets widgets, LauncherSettings settings, FolderCheck check,
                         StorageAccess storage, Listener listener) {
        this.widgets = widgets;
        this.settings = settings;
        this.check = check;
        this.storage = storage;
        this.listener = listener;
    }

    @Override
    public void build(LinearLayout page) {
        buildInto(page);
    }

    /** Fills {@code page} with the folder controls. */
    public void buildInto(LinearLayout page) {
        pathText = widgets.text(page, "", 16, false);
        detailText = widgets.text(page, "", 14, false);
        detailText.setTextColor(widgets.hintColor());
        chooseButton = widgets.actionButton(page, "Choose Skyrim folder",
                v -> listener.onChooseFolderRequested());
        allFilesButton = widgets.actionButton(page, "All files access",
                v -> listener.onAllFilesRequested());
        // Runs last so the texts and the All files button reflect the current folder as soon as
        // the page is built.
        refresh();
    }

    @Override
    public View initialFocus() {
        return chooseButton;
    }

    /** Re-checks the chosen folder and redraws. */
    public void refresh() {
        String picked = settings.folder();
        // Recomputed before the null check, so ready(), problems() and statusLine() stay current
        // even when the page has not been built.
        problems = check.problems(picked);
        if (pathText == null) return;
        pathText.setText(picked == null
                ? "No folder chosen yet. Put your Skyrim Data folder anywhere outside Android/data,"
                        + " e.g. Internal storage/Skyrim/Data, then choose Internal storage/Skyrim here."
                : picked);
        detailText.setText(problems.isEmpty()
                ? "Ready - everything the port needs is here."
                : String.join("\n", problems));
        detailText.setTextColor(problems.isEmpty() ? widgets.okColor() : widgets.badColor());
        // The All files button is shown only while that access is missing.
        allFilesButton.setVisibility(storage.allFilesGranted() ? View.GONE : View.VISIBLE);
    }

    public boolean ready() {
        return problems.isEmpty();
    }

    /** The current readiness complaints; empty means the folder is usable. */
    public List<String> problems() {
        return problems;
    }

    /** A one-line summary of what the folder still needs. */
    public String statusLine() {
        return problems.isEmpty() ? "Skyrim ready" : "Not ready: " + String.join(", ", problems);
    }

    /** Shows an error in the detail text line. */
    public void error(String message) {
        // Messages sent before the page is built are dropped.
        if (detailText != null) {
            detailText.setText(message);
            detailText.setTextColor(widgets.badColor());
        }
    }

    /** Shows a message in the detail text line, colored as good or bad news. */
    public void note(String message, boolean ok) {
        // Like error(), this does nothing before the page is built.
        if (detailText != null) {
            detailText.setText(message);
            detailText.setTextColor(ok ? widgets.okColor() : widgets.badColor());
        }
    }

    @Override
    public CharSequence title() {
        return "Folder";
    }
}
