/*
 * Robolectric tests that drive LauncherActivity the way a user would, through clicks, finger taps,
 * gamepad keys and stick motion, and then check what ends up on screen, in the "launcher"
 * SharedPreferences, in files under a temporary device storage, and in the intents the launcher
 * starts. Each test first prepares the fake device with Device.phone and usually a game folder
 * with Device.game, and only then builds the activity, because the launcher inspects the device
 * while it is being set up. Preferences and files outlive one activity, so several tests destroy a
 * controller and launch a fresh one to prove that choices persist. ShadowDialog and
 * SteamDownloadState are static, so tests reset or cancel them before relying on a clean state.
 */
package com.tj.skyrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.tj.skyrim.launcher.SelectRow;
import com.tj.skyrim.launcher.SteamDownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's jobs as a user drives them (L1–L8, L12, L13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LauncherJobsTest {
    /**
     * A fresh root for every test, so storage, zips and preferences-backed paths from one test
     * never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Only the path is computed here; nothing exists on disk until a helper or a test creates
        // directories under it.
        storage = new File(tmp.getRoot(), "sdcard");
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The tests both seed keys here and assert keys the
        // launcher wrote, so the name has to match the file the activity uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
    }

    private static ActivityController<LauncherActivity> launcher() {
        // setup() runs the activity through create, start, resume and visible, so any dialog the
        // launcher raises at startup is already recorded when this returns.
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    private static View root(ActivityController<LauncherActivity> c) {
        // Searching from the decor view covers the whole activity window. Dialogs live in their
        // own windows and are checked through ShadowDialog instead.
        return c.get().getWindow().getDecorView();
    }

    private static String screen(ActivityController<LauncherActivity> c) {
        // The visible texts are joined with newlines so contains() can match any message, and a
        // failed assertion prints the whole screen.
        return String.join("\n", Device.texts(c.get()));
    }

    private static SelectRow row(ActivityController<LauncherActivity> c, String label) {
        // Precondition: the label must sit somewhere inside a SelectRow, because the loop below
        // climbs parents until it meets one.
        View v = Device.find(root(c), label);
        assertNotNull(label, v);
        ViewParent p = v.getParent();
        while (!(p instanceof SelectRow)) p = p.getParent();
        return (SelectRow) p;
    }

    private static void settingsTab(ActivityController<LauncherActivity> c, String tab) {
        // Both labels must be on screen in turn: SETTINGS opens the window whose tab bar holds the
        // tab label.
        Device.click(root(c), "SETTINGS");
        Device.click(root(c), tab);
    }

    /** A finger tap on the view showing {@code text}, as a touch screen delivers it. */
    private static void tap(ActivityController<LauncherActivity> c, String text) {
        View v = Device.find(root(c), text);
        assertNotNull(text, v);
        // The touch lands at the view's centre, so the view's own bounds decide the hit rather
        // than a direct performClick.
        Device.tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
        // Idling runs whatever the touch posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String titleOf(android.app.Dialog d) {
        // The title comes from ShadowAlertDialog. If the latest dialog is not an AlertDialog, the
        // cast fails the test.
        return shadowOf((AlertDialog) d).getTitle().toString();
    }

    // ---- L1

    @Test
    public void withoutVulkanPlayIsBlockedEveryTime() throws Exception {
        // Passing false gives a device that the launcher rejects with the Vulkan dialog asserted
        // below. Without this argument the tests further down reach the main menu normally.
        Device.phone(storage, false);
        Device.game(storage);
        ActivityController<LauncherActivity> c = launcher();
        // The block is raised during startup, before any click.
        assertEquals("Vulkan 1.1 is required", titleOf(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the first dialog does not unlock Play; pressing it raises the same dialog
        // again.
        Device.click(root(c), "PLAY");
        assertEquals("Vulkan 1.1 is required", titleOf(ShadowDialog.getLatestDialog()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A null next started activity proves that Play launched nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lowMemoryWarnsOnceAcrossRestarts() throws Exception {
        Device.phone(storage);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB of total memory, low enough to trigger the warning.
        mi.totalMem = 2L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        launcher();
        assertEquals("Low memory", titleOf(ShadowDialog.getLatestDialog()));
        // Clearing the dialog record means a null latest dialog after the second launch shows that
        // no new warning appeared. The "warned" state had to survive in storage shared by both
        // launches.
        ShadowDialog.reset();
        launcher();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "w640dp-h240dp-land")
    public void menuShrinksToFitAShortScreen() throws Exception {
        Device.phone(storage);
        ActivityController<LauncherActivity> c = launcher();
        // Idling lets layout and any posted resizing finish before the scale is read.
        ShadowLooper.idleMainLooper();
        View menu = (View) Device.find(root(c), "PLAY").getParent();
        assertTrue(menu.getScaleY() < 1f);
        // The menu's scaled height, not its raw height, must fit inside its container.
        assertTrue(menu.getHeight() * menu.getScaleY() <= ((View) menu.getParent()).getHeight());
    }

    // ---- L2

    private static Uri tree(String docId) {
        // Document ids take the form "volume:path", as in "primary:Skyrim", and the tests feed the
        // launcher several such ids.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId);
    }

    private static void pick(ActivityController<LauncherActivity> c, Uri uri) {
        // This consumes the picker intent started by the last "Choose" click, so each pick must
        // follow exactly one such click.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picker result is answered with RESULT_OK and the tree URI as data, as the system
        // picker would.
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosingTheGameFolderAsksPermissionThenTakesTheTreePath() throws Exception {
        Device.phone(storage);
        File game = new File(storage, "Skyrim");
        // Only a lowercase "data" folder exists, so the launcher accepts the Data folder whatever
        // its case.
        new File(game, "data").mkdirs();
        ActivityController<LauncherActivity> c = launcher();
        Device.click(root(c), "GAME FILES");
        Device.click(root(c), "Choose Skyrim folder");
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission callback is replayed by hand with request code 2 and granted results, so
        // the launcher continues to the folder picker that pick() then answers.
        c.get().onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        pick(c, tree("primary:Skyrim"));
        // "primary:Skyrim" resolves under the fake storage root to storage/Skyrim, which is
        // exactly game's path.
        assertEquals(game.getPath(), prefs().getString("folder", null));
        // The folder is saved but reported not ready, and Play stays disabled until the master
        // file is present.
        assertTrue(screen(c), screen(c).contains("Data/Skyrim.esm missing"));
        assertFalse(Device.find(root(c), "PLAY").isEnabled());
        // the master file in any case makes the folder ready
        Files.write(new File(game, "data/SKYRIM.ESM").toPath(), new byte[] {1});
        Device.click(root(c), "Choose Skyrim folder");
        pick(c, tree("primary:Skyrim"));
        assertTrue(screen(c), screen(c).contains("✓ Skyrim ready"));
        assertTrue(Device.find(root(c), "PLAY").isEnabled());

        Device.click(root(c), "Choose Skyrim folder");
        pick(c, tree("1234-5678:Games/Skyrim"));
        // A volume other than primary maps to /storage/<volume>/<path>, and the path is saved even
        // though nothing exists there.
        assertEquals("/storage/1234-5678/Games/Skyrim", prefs().getString("folder", null));
        Device.click(root(c), "Choose Skyrim folder");
        pick(c, tree("primary:Empty"));
        // A tree whose folder does not exist still gets picked, but it is reported as not found.
        assertTrue(screen(c), screen(c).contains("folder not found"));
        new File(storage, "NoData").mkdirs();
        Device.click(root(c), "Choose Skyrim folder");
        pick(c, tree("primary:NoData"));
        // An existing folder without a Data subfolder gets its own message.
        assertTrue(screen(c), screen(c).contains("Data folder missing"));

        Device.click(root(c), "Choose Skyrim folder");
        // This tree URI comes from the downloads provider, not external storage, so it has no
        // plain file path.
        pick(c, DocumentsContract.buildTreeDocumentUri("com.android.providers.downloads.documents", "downloads"));
        assertTrue(screen(c), screen(c).contains("That location is not a plain folder on this device"));
        // The rejected URI leaves the saved folder at the last storage pick, NoData.
        assertEquals(new File(storage, "NoData").getPath(), prefs().getString("folder", null));
    }

    // ---- L3

    @Test
    public void removingGameDataTakesTwoTapsAndKeepsSaves() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        // appinfo.bin stands beside Data, so removal is expected to clear files at the top level
        // and not only Data.
        Files.write(new File(game, "appinfo.bin").toPath(), new byte[] {1});
        new File(game, "port/save").mkdirs();
        Files.write(new File(game, "port/save/quick.ess").toPath(), new byte[] {1});
        ActivityController<LauncherActivity> c = launcher();
        Device.click(root(c), "GAME FILES");

        // refused while a download runs
        Device.click(root(c), "Remove this game folder");
        // The download is marked as running between the two clicks, so the confirming click is the
        // one that gets refused.
        SteamDownloadState.start(game.getPath());
        Device.click(root(c), "Tap again to delete the game data");
        assertTrue(screen(c), screen(c).contains("Wait for the Steam download to finish before removing data."));
        assertTrue(new File(game, "Data").isDirectory());
        // SteamDownloadState is static and outlives the activity, so it must be cleared before the
        // touch run below.
        SteamDownloadState.cancelled();
        c.pause().stop().destroy();

        // by touch: each tap acts at once
        c = launcher();
        tap(c, "GAME FILES");
        // The first tap only arms removal, which the still-present Data folder confirms.
        tap(c, "Remove this game folder");
        assertTrue(new File(game, "Data").isDirectory());
        tap(c, "Tap again to delete the game data");
        // An effectively final copy lets the lambda read the controller.
        ActivityController<LauncherActivity> first = c;
        // The result message is awaited rather than asserted at once, since it is not on screen
        // right after the tap.
        Device.await(() -> screen(first).contains("Game data removed. port/save was kept."));
        assertFalse(new File(game, "Data").exists());
        assertFalse(new File(game, "appinfo.bin").exists());
        assertTrue(new File(game, "port/save/quick.ess").isFile());
        // Clearing the data also clears the saved game folder, while port/save stays on disk.
        assertNull(prefs().getString("folder", null));
        c.pause().stop().destroy();

        // Steam data: the game folder is cleared only when it is the same path
        File steam = new File(storage, "Steam");
        new File(steam, "Data").mkdirs();
        // steamFolder has a trailing slash and folder does not; the next block expects them to
        // count as the same path.
        prefs().edit().putString("steamFolder", steam.getPath() + "/").putString("folder", steam.getPath()).commit();
        ActivityController<LauncherActivity> second = launcher();
        Device.click(root(second), "GAME FILES");
        Device.click(root(second), "Remove Steam download");
        Device.click(root(second), "Tap again to delete the Steam data");
        Device.await(() -> screen(second).contains("Steam data removed."));
        // Because the two paths matched, both saved folders are cleared.
        assertNull(prefs().getString("folder", null));
        assertNull(prefs().getString("steamFolder", null));
        second.pause().stop().destroy();

        new File(steam, "Data").mkdirs();
        // This time the game folder differs from the Steam folder.
        prefs().edit().putString("steamFolder", steam.getPath()).putString("folder", game.getPath()).commit();
        ActivityController<LauncherActivity> third = launcher();
        Device.click(root(third), "GAME FILES");
        Device.click(root(third), "Remove Steam download");
        Device.click(root(third), "Tap again to delete the Steam data");
        Device.await(() -> screen(third).contains("Steam data removed."));
        // Removing the Steam data leaves an unrelated game folder saved.
        assertEquals(game.getPath(), prefs().getString("folder", null));
    }

    // ---- L4

    @Test
    public void graphicsPresetsAspectAndChoicesKeptAcrossRestarts() throws Exception {
        Device.phone(storage);
        ActivityController<LauncherActivity> c = launcher();
        settingsTab(c, "GRAPHICS");
        SelectRow preset = row(c, "DETAIL");
        // Low → Medium → High → Ultra
        for (int i = 0; i < 3; i++) Device.click(preset, "›");
        assertEquals("Ultra", preset.value());
        // Choosing a preset also sets the dependent quality rows, which these assertions pin down.
        assertEquals("High", row(c, "TEXTURE QUALITY").value());
        assertEquals("Ultra", row(c, "SHADOW DETAIL").value());
        assertEquals("8x", row(c, "ANTIALIASING").value());
        assertEquals("16x", row(c, "ANISOTROPIC FILTERING").value());

        SelectRow res = row(c, "RESOLUTION");
        // The greedy match strips everything up to the last x or ×, plus spaces, so "1920 × 1080"
        // leaves "1080".
        String height = res.value().replaceAll(".*[x×]\\s*", "");
        Device.click(row(c, "ASPECT RATIO"), "›");
        // Changing the aspect ratio keeps the height and recomputes only the width.
        assertTrue(res.value(), res.value().endsWith(height));
        row(c, "FXAA").performClick();
        String aspect = row(c, "ASPECT RATIO").value(), resolution = res.value();
        // Settings is closed with Back before the activity is destroyed, as a user would leave it.
        c.get().onBackPressed();
        c.pause().stop().destroy();

        ActivityController<LauncherActivity> again = launcher();
        settingsTab(again, "GRAPHICS");
        // Preset, aspect, resolution and FXAA all come back in a fresh activity, read from
        // storage.
        assertEquals("Ultra", row(again, "DETAIL").value());
        assertEquals(aspect, row(again, "ASPECT RATIO").value());
        assertEquals(resolution, row(again, "RESOLUTION").value());
        assertTrue(row(again, "FXAA").on());
    }

    // ---- L5

    private static File zip(File file, String... entries) throws Exception {
        // Entries come as name/content pairs, so the array must have an even length. For example
        // ("a.so", "ELF") gives one entry named a.so holding the three UTF-8 bytes of "ELF".
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void pickZip(ActivityController<LauncherActivity> c, File zip) {
        Device.click(root(c), "Choose driver zip");
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Driver zips use the single-document picker, unlike the tree picker used for the game
        // folder.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void driverZipInstallsSelectsAndIsRemoved() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        prefs().edit().putString("driver", "").commit();
        ActivityController<LauncherActivity> c = launcher();
        settingsTab(c, "GPU DRIVER");
        pickZip(c, zip(tmp.newFile("plain.zip"), "libvulkan.so", "ELF"));
        // A zip with a library but without meta.json naming libraryName is refused with this
        // message.
        assertTrue(screen(c), screen(c).contains("no meta.json / libraryName in the zip"));
        // meta.json sits inside a subfolder, but the installed folder is named after the zip file:
        // "Turnip-26.zip" gives port/drivers/Turnip-26.
        pickZip(c, zip(tmp.newFile("Turnip-26.zip"), "turnip-v26/meta.json",
                "{\"libraryName\":\"libvulkan_freedreno.so\",\"vendorName\":\"Turnip\",\"driverVersion\":\"26.0\"}",
                "turnip-v26/libvulkan_freedreno.so", "ELF"));
        assertTrue(screen(c), screen(c).contains("Installed Turnip 26.0 - applies on the next Play."));
        // The row shows vendorName and driverVersion joined by a space: "Turnip" and "26.0" give
        // "Turnip 26.0".
        assertEquals("Turnip 26.0", row(c, "DRIVER").value());
        assertTrue(new File(game, "port/drivers/Turnip-26/libvulkan_freedreno.so").isFile());

        Device.click(root(c), "Remove selected driver");
        assertEquals("System driver", row(c, "DRIVER").value());
        // Removing the driver deletes its install folder and puts the row back to the system
        // driver.
        assertFalse(new File(game, "port/drivers/Turnip-26").exists());
        // The preference returns to the same value the test seeded at the start.
        assertEquals("", prefs().getString("driver", null));
    }

    @Test
    public void maliDeviceHintsOnceOnPlayAndOpensDriverSettings() throws Exception {
        Device.phone(storage);
        Device.game(storage);
        prefs().edit().putString("driver", "").commit();
        // This Build.HARDWARE value is one the launcher treats as needing a custom driver, as the
        // dialog title asserted below shows.
        ShadowBuild.setHardware("mt6983");
        ActivityController<LauncherActivity> c = launcher();
        Device.click(root(c), "PLAY");
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A custom Vulkan driver is needed", titleOf(hint));
        // The positive button leads straight to the driver tab, proven by its "Choose driver zip"
        // button.
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(Device.find(root(c), "Choose driver zip"));
        c.get().onBackPressed();
        // The hint is cleared from the record so that the null below can only mean no new hint.
        ShadowDialog.reset();
        Device.click(root(c), "PLAY");
        assertNull(ShadowDialog.getLatestDialog());
        // The second Play shows no hint and starts the game, so the hint appears only once.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- L6

    private static List<String> lines(File f) throws Exception {
        List<String> out = new ArrayList<>();
        // Lines are split on CRLF and empty ones dropped: "a\r\nb\r\n" gives [a, b]. A file
        // written with bare LF would come back as a single line.
        for (String l : Files.readString(f.toPath()).split("\r\n")) if (!l.isEmpty()) out.add(l);
        return out;
    }

    @Test
    public void pluginsAreListedToggledReorderedAndOutsideEditsWin() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        // The plugins are written out of order; the order the launcher reports must come from its
        // own rules, not from creation order.
        for (String p : new String[] {"Update.esm", "Dawnguard.esm", "Zeta.esp", "Alpha.esp", "Mod.esm"}) {
            Files.write(new File(game, "Data/" + p).toPath(), new byte[] {1});
        }
        ActivityController<LauncherActivity> c = launcher();
        settingsTab(c, "PLUGINS");
        // Official masters start on and user .esp files start off.
        assertTrue(row(c, "SKYRIM.ESM").on());
        assertTrue(row(c, "DAWNGUARD.ESM").on());
        assertFalse(row(c, "ALPHA.ESP").on());
        row(c, "ALPHA.ESP").performClick();
        // Clicking Skyrim.esm does not turn it off.
        row(c, "SKYRIM.ESM").performClick();
        assertTrue(row(c, "SKYRIM.ESM").on());
        // Zeta up one place, before Alpha
        View zeta = (View) row(c, "ZETA.ESP").getParent();
        // The row's parent holds the ▲ button for that plugin.
        Device.click(zeta, "▲");

        File gameDir = new File(game, "port/save/Documents/Skyrim"), iniDir = new File(game, "port/save/Documents/My Games/Skyrim");
        // Masters come first, with Mod.esm after the official ones, then plugins, with Zeta now
        // ahead of Alpha.
        List<String> order = List.of("Skyrim.esm", "Update.esm", "Dawnguard.esm", "Mod.esm", "Zeta.esp", "Alpha.esp");
        for (File dir : new File[] {gameDir, iniDir}) {
            assertEquals(order, lines(new File(dir, "loadorder.txt")));
            // Plugins.txt holds only the active entries, so the inactive Mod.esm and Zeta.esp are
            // absent. The same files are written to both directories.
            assertEquals(List.of("Skyrim.esm", "Update.esm", "Dawnguard.esm", "Alpha.esp"), lines(new File(dir, "Plugins.txt")));
        }
        // an official master does not move
        Device.click((View) row(c, "MOD.ESM").getParent(), "▲");
        assertEquals(order, lines(new File(gameDir, "loadorder.txt")));
        c.get().onBackPressed();
        c.pause().stop().destroy();

        // edited outside the app
        File plugins = new File(gameDir, "Plugins.txt");
        Files.writeString(plugins.toPath(), "Skyrim.esm\r\nUpdate.esm\r\nZeta.esp\r\n");
        // The outside edit is dated a minute ahead so it is newer than the launcher's own write,
        // and the launcher then takes it over its stored state.
        plugins.setLastModified(System.currentTimeMillis() + 60_000);
        ActivityController<LauncherActivity> again = launcher();
        settingsTab(again, "PLUGINS");
        // The next launch reflects the edited file: Zeta on, and Alpha and Dawnguard off.
        assertTrue(row(again, "ZETA.ESP").on());
        assertFalse(row(again, "ALPHA.ESP").on());
        assertFalse(row(again, "DAWNGUARD.ESM").on());
    }

    // ---- L7

    @Test
    public void supportExportsLogsKeepingFiveAndRepairsTheFace() throws Exception {
        Device.phone(storage);
        ActivityController<LauncherActivity> none = launcher();
        settingsTab(none, "SUPPORT");
        Device.click(root(none), "Repair character face");
        // Without a saved game folder, repair is refused with a hint and no files are touched.
        assertTrue(screen(none), screen(none).contains("Choose the Skyrim folder in Game Files first."));
        none.pause().stop().destroy();

        File game = Device.game(storage);
        File port = new File(game, "port");
        new File(port, "save/texdump").mkdirs();
        Files.writeString(new File(port, "log.txt").toPath(), "game log");
        Files.write(new File(port, "save/texdump/face.dds").toPath(), new byte[] {1});
        new File(port, "save/Documents/Skyrim").mkdirs();
        Files.writeString(new File(port, "save/Documents/Skyrim/Plugins.txt").toPath(), "Skyrim.esm\r\n");
        for (int i = 0; i < 5; i++) {
            File old = new File(port, "logs-2020010" + i + "-000000.zip");
            Files.write(old.toPath(), new byte[] {1});
            // The modification times rise with i, so the i = 0 file is the oldest.
            old.setLastModified(1_600_000_000_000L + i * 1000L);
        }
        ActivityController<LauncherActivity> c = launcher();
        settingsTab(c, "SUPPORT");
        Device.click(root(c), "Export logs");
        // The export result is awaited, since "Saved" appears only after the zip is written.
        Device.await(() -> screen(c).contains("Saved "));
        File[] zips = port.listFiles((d, n) -> n.startsWith("logs-") && n.endsWith(".zip"));
        assertEquals(5, zips.length);
        // The new export plus five old ones makes six, and the oldest one is deleted to keep five.
        assertFalse(new File(port, "logs-20200100-000000.zip").exists());
        // (?s) lets .* cross newlines, so the path after "Saved " is pulled out of the whole
        // joined screen.
        File newest = new File(screen(c).replaceAll("(?s).*Saved (\\S+).*", "$1"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(newest.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Entry names are relative: port/log.txt becomes log.txt, and files under save keep their
        // subpath, as in texdump/face.dds. device.txt is written by the export itself.
        assertTrue(names.toString(), names.containsAll(List.of("log.txt", "Plugins.txt", "texdump/face.dds", "device.txt")));

        Device.click(root(c), "Repair character face");
        for (String s : new String[] {"facefix.txt", "facetrace.txt", "facerebuild.txt"}) {
            assertTrue(s, new File(port, "save/" + s).isFile());
        }
        // Repair writes all three face files into port/save before it reports ready.
        assertTrue(screen(c), screen(c).contains("Ready for the next launch."));
    }

    // ---- L8

    @Test
    public void playWritesTheGameConfigurationAndStartsTheGame() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        // medium.ini supplies the values that SkyrimPrefs.ini is built from; iSize W is expected
        // to be replaced.
        Files.writeString(new File(game, "medium.ini").toPath(), "[Display]\nfGamma=1.2\niSize W=1\n");
        Files.writeString(new File(game, "Skyrim_default.ini").toPath(), "[General]\nsIntroSequence=\n");
        new File(game, "port").mkdirs();
        Files.writeString(new File(game, "port/dxvk.conf").toPath(), "dxgi.customVendorId = 1002\nd3d9.maxFrameRate = 30\n");
        // Seeded choices: preset 2, teofis on, async off, and language 1, which the Skyrim.ini
        // check below shows as FRENCH.
        prefs().edit().putInt("preset", 2).putBoolean("teofis", true).putBoolean("async", false).putInt("lang", 1).commit();

        Intent intent = Device.play();
        assertEquals("com.tj.skyrim.SkyrimActivity", intent.getComponent().getClassName());
        assertEquals(game.getPath(), intent.getStringExtra("game"));
        // The ui_touch and sustained extras are asserted as 1 and 0; a default of -1 would reveal
        // a missing extra.
        assertEquals(1, intent.getIntExtra("ui_touch", -1));
        assertEquals(0, intent.getIntExtra("sustained", -1));
        assertEquals("vulkan.turnip.so", intent.getStringExtra("driver_lib"));
        // The driver library is copied into driver_dir under the name passed in driver_lib.
        assertTrue(new File(intent.getStringExtra("driver_dir"), "vulkan.turnip.so").isFile());

        File save = new File(game, "port/save");
        String prefsIni = Files.readString(new File(save, "Documents/My Games/Skyrim/SkyrimPrefs.ini").toPath());
        assertTrue(prefsIni, prefsIni.contains("fGamma=1.2"));
        // fGamma survives from medium.ini while the launcher overrides "iSize W=1".
        assertFalse(prefsIni, prefsIni.contains("iSize W=1\n"));
        assertTrue(prefsIni, prefsIni.contains("bFull Screen=1"));
        String skyrimIni = Files.readString(new File(save, "Documents/My Games/Skyrim/Skyrim.ini").toPath());
        assertTrue(skyrimIni, skyrimIni.contains("sIntroSequence="));
        assertTrue(skyrimIni, skyrimIni.contains("sLanguage=FRENCH"));
        assertTrue(new File(save, "Documents/Skyrim/Plugins.txt").isFile());
        assertTrue(new File(save, "Documents/My Games/Skyrim/loadorder.txt").isFile());
        // display.cfg holds two integers separated by a space and ended by a newline.
        assertTrue(Files.readString(new File(save, "display.cfg").toPath()).matches("\\d+ \\d+\n"));
        assertEquals("1 0 1\n", Files.readString(new File(save, "touch.cfg").toPath()));
        assertTrue(new File(save, "teofis.txt").isFile());
        // Flag files mirror the teofis and async preferences.
        assertTrue(new File(save, "noasync.txt").isFile());
        String dxvk = Files.readString(new File(game, "port/dxvk.conf").toPath());
        // dxvk.conf keeps its first line, gets its frame rate rewritten to 0, and gains
        // enableAsync = False from async being off.
        assertTrue(dxvk, dxvk.startsWith("dxgi.customVendorId = 1002\n"));
        assertTrue(dxvk, dxvk.contains("d3d9.maxFrameRate = 0\n"));
        assertTrue(dxvk, dxvk.contains("dxvk.enableAsync = False\n"));
    }

    @Test
    public void aFailedStartShowsInGameFilesAndIsSaved() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        // the driver's library is gone, so copying it fails
        new File(game, "port/drivers/turnip/vulkan.turnip.so").delete();
        ActivityController<LauncherActivity> c = launcher();
        Device.click(root(c), "PLAY");
        // A failure while starting launches nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Device.click(root(c), "GAME FILES");
        assertTrue(screen(c), screen(c).contains("Could not start the game: java.io.FileNotFoundException"));
        // The same exception is both shown in Game Files and written to port/launcher_error.txt.
        assertTrue(Files.readString(new File(game, "port/launcher_error.txt").toPath()).contains("FileNotFoundException"));
    }

    // ---- L12

    private static KeyEvent key(int action, int code) {
        // The arguments are downTime, eventTime, action, code, repeat, metaState, deviceId,
        // scancode, flags and source, so only the source marks the key as a gamepad key.
        KeyEvent e = new KeyEvent(0, 0, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
        return e;
    }

    private static void press(ActivityController<LauncherActivity> c, int code) {
        // A full press is a down followed by an up, then an idle so posted focus changes or clicks
        // happen before the next check.
        c.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code));
        c.get().dispatchKeyEvent(key(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    private static void stick(ActivityController<LauncherActivity> c, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Y at 1 pushes the stick down and 0 centres it. The event is not recycled after dispatch.
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        c.get().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    @Test
    public void controllerMovesFocusActivatesSwitchesTabsAndGoesBack() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        for (String p : new String[] {"Update.esm", "Alpha.esp"}) Files.write(new File(game, "Data/" + p).toPath(), new byte[] {1});
        InputDevice pad = org.robolectric.shadows.ShadowInputDevice.makeInputDeviceNamed("pad");
        // The device id and sources are set through reflection, so the launcher sees a connected
        // pad with both gamepad and joystick sources.
        ReflectionHelpers.setField(pad, "mId", 7);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class)).addInputDevice(pad);
        ActivityController<LauncherActivity> c = launcher();
        View play = Device.find(root(c), "PLAY"), files = Device.find(root(c), "GAME FILES"), settings = Device.find(root(c), "SETTINGS");
        // PLAY starts with focus when a controller is present.
        assertTrue(play.isFocused());
        // the stick moves focus down, and repeats while held
        stick(c, 1f);
        assertTrue(String.valueOf(c.get().getCurrentFocus()), files.isFocused());
        // Holding the stick for 450 ms fires a repeat, moving focus one more step to SETTINGS.
        ShadowLooper.idleMainLooper(450, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(settings.isFocused());
        stick(c, 0f);
        // the hat moves it back up
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // A hat Y of -1 means up, so focus moves back to GAME FILES.
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
        c.get().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertTrue(files.isFocused());

        // A opens Settings, RB and LB switch tabs, B closes the window, then leaves
        stick(c, 0f);
        press(c, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(settings.isFocused());
        // A clicks the focused SETTINGS button, which opens the window on its graphics tab.
        press(c, KeyEvent.KEYCODE_BUTTON_A);
        assertNotNull(Device.find(root(c), "DETAIL"));
        // R1 moves to the next tab and L1 back; the driver tab's button and the DETAIL row tell
        // them apart.
        press(c, KeyEvent.KEYCODE_BUTTON_R1);
        assertNotNull(Device.find(root(c), "Choose driver zip"));
        press(c, KeyEvent.KEYCODE_BUTTON_L1);
        assertNotNull(Device.find(root(c), "DETAIL"));
        // in Plugins, A acts on the first plugin that is not always on
        press(c, KeyEvent.KEYCODE_BUTTON_R1);
        press(c, KeyEvent.KEYCODE_BUTTON_R1);
        // Two R1 presses from graphics reach the plugins tab, where A toggles Alpha.esp because
        // Skyrim.esm and Update.esm are always on.
        press(c, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(row(c, "ALPHA.ESP").on());
        assertEquals(List.of("Skyrim.esm", "Update.esm", "Alpha.esp"),
                lines(new File(game, "port/save/Documents/Skyrim/Plugins.txt")));
        // B first closes the settings window and gives focus back to SETTINGS.
        press(c, KeyEvent.KEYCODE_BUTTON_B);
        assertNull(Device.find(root(c), "DETAIL"));
        assertTrue(settings.isFocused());
        // a key the controller does not use reaches the focused view
        View[] clicked = {null};
        // The listener consumes only X, so the assertion shows that unused keys are passed through
        // to the focused view.
        settings.setOnKeyListener((v, code, e) -> { clicked[0] = v; return code == KeyEvent.KEYCODE_X; });
        press(c, KeyEvent.KEYCODE_X);
        assertEquals(settings, clicked[0]);
        // With no window open, B finishes the activity.
        press(c, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(c.get().isFinishing());
    }

    // ---- L13

    @Test
    public void anUncaughtExceptionIsRecordedAndStillReachesThePreviousHandler() throws Exception {
        Device.phone(storage);
        File game = Device.game(storage);
        prefs().edit().putString("driver", "").commit();
        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The test's own handler stands in as the previous handler, so the launcher's handler must
        // pass each crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            // a launcher recreated, then the game started from Play: one handler still
            launcher().recreate();
            Robolectric.buildActivity(SkyrimActivity.class, Device.play()).setup();
            Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker-1");
            crash.start();
            crash.join();
            String record = Files.readString(new File(game, "port/last_exit.txt").toPath());
            assertTrue(record, record.contains("crash in thread worker-1"));
            assertTrue(record, record.contains("Skyrim Androidborn 1.1.7"));
            // The driver preference seeded above is reported as the system driver in the crash
            // record.
            assertTrue(record, record.contains("driver: system"));
            assertTrue(record, record.contains("IllegalStateException: boom"));
            // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
            // is exactly the number of "crash in thread" occurrences.
            assertEquals(record, 1, record.split("crash in thread", -1).length - 1);
            assertEquals(1, seen.size());
            assertEquals("boom", seen.get(0).getMessage());
        } finally {
            // The original default handler is restored even when an assertion fails, so later
            // tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
