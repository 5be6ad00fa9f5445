package com.tj.skyrim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tj.skyrim.launcher.BackdropView;
import com.tj.skyrim.launcher.Compatibility;
import com.tj.skyrim.launcher.DisplayModes;
import com.tj.skyrim.launcher.DriverRegistry;
import com.tj.skyrim.launcher.DriverSection;
import com.tj.skyrim.launcher.FaceRepair;
import com.tj.skyrim.launcher.FolderBrowser;
import com.tj.skyrim.launcher.FolderCheck;
import com.tj.skyrim.launcher.GameConfigWriter;
import com.tj.skyrim.launcher.GameDataRemoval;
import com.tj.skyrim.launcher.GameFilesSection;
import com.tj.skyrim.launcher.GameLauncher;
import com.tj.skyrim.launcher.GamepadController;
import com.tj.skyrim.launcher.LaunchPlan;
import com.tj.skyrim.launcher.LauncherSettings;
import com.tj.skyrim.launcher.LauncherWindow;
import com.tj.skyrim.launcher.LogExporter;
import com.tj.skyrim.launcher.OptionsSection;
import com.tj.skyrim.launcher.PluginRegistry;
import com.tj.skyrim.launcher.PluginsSection;
import com.tj.skyrim.launcher.SteamDownloadState;
import com.tj.skyrim.launcher.StorageAccess;
import com.tj.skyrim.launcher.SupportSection;
import com.tj.skyrim.launcher.UpdateChecker;
import com.tj.skyrim.launcher.UpdateDownloader;
import com.tj.skyrim.launcher.UpdatePanel;
import com.tj.skyrim.launcher.Widgets;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point and composition root: builds the main menu, the tabbed windows
 * and the update panel, and starts the game.
 *
 * Controller input arrives as Android events, normalised by
 * {@link GamepadController}, and reaches controls through ordinary focus. A
 * disabled Play button is removed from focus, so the launcher cannot start the
 * game without a ready folder.
 */
