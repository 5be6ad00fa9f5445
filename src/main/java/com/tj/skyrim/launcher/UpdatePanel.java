/*
 * Builds a hidden card in the top-right corner of a root layout and keeps its labels and buttons
 * in step with the update flow. The activity pushes state through setRelease, downloading,
 * downloaded, verifying, progress and error. Most of these change the flags and call refreshUi,
 * which rewrites the labels from release and the flags; progress and verifying write text directly
 * instead. The action button's click turns the current flags into exactly one listener call:
 * download, install or open the release page. Nothing is shown or relabelled until a release has
 * been set.
 */
package com.tj.skyrim.launcher;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The in-launcher update surface: a themed card anchored to the top-right corner.
 * Pure UI, no I/O. The activity feeds it state and reacts to a small listener.
 */
public final class UpdatePanel {
    public interface Listener {
        /** The user asked to download the update now. */
        void onDownloadRequested();

        /** The file is downloaded and the user asked to install it. */
        void onInstallRequested();

        /** The user asked to open the release page. */
        void onOpenReleaseRequested();
    }

    private final Widgets widgets;
    private final LinearLayout card;
    private final TextView version;
    private final TextView notes;
    private final TextView progress;
    private final Button action;
    private final Button open;
    private final Listener listener;

    /**
     * Stays null until setRelease, and while it is null, show, refreshUi and the action button do
     * nothing.
     */
    private UpdateChecker.Release release;
    /**
     * The setters keep these flags apart: turning one on clears the others. error clears
     * downloading and verifying but keeps downloaded.
     */
    private boolean downloading;
    private boolean downloaded;
    private boolean verifying;
    /**
     * Shown in the bad color by refreshUi. It is cleared when a download, a verification or a
     * completed download begins.
     */
    private String error;

