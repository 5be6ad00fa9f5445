/*
 * Builds the Support tab as two groups, logs and character face, each a header, an explanation and
 * a button that only forwards the tap to the Listener. The owner does the work and reports the
 * outcome back through exported, failed, faceRepairEnabled and faceRepairFailed, which colour a
 * status line green or red. Those report methods do nothing until build has created the views.
 */
package com.tj.skyrim.launcher;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Support actions: log export and character repair. */
public final class SupportSection implements LauncherWindow.Content {
    /**
     * Both callbacks fire from button clicks; this tab does none of the work itself.
     */
    public interface Listener {
        void onExportLogsRequested();

        void onRepairFaceRequested();
    }

    private final Widgets widgets;
    private final Listener listener;

    /**
     * Null until build runs; the report methods return early on null, so results that arrive
     * before the tab is built are dropped.
     */
    private View exportButton;
    private TextView status;
    private View repairButton;
    private TextView faceStatus;

    public SupportSection(Widgets widgets, Listener listener) {
        this.widgets = widgets;
        this.listener = listener;
    }

    @Override
    public CharSequence title() {
        return "Support";
    }

    @Override
    public void build(LinearLayout content) {
        TextView header = widgets.text(content, "Logs", 15, true);
        header.setTextColor(0xffC9A961);
        widgets.text(content,
                "A bug report needs the game log, the last exit report and "
                        + "the graphics settings. Export logs writes them into "
                        + "one zip inside the game's port folder and tells you "
                        + "the path.",
                14, false);
        exportButton = widgets.actionButton(content, "Export logs", v ->
                listener.onExportLogsRequested());
        status = widgets.text(content, "", 13, false);
        status.setTextColor(widgets.hintColor());

        TextView faceHeader = widgets.text(content, "Character face", 15, true);
        faceHeader.setTextColor(0xffC9A961);
        // The top padding separates the face group from the logs group above it.
        faceHeader.setPadding(0, widgets.dp(12), 0, 0);
        widgets.text(content,
                "Skyrim can lose the character's face colours (a dark or brown "
                        + "face) after the character becomes a vampire. The port "
                        + "keeps the last good colours when the game rebuilds the "
                        + "face, and Repair character face also writes a dump of "
                        + "the texture for a report.\n\n"
                        + "If a save is already dark, Repair character face also "
                        + "opens the game's race menu once, after the next load. "
                        + "Confirm it with X without changing the race and then "
                        + "save: the head is rebuilt from your character's own "
                        + "data and the button switches itself off. Tap it again "
                        + "if the face comes back dark. Continue loads the newest "
                        + "save in the folder, so save before using it. If the menu "
                        + "does not answer, close the console first with the "
                        + "keyboard button.",
                14, false);
        faceStatus = widgets.text(content, "", 13, false);
        faceStatus.setTextColor(widgets.hintColor());
        repairButton = widgets.actionButton(content,
                "Repair character face", v -> listener.onRepairFaceRequested());
    }

    /**
     * Shows the zip's absolute path in the success colour.
     */
    public void exported(File zip) {
        if (status == null) {
            return;
        }
        status.setTextColor(widgets.okColor());
        status.setText("Saved " + zip.getAbsolutePath());
    }

    /**
     * Shows the reason as given, in the failure colour.
     */
    public void failed(String reason) {
        if (status == null) {
            return;
        }
        status.setTextColor(widgets.badColor());
        status.setText(reason);
    }

    /**
     * The dump path is textureDir plus texdump: a textureDir of /a/b gives /a/b/texdump.
     */
    public void faceRepairEnabled(File textureDir) {
        if (faceStatus == null) {
            return;
        }
        faceStatus.setTextColor(widgets.okColor());
        faceStatus.setText("Ready for the next launch. The texture dump goes to "
                + new File(textureDir, "texdump").getAbsolutePath()
                + " and is included in Export logs after you play.");
    }

    /**
     * Shows the reason as given, in the failure colour, in the face status line rather than the
     * log one.
     */
    public void faceRepairFailed(String reason) {
        if (faceStatus == null) {
            return;
        }
        faceStatus.setTextColor(widgets.badColor());
        faceStatus.setText(reason);
    }

    @Override
    public View initialFocus() {
        return exportButton;
    }
}
