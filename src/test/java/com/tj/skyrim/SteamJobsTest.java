package com.tj.skyrim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tj.skyrim.launcher.SteamDownloadState;
import com.tj.skyrim.launcher.SteamSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.SteamStandIn;
import stubs.Loopback;

/** Steam sign-in (L10) and download (L11) through the launcher's Game Files window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SteamJobsTest {
    /**
     * Each test gets its own temporary root for the phone storage and the depot source trees.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SteamStandIn steam;
    /**
     * content and data are the sources of the two depots expected on disk; target is the folder
     * the download writes into and the assertions read back.
     */
    private File content, data, target;

    @Before
    public void setUp() throws Exception {
        File storage = new File(tmp.getRoot(), "sdcard");
        Device.phone(storage);
        // A fixed seed gives every file the same bytes from run to run.
        Random random = new Random(7);
        content = new File(tmp.getRoot(), "depot1");
        data = new File(tmp.getRoot(), "depot2");
        File mac = new File(tmp.getRoot(), "depot3"), french = new File(tmp.getRoot(), "depot4");
        write(new File(content, "TESV.exe"), random, 9000);
        write(new File(content, "Data/Skyrim.esm"), random, 5000);
        // Launcher.exe is a symbolic link to TESV.exe inside the content depot, and the download
        // test asserts that it does not appear in the target.
        Files.createSymbolicLink(new File(content, "Launcher.exe").toPath(), new File("TESV.exe").toPath());
        write(new File(data, "Data/Skyrim - Textures.bsa"), random, 12_000);
        write(new File(mac, "Skyrim.app/bin"), random, 100);
        write(new File(french, "Data/Skyrim - Voices_fr.bsa"), random, 100);
        // The four depots differ in their os and language columns. The download test expects only
        // 72851 (windows, no language) and 72852 (no os, english) to land; the macos and french
        // depots must stay out.
        steam = new SteamStandIn()
                .depot(72851, "Skyrim Content", "windows", "", content, false)
                .depot(72852, "Skyrim Data", "", "english", data, true)
                .depot(72853, "Skyrim Mac", "macos", "", mac, false)
                .depot(72854, "Skyrim French", "windows", "french", french, false);
        Loopback.serve(steam);
        // The target exists but is empty, and saving it as the launcher's folder makes both the
        // Game Files window and the download start from it.
        target = new File(storage, "SteamGame");
        target.mkdirs();
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                .putString("folder", target.getPath()).commit();
        // The storage read permission is granted up front so the launcher meets no permission
        // check on the saved folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        Loopback.stop(steam);
        Device.newProcess();
    }

    /**
     * Writes size bytes, each one of 16 values that are multiples of 17 (0, 17, ..., 255),
     * creating parent folders first; for example a size of 3 might give 0x22, 0xFF, 0x00.
     */
    private static void write(File f, Random random, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (random.nextInt(16) * 17);
        Files.write(f.toPath(), b);
    }

    /**
     * Takes the launcher through its full start lifecycle and opens the Game Files window; the
     * controller is returned so the caller can close it later.
     */
    private static ActivityController<LauncherActivity> gameFiles() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Device.click(root(c), "GAME FILES");
        return c;
    }

    private static View root(ActivityController<LauncherActivity> c) {
        return c.get().getWindow().getDecorView();
    }

    /**
     * Joins all on-screen texts with newlines, so a phrase matches even when it sits inside a
     * longer label.
     */
    private static boolean shows(ActivityController<LauncherActivity> c, String text) {
        return String.join("\n", Device.texts(c.get())).contains(text);
    }

    /**
     * Searches depth-first for the first visible ImageView holding a BitmapDrawable, which is
     * taken to be the QR; null means none is on screen yet.
     */
    private static ImageView qr(View v) {
        if (v instanceof ImageView i && i.getVisibility() == View.VISIBLE && i.getDrawable() instanceof BitmapDrawable) return i;
        if (v instanceof ViewGroup g) {
            for (int k = 0; k < g.getChildCount(); k++) {
                ImageView f = qr(g.getChildAt(k));
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The phone scans the QR on screen and confirms, until the scanned code is current. */
    private void approveQr(ActivityController<LauncherActivity> c) throws Exception {
        // If no QR appears, the timeout is rethrown with the current screen texts as its message,
        // so the failure shows what the window said.
        try { Device.await(() -> qr(root(c)) != null); } catch (AssertionError e) { throw new AssertionError(status(c)); }
        boolean approved = false;
        while (!approved) {
            // Each pass rereads the bitmap, because the window may have swapped the QR for a newer
            // one since the last scan.
            Bitmap bm = ((BitmapDrawable) qr(root(c)).getDrawable()).getBitmap();
            int w = bm.getWidth(), h = bm.getHeight();
            int[] px = new int[w * h];
            bm.getPixels(px, 0, w, 0, 0, w, h);
            String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, px)))).getText();
            // approve returns false when the scanned URL is not the current code, so the loop
            // scans again; true ends the loop.
            approved = steam.approve(url, "dovahkiin");
            Device.await(() -> true);
        }
        try { Device.await(() -> shows(c, "Signed in as dovahkiin")); } catch (AssertionError e) { throw new AssertionError(status(c)); }
    }

    /**
     * Runs the rest of the lifecycle to tear the activity down; the sign-in test relies on this to
     * check that no session outlives the window.
     */
    private static void close(ActivityController<LauncherActivity> c) {
        c.pause().stop().destroy();
    }

    @Test
    public void signInByQrThenContinueWithTheSavedSessionThenSignOut() throws Exception {
        ActivityController<LauncherActivity> first = gameFiles();
        Device.click(root(first), "Sign in with Steam");
        approveQr(first);
        assertTrue(shows(first, "SteamID 765611979"));
        close(first);
        // The in-memory session is gone once the window closes, but the saved token remains, and
        // the next launcher offers it.
        assertNull(SteamSession.get());

        // a new launcher offers the saved session and signs in with it, without a QR
        int qrs = steam.qrSessionsBegun.get();
        ActivityController<LauncherActivity> second = gameFiles();
        Device.click(root(second), "Continue as dovahkiin");
        Device.await(() -> shows(second, "Signed in as dovahkiin"));
        assertEquals(qrs, steam.qrSessionsBegun.get());
        close(second);

        // a token the server refuses falls back to a QR
        steam.revokeTokens();
        ActivityController<LauncherActivity> third = gameFiles();
        Device.click(root(third), "Continue as dovahkiin");
        // After the revoke, either the expired-session message or an already-shown QR counts,
        // since the window may move from one to the other before the check runs.
        Device.await(() -> shows(third, "Saved session expired; scan the QR") || qr(root(third)) != null);
        approveQr(third);

        Device.click(root(third), "Sign out");
        assertTrue(shows(third, "Not signed in"));
        assertNull(SteamSession.get());
        // Signing out must also remove the token from the "steam" preferences, so a later launcher
        // would have no session to continue.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("steam", 0).contains("token"));
        close(third);
    }

    /** Download game data → the folder browser → Use this folder → the service, as the host starts it. */
    private ServiceController<SteamDownloadService> download(ActivityController<LauncherActivity> c) {
        Device.click(root(c), "Download game data");
        // The folder browser is the latest dialog, and its positive button accepts the folder
        // already saved as the launcher's choice.
        AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
        browser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(SteamDownloadService.class, start).create().startCommand(0, 1);
    }

    /**
     * Used as the assertion message, so a failure prints every text on screen.
     */
    private static String status(ActivityController<LauncherActivity> c) {
        return String.join("\n", Device.texts(c.get()));
    }

    @Test
    public void downloadWritesTheGameAndBecomesTheGameFolder() throws Exception {
        ActivityController<LauncherActivity> c = gameFiles();
        Device.click(root(c), "Sign in with Steam");
        approveQr(c);

        download(c);
        Device.await(() -> shows(c, "Game data is ready"));
        // Both files from the windows depot must match their sources byte for byte.
        for (String f : new String[] {"TESV.exe", "Data/Skyrim.esm"}) {
            assertArrayEquals(f, Files.readAllBytes(new File(content, f).toPath()), Files.readAllBytes(new File(target, f).toPath()));
        }
        assertArrayEquals(Files.readAllBytes(new File(data, "Data/Skyrim - Textures.bsa").toPath()),
                Files.readAllBytes(new File(target, "Data/Skyrim - Textures.bsa").toPath()));
        // The appinfo.bin written into the target must name depot 72852 as a quoted key.
        assertTrue(new String(Files.readAllBytes(new File(target, "appinfo.bin").toPath())).contains("\"72852\""));
        // The symlink, the macos bundle and the french voices file must all be absent.
        assertFalse(new File(target, "Launcher.exe").exists());
        assertFalse(new File(target, "Skyrim.app").exists());
        assertFalse(new File(target, "Data/Skyrim - Voices_fr.bsa").exists());
        // A finished download makes the target the saved game folder, so PLAY is enabled once the
        // window goes back to the main screen.
        assertEquals(target.getPath(), c.get().getSharedPreferences("launcher", 0).getString("folder", null));
        c.get().onBackPressed();
        assertTrue(Device.find(root(c), "PLAY").isEnabled());

        // a second download of the same tree keeps every verified file
        Device.click(root(c), "GAME FILES");
        // The chunk count before the second download. If it is unchanged afterwards, no chunk was
        // fetched again.
        int served = steam.chunksServed.get();
        download(c);
        Device.await(() -> SteamDownloadState.state() == SteamDownloadState.DONE);
        assertEquals(served, steam.chunksServed.get());

        // cancel mid-way: "Download cancelled", and no later failure
        new File(target, "Data/Skyrim - Textures.bsa").delete();
        steam.chunkDelayMs = 500;
        ServiceController<SteamDownloadService> service = download(c);
        // Waiting until at least one new chunk has been served ensures that the cancel lands
        // mid-download.
        Device.await(() -> steam.chunksServed.get() > served);
        Device.await(() -> shows(c, "Downloading 3 files"));
        // a second start meanwhile leaves the running download to the cancel
        SteamDownloadService.start(c.get(), target.getPath(), 72850);
        // The second start goes to the same service instance as start id 2, and the intent from
        // the cancel click follows as start id 3, in the order the host would deliver them.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        Device.click(root(c), "Cancel download");
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        Device.await(() -> shows(c, "Download cancelled"));
        // Sleeping longer than the chunk delay lets any chunk still in flight finish, so a failure
        // reported after the cancel would show in the final checks.
        Thread.sleep(1500);
        Device.await(() -> true);
        assertTrue(status(c), shows(c, "Download cancelled"));
        assertFalse(status(c), shows(c, "Download failed"));
        close(c);
    }

    @Test
    public void refusedDepotKeyOrDeadContentServersFailTheDownloadWithTheReason() throws Exception {
        ActivityController<LauncherActivity> c = gameFiles();
        Device.click(root(c), "Sign in with Steam");
        approveQr(c);

        // A refused key for the data depot must fail the whole download, and the message must
        // carry the depot id and the result code.
        steam.refusedDepot = 72852;
        download(c);
        Device.await(() -> shows(c, "Download failed"));
        assertTrue(status(c), shows(c, "no depot key for 72852 (EResult 15)"));

        steam.refusedDepot = 0;
        // With every content server down, the failure message must say so.
        steam.contentDown = true;
        download(c);
        Device.await(() -> shows(c, "Download failed") && shows(c, "all content servers failed"));
        close(c);
    }
}