    public UpdatePanel(Activity activity, Widgets widgets, ViewGroup root, Listener listener) {
        this.widgets = widgets;
        this.listener = listener;

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(widgets.dp(24), widgets.dp(20), widgets.dp(24), widgets.dp(20));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Widgets.SURFACE);
        background.setCornerRadius(widgets.dp(14));
        background.setStroke(widgets.dp(2), Widgets.GOLD);
        card.setBackground(background);
        card.setVisibility(View.GONE);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The width is what the screen leaves after dp(436), capped at dp(480) and never below
        // dp(280). The height leaves dp(112), capped at dp(560) and floored at dp(260). On a
        // narrow screen the floor wins even if the card then overlaps other content.
        int width = Math.max(widgets.dp(280),
                Math.min(screenWidth - widgets.dp(436), widgets.dp(480)));
        int height = Math.max(widgets.dp(260),
                Math.min(screenHeight - widgets.dp(112), widgets.dp(560)));
        FrameLayout.LayoutParams cardParams =
                new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.RIGHT);
        cardParams.topMargin = widgets.dp(24);
        cardParams.rightMargin = widgets.dp(48);
        root.addView(card, cardParams);

        TextView heading = new TextView(activity);
        heading.setText("New update");
        heading.setTypeface(widgets.fonts().heading);
        heading.setTextSize(22.0f);
        heading.setLetterSpacing(0.04f);
        heading.setTextColor(Widgets.GOLD);
        card.addView(heading, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        version = new TextView(activity);
        version.setTypeface(widgets.fonts().body);
        version.setTextSize(14.0f);
        version.setTextColor(Widgets.TEXT_DIM);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        versionParams.topMargin = widgets.dp(6);
        card.addView(version, versionParams);

        ScrollView notesScroll = new ScrollView(activity);
        notesScroll.setFocusable(false);
        notes = new TextView(activity);
        notes.setTypeface(widgets.fonts().body);
        notes.setTextSize(13.0f);
        notes.setTextColor(Widgets.TEXT);
        notesScroll.addView(notes, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the notes whatever space the fixed rows leave, so long
        // notes scroll instead of pushing the buttons off the card.
        LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        notesParams.topMargin = widgets.dp(10);
        card.addView(notesScroll, notesParams);

        progress = new TextView(activity);
        progress.setTypeface(widgets.fonts().body);
        progress.setTextSize(13.0f);
        progress.setTextColor(Widgets.TEXT_DIM);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = widgets.dp(8);
        card.addView(progress, progressParams);

        // Taps are ignored while there is no release or while a download or check is running, even
        // though refreshUi keeps the button enabled then. Otherwise the flags choose install, then
        // the release page when there is no .apk URL, then download.
        action = widgets.updateButton("Download update", view -> {
            if (release == null || downloading || verifying) return;
            if (downloaded) {
                listener.onInstallRequested();
            } else if (release.apkUrl.isEmpty()) {
                listener.onOpenReleaseRequested();
            } else {
                listener.onDownloadRequested();
            }
        });
        card.addView(action, widgets.paneRow());
        open = widgets.actionButton(card, "Open release page", view -> listener.onOpenReleaseRequested());
        // No release is set yet, so this returns at once; the real labels arrive with setRelease.
        refreshUi();
    }

    public boolean isVisible() {
        return card.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Returning when already visible keeps the entry animation from restarting. The card
        // starts transparent and dp(24) to the right, then fades and slides into place over 200
        // ms.
        if (release == null || isVisible()) return;
        card.setVisibility(View.VISIBLE);
        card.setAlpha(0f);
        card.setTranslationX(widgets.dp(24));
        card.animate().alpha(1.0f).translationX(0.0f).setDuration(200).start();
    }

    public void hide() {
        card.setVisibility(View.GONE);
    }

    public void setFocusable(boolean focusable) {
        // Never focusable in touch mode, so a tap acts at once instead of first taking focus.
        action.setFocusable(focusable);
        action.setFocusableInTouchMode(false);
        open.setFocusable(focusable);
        open.setFocusableInTouchMode(false);
    }

    public void setRelease(UpdateChecker.Release release) {
        this.release = release;
        refreshUi();
    }

    /**
     * Turning the flag on resets downloaded, verifying and error, so a retry starts without the
     * old message.
     */
    public void downloading(boolean value) {
        downloading = value;
        if (value) {
            downloaded = false;
            verifying = false;
            error = null;
        }
        refreshUi();
    }

    public void downloaded(boolean value) {
        downloaded = value;
        if (value) {
            downloading = false;
            verifying = false;
            error = null;
        }
        refreshUi();
    }

    /**
     * Writes the labels without calling refreshUi, so they stay until the next setter redraws.
     * Meanwhile the verifying flag makes the action button ignore taps.
     */
    public void verifying() {
        verifying = true;
        error = null;
        action.setText("Checking update...");
        action.setAlpha(0.65f);
        progress.setText("Checking the update file...");
        progress.setTextColor(Widgets.TEXT_DIM);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the progress line, not the flags. For example, 5,242,880 of 20,971,520 bytes
     * gives 25% and "5.0 MB of 20.0 MB". A total of 0 or less shows only the bytes so far, and min
     * keeps the percent at most 100.
     */
    public void progress(long downloaded, long total) {
        if (total > 0) {
            int percent = (int) Math.min(100, downloaded * 100 / total);
            progress.setText(String.format(Locale.ROOT, "Downloading... %d%% (%s of %s)",
                    percent, size(downloaded), size(total)));
        } else {
            progress.setText("Downloading... " + size(downloaded));
        }
        progress.setTextColor(Widgets.TEXT_DIM);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * downloaded is left as it was, so after a finished download the error appears under Install
     * update, and otherwise under the download button.
     */
    public void error(String reason) {
        error = reason;
        downloading = false;
        verifying = false;
        refreshUi();
    }

    private void refreshUi() {
        if (release == null) return;
        // Pairs the installed version from widgets with the new tag, e.g. "v1.2  →  1.3".
        version.setText("v" + widgets.versionName() + "  →  " + release.version);
        notes.setText(plainNotes(release.notes));
        open.setVisibility(release.htmlUrl.isEmpty() ? View.GONE : View.VISIBLE);

        // downloading is checked before downloaded. The last branch covers both the idle state and
        // a failure before any download finished.
        if (downloading) {
            action.setText("Downloading...");
            action.setEnabled(true);
            action.setAlpha(0.65f);
            progress.setVisibility(View.VISIBLE);
            progress.setTextColor(Widgets.TEXT_DIM);
            if (error == null) {
                progress.setText("Starting download...");
            }
        } else if (downloaded) {
            action.setText("Install update");
            action.setEnabled(true);
            action.setAlpha(1.0f);
            progress.setVisibility(View.VISIBLE);
            if (error != null) {
                progress.setText(error);
                progress.setTextColor(Widgets.BAD_COLOR);
            } else {
                progress.setText("Download complete. Tap Install update.");
                progress.setTextColor(Widgets.OK_COLOR);
            }
        } else {
            // The label matches the click handler's choice. A known size is appended, such as
            // "Download update (48.3 MB)".
            action.setText(release.apkUrl.isEmpty()
                    ? "Open release page"
                    : release.apkSize > 0
                    ? "Download update (" + size(release.apkSize) + ")"
                    : "Download update");
            action.setEnabled(true);
            action.setAlpha(1.0f);
            if (error != null) {
                progress.setText(error);
                progress.setTextColor(Widgets.BAD_COLOR);
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }

    /** Converts the GitHub body (markdown) into a compact plain-text preview. */
    private static String plainNotes(String body) {
        if (body == null || body.trim().isEmpty()) {
            return "See the release page for the patch notes.";
        }
        StringBuilder text = new StringBuilder();
        for (String line : body.split("\n")) {
            String clean = line.trim();
            // Removes the whole run of leading # marks, so "## Fixes" becomes "Fixes".
            if (clean.startsWith("#")) {
                int i = 0;
                while (i < clean.length() && clean.charAt(i) == '#') i++;
                clean = clean.substring(i).trim();
            }
            // Only "- " and "* " markers become bullets. Blank lines stay as empty lines, and the
            // final trim removes them only at the ends.
            if (clean.startsWith("- ") || clean.startsWith("* ")) {
                clean = "• " + clean.substring(2);
            }
            text.append(clean).append('\n');
        }
        return text.toString().trim();
    }

    private static String size(long bytes) {
        // Sizes of zero or less read as 0 MB. Others are divided by 1,048,576 with one decimal,
        // and Locale.ROOT keeps the dot separator, so 1,572,864 bytes gives "1.5 MB".
        if (bytes <= 0) return "0 MB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
