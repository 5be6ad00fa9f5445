/*
 * Builds the Game Files page of the launcher window, placing FolderSection's game-folder controls
 * and SteamSection's download controls under two headers, with two removal buttons between them.
 * Both sections report back to this object, which forwards their requests to its own Listener;
 * removal presses reach the same Listener after a two-tap confirmation. The button fields are null
 * until build runs, so before that refresh only updates the folder status, and each refresh clears
 * any armed confirmation. Status, problems, errors and notes pass straight through to
 * FolderSection, and downloadInto and close to SteamSection.
 */
package com.tj.skyrim.launcher;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class GameFilesSection implements LauncherWindow.Content,
        FolderSection.Listener, SteamSection.Listener {
    public interface Listener {
        void onChooseFolderRequested();

        void onAllFilesRequested();

        void onChooseDownloadFolderRequested();

        void onDownloadFinished(String packedPath);

        void onRemoveSteamRequested();

        void onRemoveFolderRequested();
    }

    private final Widgets widgets;
    private final LauncherSettings settings;
    private final Listener listener;
    private final FolderSection folder;
    private final SteamSection steam;

    /**
     * Created in build and null before it, which refresh and resetConfirmations check for.
     */
    private Button removeSteamButton;
    private Button removeFolderButton;
    /**
     * Set by the first tap on the matching button; at most one is true at a time.
     */
    private boolean confirmSteam;
    private boolean confirmFolder;

    public GameFilesSection(Widgets widgets,
                            LauncherSettings settings,
                            FolderCheck folderCheck,
                            StorageAccess storage,
                            Listener listener) {
        this.widgets = widgets;
        this.settings = settings;
        this.listener = listener;
        // Both sections get this object as their listener, so their callbacks arrive at the
        // overrides below.
        folder = new FolderSection(widgets, settings, folderCheck, storage, this);
        steam = new SteamSection(widgets, this);
    }

    @Override
    public CharSequence title() {
        return "Game Files";
    }

    @Override
    public void build(LinearLayout page) {
        header(page, "Game data", 0);
        folder.buildInto(page);
        removeSteamButton = widgets.actionButton(page, "Remove Steam download",
                v -> removePressed(true));
        removeFolderButton = widgets.actionButton(page, "Remove this game folder",
                v -> removePressed(false));
        widgets.text(page,
                "Removal deletes Data and appinfo.bin; port/save (your saves) is kept.",
                12, false).setTextColor(widgets.hintColor());

        header(page, "Steam", 18);
        steam.buildInto(page);
        // Runs once the buttons exist, giving them their initial visibility and labels.
        refresh();
    }

    @Override
    public View initialFocus() {
        return folder.initialFocus();
    }

    /**
     * Updates the folder status and which removal buttons make sense right now,
     * clearing any pending removal confirmation.
     */
    public void refresh() {
        folder.refresh();
        if (removeSteamButton == null) {
            return;
        }
        boolean busy = SteamDownloadState.isRunning();
        String steamFolder = settings.steamFolder();
        String gameFolder = settings.folder();
        // When the game folder is the Steam download folder, only the Steam button is offered for
        // it.
        boolean gameIsSteam = samePath(gameFolder, steamFolder);
        resetConfirmations();
        // Both buttons stay hidden while SteamDownloadState reports a running download.
        removeSteamButton.setVisibility(steamFolder == null || busy ? View.GONE
                : View.VISIBLE);
        removeFolderButton.setVisibility(gameFolder == null || gameIsSteam || busy
                ? View.GONE : View.VISIBLE);
    }

    public boolean ready() {
        return folder.ready();
    }

    public List<String> problems() {
        return folder.problems();
    }

    public String statusLine() {
        return folder.statusLine();
    }

    public void error(String message) {
        folder.error(message);
    }

    public void note(String text, boolean error) {
        folder.note(text, error);
    }

    public void downloadInto(String packedPath) {
        steam.downloadInto(packedPath);
    }

    public void close() {
        steam.close();
    }

    // The first press asks for confirmation; a second press starts the removal.
    private void removePressed(boolean steamData) {
        if (steamData) {
            if (!confirmSteam) {
                // Arming one button disarms the other, label included, so at most one
                // confirmation is pending.
                if (confirmFolder) resetConfirmations();
                confirmSteam = true;
                confirmFolder = false;
                removeSteamButton.setText("Tap again to delete the Steam data");
                removeSteamButton.setTextColor(widgets.badColor());
                return;
            }
            confirmSteam = false;
            // Once disabled, the button comes back only through resetConfirmations, in practice
            // via refresh, because both confirmation flags are already cleared here.
            removeSteamButton.setEnabled(false);
            removeSteamButton.setText("Removing…");
            listener.onRemoveSteamRequested();
        } else {
            if (!confirmFolder) {
                if (confirmSteam) resetConfirmations();
                confirmFolder = true;
                confirmSteam = false;
                removeFolderButton.setText("Tap again to delete the game data");
                removeFolderButton.setTextColor(widgets.badColor());
                return;
            }
            confirmFolder = false;
            removeFolderButton.setEnabled(false);
            removeFolderButton.setText("Removing…");
            listener.onRemoveFolderRequested();
        }
    }

    private void resetConfirmations() {
        confirmSteam = false;
        confirmFolder = false;
        if (removeSteamButton != null) {
            removeSteamButton.setEnabled(true);
            removeSteamButton.setText("Remove Steam download");
            removeSteamButton.setTextColor(widgets.textColor());
        }
        if (removeFolderButton != null) {
            removeFolderButton.setEnabled(true);
            removeFolderButton.setText("Remove this game folder");
            removeFolderButton.setTextColor(widgets.textColor());
        }
    }

    /**
     * Paths count as equal when they match exactly or differ by one trailing slash, e.g. /x/game
     * and /x/game/; a null on either side counts as different, so an unset folder never matches.
     */
    private static boolean samePath(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || a.equals(b + "/") || b.equals(a + "/");
    }

    @Override
    public void onChooseFolderRequested() {
        listener.onChooseFolderRequested();
    }

    @Override
    public void onAllFilesRequested() {
        listener.onAllFilesRequested();
    }

    @Override
    public void onChooseDownloadFolderRequested() {
        listener.onChooseDownloadFolderRequested();
    }

    @Override
    public void onDownloadFinished(String packedPath) {
        // Refreshes first, so the removal buttons reflect the finished download before the outer
        // listener is told.
        refresh();
        if (listener != null) {
            listener.onDownloadFinished(packedPath);
        }
    }

    private void header(LinearLayout parent, String text, int topDp) {
        TextView header = widgets.text(parent, text, 15, true);
        // Reuses the LinearLayout params that widgets.text set, if any, so only the top margin
        // changes; otherwise a full-width, wrap-height set is created.
        LinearLayout.LayoutParams layout = header.getLayoutParams()
                instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) header.getLayoutParams()
                : new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // topDp is converted with widgets.dp; the first header gets 0 and the Steam header 18.
        layout.topMargin = widgets.dp(topDp);
        header.setLayoutParams(layout);
        header.setTextColor(Widgets.GOLD);
    }
}