public class LauncherActivity extends Activity implements
        GamepadController.Host, GameFilesSection.Listener, DriverSection.Listener, LauncherWindow.Listener {

    /**
     * Request codes for activity results. They differ from each other and from the storage
     * permission request code 2 checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_FOLDER = 1;
    private static final int REQUEST_DRIVER_ZIP = 3;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so onResume checks again only after 30 minutes in the
     * background.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L;

    private LauncherSettings settings;
    private StorageAccess storage;
    private Widgets widgets;
    private DisplayModes modes;
    private GamepadController gamepad;
    private BackdropView backdrop;
    private GameConfigWriter configWriter;

    private GameFilesSection gameFiles;
    private DriverSection driverSection;
    private OptionsSection optionsSection;
    private PluginsSection pluginsSection;
    private SupportSection supportSection;
    private UpdateDownloader updateDownloader;
    private LauncherWindow window;

    // The top-level menu. Play starts the game; the two window buttons open a
    // panel of tabs.
    private Button playMenu;
    private Button gameFilesMenu;
    private Button settingsMenu;
    private LinearLayout menuGroup;
    private TextView statusText;
    private TextView versionText;

    private List<LauncherWindow.Content> gameFilesTabs;
    private List<LauncherWindow.Content> settingsTabs;

    // Set when a window is opened so the button can be refocused on close, and
    // when the storage permission is asked for, so that returning ready can
    // continue the action that prompted it.
    private Button windowOpener;
    private boolean pendingPick;
    private boolean pendingPlay;
    private boolean pendingDownloadFolder;
    private boolean askedAllFiles;

    private Compatibility.Problem compatProblem;
    /**
     * True only between onResume and onPause. startUpdatePolling reads it so that polling never
     * runs in the background.
     */
    private boolean resumed;
    /**
     * Per activity instance and not saved, so a recreated activity shows the driver hint again.
     */
    private boolean driverHintShown;

    // Update state.
    private UpdatePanel updatePanel;
    private UpdateChecker.Release pendingUpdate;
    private long lastUpdateCheck;
    /**
     * A negative value means no download is known. installUpdate and the poll loop both treat it
     * that way.
     */
    private long updateDownloadId = -1L;
    private boolean updateDownloading;
    private boolean updatePolling;
    private final android.os.Handler updateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each run polls once. Only onProgress schedules the next run, 500 ms later, so completion and
     * errors end the chain on their own.
     */
    private final Runnable updatePoll = new Runnable() {
        @Override
        public void run() {
            // A run already queued before stopUpdatePolling or before a state change exits here
            // instead of polling.
            if (!updatePolling || !updateDownloading || updateDownloadId < 0) return;
            updateDownloader.poll(updateDownloadId, new UpdateDownloader.Listener() {
                @Override
                public void onProgress(long downloaded, long total) {
                    updatePanel.progress(downloaded, total);
                    if (updatePolling) updateHandler.postDelayed(updatePoll, 500);
                }
                @Override
                public void onComplete() {
                    updateDownloading = false;
                    stopUpdatePolling();
                    updatePanel.downloaded(true);
                }
                @Override
                public void onError(String message) {
                    updateDownloading = false;
                    stopUpdatePolling();
                    // The download no longer exists; forget it so a retry can start.
                    settings.updateDownloadId(-1L);
                    settings.updateVersion("");
                    updatePanel.error(message);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.tj.skyrim.launcher.CrashReport.install(this);
        settings = new LauncherSettings(this);
        storage = new StorageAccess(this);
        widgets = new Widgets(this);
        widgets.applyWindow();
        modes = DisplayModes.of(this);
        gamepad = new GamepadController(this);
        configWriter = new GameConfigWriter(modes);

        backdrop = new BackdropView(this);
        backdrop.setWallpaper(BackdropView.loadAsset(this, "backdrop.jpg"));
        deleteLegacyWallpaper();

        // The sections load before the window is built so the windows can take
        // them.
        gameFiles = new GameFilesSection(widgets, settings, new FolderCheck(), storage, this);

        pluginsSection = new PluginsSection(widgets, new PluginRegistry(settings));
        driverSection = new DriverSection(widgets, new DriverRegistry(settings), this);
        optionsSection = new OptionsSection(widgets, settings, modes);
        supportSection = new SupportSection(widgets, new SupportSection.Listener() {
            @Override
            public void onExportLogsRequested() { exportLogs(); }
            @Override
            public void onRepairFaceRequested() { repairFace(); }
        });
        updateDownloader = new UpdateDownloader(this);

        // These lists are built before buildScreen because menuButton captures them in its click
        // handlers.
        gameFilesTabs = Arrays.asList(gameFiles);
        settingsTabs = Arrays.asList(optionsSection, driverSection, pluginsSection, supportSection);

        ViewGroup screen = buildScreen();
        setContentView(screen);

        // The panel attaches to the screen, so it is built after the content view.
        updatePanel = new UpdatePanel(this, widgets, screen, new UpdatePanel.Listener() {
            @Override
            public void onDownloadRequested() { startUpdateDownload(); }
            @Override
            public void onInstallRequested() { installUpdate(); }
            @Override
            public void onOpenReleaseRequested() { openReleasePage(); }
        });
        window = new LauncherWindow(this, widgets, screen);
        window.setListener(this);
        // The window is prepared with the Game Files tabs. The Settings tabs are passed only when
        // that window is opened.
        window.prepare(gameFilesTabs);
        screen.post(this::fitMenu);

        // Checked once per activity instance. play() reuses this result on every press.
        compatProblem = Compatibility.check(this);
        if (compatProblem != null && compatProblem.blocking) {
            showCompatProblem(compatProblem);
        } else if (compatProblem != null && !settings.flag("warned_low_ram", false)) {
            // Warn once rather than nagging. Skyrim may still run, so
            // this does not block Play.
            settings.setFlag("warned_low_ram", true);
            showCompatProblem(compatProblem);
        }

        refresh();
        focusDefaultControl();
        // Focus restored by the activity host can arrive after onCreate.
        // Honour it rather than replacing it.
        playMenu.post(this::focusDefaultControlIfLost);
        checkForUpdates(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        widgets.applyWindow();
        // Let the menu take focus again while no window is open.
        if (!window.isOpen()) menuGroup.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        refresh();
        // The game or Settings took the screen; restore focus only if nothing has it.
        if (getCurrentFocus() == null && !window.isOpen()) focusDefaultControl();
        menuGroup.post(this::fitMenu);
        // Polling stopped in onPause; resume it while a download is running.
        if (updateDownloading) startUpdatePolling();
        // Once an update is known, no further checks run. The interval counts from the start of
        // the last check, not its result.
        if (pendingUpdate == null && System.currentTimeMillis() - lastUpdateCheck > UPDATE_CHECK_INTERVAL_MS) {
            checkForUpdates(false);
        }
    }

    /**
     * The full-screen window is restored when this activity regains the foreground.
     *
     * @param hasFocus whether this activity now has the window focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) widgets.applyWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Controller state is paused here so it does not carry over while the game or another
        // screen has focus.
        gamepad.pause();
        // Keep unsaved text if Android destroys the activity from here.
        pluginsSection.persist();
        optionsSection.persist();
        // polling only stops here; updateDownloading stays set so onResume can start it again.
        stopUpdatePolling();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued poll so it cannot touch views after destruction.
        updateHandler.removeCallbacksAndMessages(null);
        if (gameFiles != null) gameFiles.close();
        super.onDestroy();
    }

    // ---- Events. Everything from the keyboard and the controller converges here.

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key goes to the controller first. Keys it does not use come back through
        // passThrough.
        return gamepad.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Motion events the controller does not use fall through to normal dispatch.
        if (gamepad.onGenericMotionEvent(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    // ---- GamepadController.Host

    @Override
    public View currentFocus() {
        return getCurrentFocus();
    }

    @Override
    public void focusDefaultControl() {
        // Focus the Play button when enabled, otherwise the Game Files button.
        Button target = playMenu != null && playMenu.isEnabled() ? playMenu : gameFilesMenu;
        target.requestFocus();
    }

    /** Focuses the default control if nothing has focus and no window is open. */
    private void focusDefaultControlIfLost() {
        if (getCurrentFocus() == null && !window.isOpen()) focusDefaultControl();
    }

    @Override
    public void goBack() {
        // The isFinishing check stops a repeated Back from calling onBackPressed on an activity
        // that is already closing.
        if (window.isOpen()) window.close();
        else if (!isFinishing()) onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An open window closes before the activity does.
        if (window != null && window.isOpen()) { window.close(); return; }
        super.onBackPressed();
    }

    @Override
    public boolean passThrough(KeyEvent event) {
        // This calls the superclass directly. Calling this.dispatchKeyEvent would send the key
        // back to the controller and recurse.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean previousTab() { return window.previous(); }

    @Override
    public boolean nextTab() { return window.next(); }

    // ---- LauncherWindow.Listener

    @Override
    public void onWindowOpened(int tab) {
        // Blocking the menu keeps D-pad focus inside the open window instead of letting it move to
        // the menu behind.
        menuGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The update panel sits on the same screen, so it is also taken out of focus while a
        // window is open.
        updatePanel.setFocusable(false);
    }

    @Override
    public void onWindowClosed(int returnTab) {
        menuGroup.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        updatePanel.setFocusable(true);
        optionsSection.persist();
        pluginsSection.persist();
        // The field is cleared before focus moves so that a later close without an opener falls
        // back to the default control.
        Button opener = windowOpener;
        windowOpener = null;
        if (opener != null) opener.requestFocus();
        else focusDefaultControl();
    }

    // ---- GameFilesSection.Listener

    @Override
    public void onChooseFolderRequested() {
        // pendingPick lets the permission result continue to the folder picker once access is
        // granted.
        if (storage.granted()) openFolderPicker(); else { pendingPick = true; storage.request(); }
    }

    @Override
    public void onAllFilesRequested() { storage.requestAllFiles(); }

    @Override
    public void onChooseZipRequested() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_DRIVER_ZIP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2 is the storage permission request.
        if (requestCode != 2) return;
        // More than one pending action can be set. They run in this order: picker, then Play, then
        // the download folder.
        if (storage.granted()) {
            if (pendingPick) openFolderPicker();
            if (pendingPlay) play();
            if (pendingDownloadFolder) onChooseDownloadFolderRequested();
        }
        // All flags are cleared whether or not access was granted, so a denial never triggers a
        // late action.
        pendingPick = false;
        pendingPlay = false;
        pendingDownloadFolder = false;
        gameFiles.refresh();
        refreshStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == REQUEST_FOLDER) onFolderPicked(data.getData());
        else if (requestCode == REQUEST_DRIVER_ZIP) driverSection.onZipPicked(data.getData(), getContentResolver());
    }

    // Storage access

    private void onFolderPicked(Uri treeUri) {
        // A null path means the tree URI does not map to a plain filesystem folder. The previous
        // selection is then kept.
        String path = StorageAccess.folderPathOf(treeUri);
        if (path == null) {
            gameFiles.error("That location is not a plain folder on this device;"
                    + " choose one on internal storage or the SD card.");
            return;
        }
        settings.folder(path);
        refresh();
        // Ask once for all-files access when the chosen folder has files that
        // cannot be read.
        if (!askedAllFiles && !storage.allFilesGranted() && anyUnreadable(gameFiles.problems())) {
            // Set before the request so that this activity asks only once. The flag is not saved,
            // so a recreated activity may ask again.
            askedAllFiles = true;
            storage.requestAllFiles();
        }
    }

    private void openFolderPicker() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    // ---- In-app download.

    @Override
    public void onChooseDownloadFolderRequested() {
        // The choice is deferred through pendingDownloadFolder until the permission result
        // arrives.
        if (!storage.granted()) {
            pendingDownloadFolder = true;
            storage.request();
            return;
        }
        // A plain folder browser, covered by the storage permission already held.
        FolderBrowser.show(this, settings.folder(), target -> gameFiles.downloadInto(target));
    }

    @Override
    public void onDownloadFinished(String folderPath) {
        // A finished download leaves a complete set of files, so use it at once;
        // the check confirms it rather than gating it.
        settings.folder(folderPath);
        // The path is also recorded as the download location so that removeGameData(true) can find
        // it later.
        settings.steamFolder(folderPath);
        refresh();
    }

    @Override
    public void onRemoveSteamRequested() {
        removeGameData(true);
    }

    @Override
    public void onRemoveFolderRequested() {
        removeGameData(false);
    }

    /**
     * Deletes the game's data on a worker thread and reports the result.
     *
     * @param removeSteamTree {@code true} to remove the Steam download's files,
     *                        otherwise the selected game folder
     */
    private void removeGameData(boolean removeSteamTree) {
        // A download still writing into the folder would race the deletion, and
        // half the data would survive as an apparent success.
        if (SteamDownloadState.isRunning()) {
            gameFiles.refresh();
            gameFiles.note("Wait for the Steam download to finish before removing data.", false);
            return;
        }
        // The Steam removal targets the recorded download folder, which may differ from the
        // selected game folder.
        String path = removeSteamTree ? settings.steamFolder() : settings.folder();
        // With no recorded path there is nothing to delete; the section is only redrawn.
        if (path == null || path.isEmpty()) { gameFiles.refresh(); return; }
        // Many files on slow storage cost seconds; keep them off the UI thread.
        new Thread(() -> {
            // Runs off the UI thread. Settings and views are touched only inside runOnUiThread.
            boolean removed = GameDataRemoval.remove(new File(path));
            runOnUiThread(() -> {
                if (!removed) {
                    // The folder still holds data, so keeping the selection is
                    // right; say why rather than pretending it succeeded.
                    gameFiles.refresh();
                    gameFiles.note("Could not remove " + path
                            + ". Check the storage permission and try again.", false);
                    return;
                }
                // After a Steam removal the selected folder is cleared only if it named the same
                // directory. A separate manual folder stays selected.
                if (removeSteamTree) {
                    settings.steamFolder(null);
                    // The removed copy must not survive as the selected game and
                    // reappear as ready. The paths may differ by a trailing
                    // separator.
                    if (samePath(path, settings.folder())) settings.folder(null);
                } else {
                    // A plain folder removal always clears the selection.
                    settings.folder(null);
                }
                refresh();
                gameFiles.note((removeSteamTree ? "Steam data removed." : "Game data removed.")
                        + " port/save was kept.", true);
            });
        }, "remove-game-data").start();
    }

    /** @return whether two paths name one directory despite a trailing separator */
    private static boolean samePath(String first, String second) {
        // A null on either side never matches. For example, no selected folder keeps it null.
        if (first == null || second == null) return false;
        // Only one trailing "/" is tolerated. "/a/b" matches "/a/b/" but not "/a/b//".
        if (first.equals(second)) return true;
        // One rendering may carry a trailing separator that the other omits.
        return first.equals(second + "/") || second.equals(first + "/");
    }

    // Launch

    private void play() {
        // This guard repeats the disabled button's check, because the permission result and the
        // driver hint can call play() later.
        if (isFinishing() || !gameFiles.ready()) return;
        // A blocking problem stops every press. The non-blocking warning was shown once in
        // onCreate and does not stop Play.
        if (compatProblem != null && compatProblem.blocking) { showCompatProblem(compatProblem); return; }

        // Mali needs a replacement driver; see showDriverHint(). Warn once rather
        // than on every press.
        if (!driverHintShown && Compatibility.needsCustomDriver(this, settings)) {
            // "Continue anyway" calls play() again. With the flag now set, that second call passes
            // this check.
            driverHintShown = true;
            showDriverHint();
            return;
        }

        // Permission is asked last, so the dialogs above appear before any system prompt.
        if (!storage.granted()) { pendingPlay = true; storage.request(); return; }
        startGame();
    }

    private void showCompatProblem(Compatibility.Problem problem) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(problem.title)
                .setMessage(problem.message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void showDriverHint() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("A custom Vulkan driver is needed")
                .setMessage("This device reports a Mali GPU. Its stock driver closes the"
                        + " game during the first shader compile. Install the PanVK driver"
                        + " zip in Settings > Driver, select it, then press Play.")
                .setPositiveButton("Open driver settings", (dialog, which) -> {
                    // Focus returns to Settings when this window closes, just as if that menu
                    // button had opened it.
                    windowOpener = settingsMenu;
                    // Opens at the driver tab's index in settingsTabs, so reordering that list
                    // still lands on the driver tab.
                    window.open(settingsTabs, settingsTabs.indexOf(driverSection));
                })
                .setNegativeButton("Continue anyway", (dialog, which) -> play())
                .show();
    }

    private void startGame() {
        // Throwable is caught so that any failure, errors included, is reported in Game Files
        // instead of closing the launcher.
        try {
            // Persist first so the launched game sees the latest choices.
            optionsSection.persist();
            pluginsSection.persist();
            // The plan is built after persisting, so it and the written config carry the same
            // choices.
            LaunchPlan plan = new LaunchPlan(settings.folder(), optionsSection.choices(),
                    pluginsSection.snapshot(), driverSection.selectedDriver());
            configWriter.write(plan);
            // Only whether a custom driver is used is logged, not its location.
            android.util.Log.i("SkyrimLauncher", "play: game=" + settings.folder()
                    + " driver=" + (driverSection.selectedDriver() != null ? "custom" : "system"));
            GameLauncher.start(this, plan);
            android.util.Log.i("SkyrimLauncher", "play: SkyrimActivity started");
        } catch (Throwable t) {
            // Shown in the UI and also written to disk with the stack trace.
            gameFiles.error("Could not start the game: " + t);
            saveErrorLog(t);
        }
    }

    private void saveErrorLog(Throwable t) {
        try {
            // Written under the selected game folder. Each failure replaces the previous
            // launcher_error.txt.
            File dir = new File(settings.folder(), "port");
            dir.mkdirs();
            java.io.StringWriter sw = new java.io.StringWriter();
            t.printStackTrace(new java.io.PrintWriter(sw));
            // Any failure while writing is swallowed, so logging can never replace the error being
            // reported.
            try (java.io.Writer w = new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(new File(dir, "launcher_error.txt")))) {
                w.write(sw.toString());
            }
        } catch (Exception ignored) { }
    }

    // The screen

    private ViewGroup buildScreen() {
        FrameLayout root = new FrameLayout(this);
        // Added first, so the backdrop draws beneath the menu and the status text.
        root.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The left-hand menu.
        menuGroup = new LinearLayout(this);
        menuGroup.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        menuParams.leftMargin = widgets.dp(64);
        menuGroup.setLayoutParams(menuParams);

        widgets.wordmark(menuGroup);
        // Children are added in order, so the column reads: wordmark, Play, Game Files, Settings,
        // legend.
        playMenu = widgets.menuButton(menuGroup, "Play", v -> play());
        LinearLayout.LayoutParams playParams = (LinearLayout.LayoutParams) playMenu.getLayoutParams();
        playParams.topMargin = widgets.dp(28);
        playMenu.setLayoutParams(playParams);

        gameFilesMenu = menuButton("Game Files", gameFilesTabs, 0);
        settingsMenu = menuButton("Settings", settingsTabs, 0);

        // Reflect the physical buttons.
        TextView legend = widgets.legend("Ⓐ Select      Ⓑ Back      LB/RB Tab      ▲▼ Order");
        // -2 is WRAP_CONTENT in both directions.
        LinearLayout.LayoutParams legendParams = new LinearLayout.LayoutParams(-2, -2);
        legendParams.topMargin = widgets.dp(20);
        legend.setPadding(widgets.dp(2), 0, 0, 0);
        menuGroup.addView(legend, legendParams);

        root.addView(menuGroup);

        // Status, in a corner rather than over the title.
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.RIGHT);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM);
        statusParams.rightMargin = widgets.dp(28);
        statusParams.bottomMargin = widgets.dp(24);

        statusText = widgets.overlayText("", 14);
        // A long path wraps rather than pushing the rest off an edge.
        statusText.setMaxLines(2);
        statusText.setMaxWidth(widgets.dp(320));
        statusText.setGravity(Gravity.END);
        status.addView(statusText, new LinearLayout.LayoutParams(-2, -2));

        versionText = widgets.overlayText("", 12);
        versionText.setTextColor(widgets.hintColor());
        versionText.setGravity(Gravity.END);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(-2, -2);
        versionParams.topMargin = widgets.dp(2);
        status.addView(versionText, versionParams);

        root.addView(status, statusParams);
        return root;
    }

    /**
     * Makes a top-level button that opens its tabs as a single window. The button
     * is remembered so that focus can return to it when the window closes.
     *
     * @param title the main-menu label
     * @param tabs the tabs the window contains
     * @param initialTab the tab to land on
     */
    private Button menuButton(String title, List<LauncherWindow.Content> tabs, int initialTab) {
        // An array holds the button because the click lambda needs it before menuButton returns
        // it, and a local would not be assigned yet.
        Button[] ref = new Button[1];
        ref[0] = widgets.menuButton(menuGroup, title, v -> {
            windowOpener = ref[0];
            window.open(tabs, initialTab);
        });
        return ref[0];
    }

    private void deleteLegacyWallpaper() {
        File dir = new File(getFilesDir(), "launcher");
        // Nothing to do when the old directory was never created.
        if (!dir.isDirectory()) return;
        String[] names = dir.list();
        // Only direct children are deleted. The directory delete below fails quietly if anything
        // remains.
        if (names != null) for (String name : names) new File(dir, name).delete();
        dir.delete();
    }

    // Height fitting: shrink the menu so it fits a short screen.

    private void fitMenu() {
        if (menuGroup == null) return;
        View parent = (View) menuGroup.getParent();
        // The 12 dp leaves a margin. For example, a 600 px parent at density 1 gives 588 px
        // available.
        int available = parent.getHeight() - widgets.dp(12);
        // Heights are 0 before layout. Those calls leave the scale unchanged, which is why callers
        // post this method.
        if (available <= 0 || menuGroup.getHeight() <= 0) return;
        // Never above 1, so the menu only shrinks. For example, 588 / 700 = 0.84.
        float scale = Math.min(1f, (float) available / menuGroup.getHeight());
        menuGroup.setScaleX(scale);
        menuGroup.setScaleY(scale);
    }

    // ---- Software updates

    /**
     * Asks whether a newer release exists and, when one does, shows the panel.
     *
     * @param manual whether the user asked for the check
     */
    private void checkForUpdates(boolean manual) {
        // Stamped before the request, so a failed or empty check still counts toward the 30-minute
        // interval.
        lastUpdateCheck = System.currentTimeMillis();
        UpdateChecker.check(this, manual, update -> {
            // A null release means nothing newer. A result that arrives after the activity is
            // finishing is dropped.
            if (update == null || isFinishing() || isDestroyed()) return;
            pendingUpdate = update;
            updatePanel.setRelease(update);
            updatePanel.show();
            refreshStatus();
            // The panel changes the height of the column, so the scale fitted to
            // the previous height must be recomputed to keep it on screen.
            menuGroup.post(this::fitMenu);
            // Continue a previous download for this release rather than restarting.
            resumeSavedDownload(update);
        });
    }

    private void startUpdateDownload() {
        // An empty APK URL leaves nothing to download. The release page remains available through
        // openReleasePage.
        if (pendingUpdate == null || pendingUpdate.apkUrl.isEmpty()) return;
        try {
            // Throwable is caught so a failure to start is reported in the panel and the saved
            // record stays as it was.
            updateDownloadId = updateDownloader.start(pendingUpdate);
            // Remember both on disk so a restart continues this version rather
            // than re-requesting it.
            settings.updateDownloadId(updateDownloadId);
            settings.updateVersion(pendingUpdate.version);
            updateDownloading = true;
            updatePanel.downloading(true);
            startUpdatePolling();
        } catch (Throwable t) {
            updatePanel.error("Could not start the download: " + t.getMessage());
        }
    }

    /**
     * Resumes a recorded download only when it is for the current release. The
     * state of the download is read rather than assumed.
     *
     * @param update the release the check found
     */
    private void resumeSavedDownload(UpdateChecker.Release update) {
        long id = settings.updateDownloadId();
        // A record for another version is ignored, so an older release's file is never offered for
        // this one.
        if (id < 0 || !update.version.equals(settings.updateVersion())) return;
        // Set before polling, so installUpdate can use the id once onComplete marks the file as
        // downloaded.
        updateDownloadId = id;
        updateDownloader.poll(id, new UpdateDownloader.Listener() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Still in flight: keep offering the bar, not an install button.
                updateDownloading = true;
                updatePanel.downloading(true);
                updatePanel.progress(downloaded, total);
                startUpdatePolling();
            }

            @Override
            public void onComplete() {
                // Not marked as downloading, so the poll loop stays off and the panel offers
                // Install.
                updatePanel.downloaded(true);
            }

            @Override
            public void onError(String message) {
                // An error for the saved record is silent here. It only forgets the record so a
                // fresh download can start.
                settings.updateDownloadId(-1L);
                settings.updateVersion("");
            }
        });
    }

    private void startUpdatePolling() {
        // Poll only while foregrounded; the handler runs on the main thread.
        if (!resumed) return;
        updatePolling = true;
        // Removing first keeps a single poll chain even when this method is called twice.
        updateHandler.removeCallbacks(updatePoll);
        updateHandler.post(updatePoll);
    }

    private void stopUpdatePolling() {
        updatePolling = false;
        updateHandler.removeCallbacks(updatePoll);
    }

    /**
     * Checks the downloaded file's package, version and published checksum, then
     * installs it; an update without a checksum is refused.
     */
    private void installUpdate() {
        // Install needs both a known release and a download id.
        if (pendingUpdate == null || updateDownloadId < 0) return;
        // Each failed check below clears the saved record and the panel state, so the next attempt
        // starts a fresh download.
        File file = updateDownloader.fileFor(pendingUpdate);
        if (file == null || !file.isFile()) {
            // The record outlived the file. Drop both so a retry starts afresh.
            updatePanel.downloaded(false);
            settings.updateDownloadId(-1L);
            settings.updateVersion("");
            updatePanel.error("The update file is missing. Download it again.");
            return;
        }
        // Parse the APK before the system installer sees it.
        android.content.pm.PackageInfo pkg = getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), 0);
        // A null result means the file does not parse as an APK. A different package name also
        // means it is not this application.
        if (pkg == null || !getPackageName().equals(pkg.packageName)) {
            updatePanel.downloaded(false);
            settings.updateDownloadId(-1L);
            settings.updateVersion("");
            file.delete();
            updatePanel.error("The downloaded file is not a Skyrim Androidborn update.");
            return;
        }
        if (pkg.versionName != null && !pendingUpdate.version.equals(pkg.versionName)) {
            updatePanel.downloaded(false);
            settings.updateDownloadId(-1L);
            settings.updateVersion("");
            file.delete();
            updatePanel.error("The downloaded update is not the expected version.");
            return;
        }
        // The checks run in this order: file present, package, version, then checksum. The
        // checksum hashing runs last because it reads the whole file.
        if (pendingUpdate.sha256.isEmpty()) {
            // Without a published digest there is nothing to check this file
            // against. Refuse rather than install an unverified archive; the
            // manual release page is the path for these.
            updatePanel.downloaded(false);
            settings.updateDownloadId(-1L);
            settings.updateVersion("");
            file.delete();
            updatePanel.error("This update has no checksum on GitHub, so it cannot be verified."
                    + " Download it from the release page.");
            return;
        }
        // Only a file that passed every check above reaches the hash check.
        verifyThenInstall(file);
    }

    /** Writes the Face Repair switches into the selected game folder. */
    private void repairFace() {
        String folder = settings.folder();
        // Runs on the UI thread, unlike exportLogs and removeGameData.
        if (folder == null || folder.isEmpty()) {
            supportSection.faceRepairFailed("Choose the Skyrim folder in Game Files first.");
            return;
        }
        File dir = new File(folder);
        if (!dir.isDirectory()) {
            supportSection.faceRepairFailed("The game folder is not there any more. Choose it again.");
            return;
        }
        try {
            // A failure is reported in the Support tab and also saved through saveErrorLog.
            File written = FaceRepair.enable(dir);
            supportSection.faceRepairEnabled(written);
        } catch (Exception e) {
            supportSection.faceRepairFailed(e.getMessage() == null
                    ? "The switches could not be written." : e.getMessage());
            saveErrorLog(e);
        }
    }

    /** Bundles the logs in the background and hands the result to the Support tab. */
    private void exportLogs() {
        // The bundle is built on a worker thread, and only the result is handed to the UI thread.
        new Thread(() -> {
            try {
                File bundle = LogExporter.export(this, settings);
                runOnUiThread(() -> supportSection.exported(bundle));
            } catch (Exception e) {
                String message = e.getMessage() == null ? "The export failed." : e.getMessage();
                runOnUiThread(() -> supportSection.failed(message));
            }
        }, "log-export").start();
    }

    /** Verifies the downloaded file on a worker, then installs it on the UI thread. */
    private void verifyThenInstall(File file) {
        updatePanel.verifying();
        // Read on the UI thread before the worker starts, so the worker never touches
        // pendingUpdate.
        final String expected = pendingUpdate.sha256;
        new Thread(() -> {
            String actual = sha256(file);
            runOnUiThread(() -> {
                // The hash may finish after the activity has closed; the result is then dropped.
                if (isFinishing() || isDestroyed()) return;
                // A null hash means the file could not be read. The comparison ignores case
                // because sha256 returns lowercase, while the published digest may use either
                // case.
                if (actual == null || !actual.equalsIgnoreCase(expected)) {
                    // The file is unusable either way; remove it so a retry
                    // cannot reuse it.
                    file.delete();
                    settings.updateDownloadId(-1L);
                    settings.updateVersion("");
                    updatePanel.downloaded(false);
                    updatePanel.error("The update file is damaged. Download it again.");
                    return;
                }
                // A match sends the file on to the installer path, which still checks the install
                // permission.
                openInstaller();
            });
        }, "update-verify").start();
    }

    /** Hands the verified APK to the system installer. */
    private void openInstaller() {
        updatePanel.downloaded(true);
        // Without the permission the flow stops here. The user returns and taps Install again
        // after granting it.
        if (!getPackageManager().canRequestPackageInstalls()) {
            updatePanel.error("Allow installs for Skyrim Androidborn, then tap Install update again.");
            // Open this application's install-permission page, or the general
            // one if that is not available.
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                } catch (Exception ignored) { }
            }
            return;
        }
        // A null URI means the downloader no longer has this download.
        Uri apk = updateDownloader.uriFor(updateDownloadId);
        if (apk == null) {
            // The recorded download is gone; drop it so a retry starts afresh.
            settings.updateDownloadId(-1L);
            settings.updateVersion("");
            updatePanel.downloaded(false);
            updatePanel.error("The update file is not ready. Download it again.");
            return;
        }
        // The read grant lets the system installer open the content URI.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(install);
        } catch (Exception e) {
            updatePanel.error("Could not open the installer: " + e.getMessage());
        }
    }

    private void openReleasePage() {
        if (pendingUpdate == null || pendingUpdate.htmlUrl.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pendingUpdate.htmlUrl)));
        } catch (Exception e) {
            updatePanel.error("Could not open the release page: " + e.getMessage());
        }
    }

    /** @return the lowercase SHA-256 of a file, or {@code null} if it cannot be read */
    private static String sha256(File file) {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Reads the file 64 KiB (65,536 bytes) at a time, so large APKs are never held in
            // memory.
            byte[] buffer = new byte[65536];
            // read returns -1 at the end of the file, and 0 cannot occur with a non-empty buffer,
            // so "> 0" ends the loop cleanly.
            int read;
            while ((read = in.read(buffer)) > 0) md.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            // The 0xff mask turns each byte into 0..255, so byte -1 becomes "ff". The result is
            // always 64 hex characters.
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // State

    private void refresh() {
        gameFiles.refresh();
        pluginsSection.reload();
        driverSection.refresh();
        refreshStatus();
    }

    private void refreshStatus() {
        boolean ready = gameFiles.ready();
        // Called from the permission result and the update check as well as from refresh, so Play
        // always matches gameFiles.ready().
        playMenu.setEnabled(ready);
        // Removing Play from focus prevents the first D-pad selection from
        // entering a disabled button and wasting that action.
        playMenu.setFocusable(ready);
        // Never focusable in touch mode, so a tap acts at once instead of first taking focus.
        playMenu.setFocusableInTouchMode(false);
        // Half opacity marks Play as unavailable, since it cannot take focus to show its state.
        playMenu.setAlpha(ready ? 1f : 0.5f);

        statusText.setText(ready ? "✓ Skyrim ready" : "⚠ " + gameFiles.statusLine());
        statusText.setTextColor(ready ? widgets.okColor() : widgets.warnColor());

        if (pendingUpdate != null) {
            // The version text carries an update, so it now reads as one.
            versionText.setText("v" + widgets.versionName() + "  \u2192  " + pendingUpdate.version);
            versionText.setTextColor(Widgets.GOLD);
        } else {
            versionText.setText("v" + widgets.versionName());
            versionText.setTextColor(widgets.hintColor());
        }
    }

    /**
     * @param problems check results
     * @return whether any game file exists but cannot be read
     */
    private static boolean anyUnreadable(List<String> problems) {
        // Only problems starting with "cannot read" count. An empty list returns false.
        for (String problem : problems) {
            if (problem.startsWith("cannot read")) return true;
        }
        return false;
    }
}
