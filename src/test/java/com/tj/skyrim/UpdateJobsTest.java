package com.tj.skyrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tj.skyrim.launcher.UpdateChecker;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorvolin.port135179.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.GitHubStandIn;
import stubs.Loopback;

/** The update check, download and install (L9) and the update check over any activity (N1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class UpdateJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private GitHubStandIn github;

    @Before
    public void setUp() throws Exception {
        Device.phone(new File(tmp.getRoot(), "sdcard"));
        github = new GitHubStandIn();
        Loopback.serve(github);
    }

    @After
    public void tearDown() {
        Loopback.stop(github);
    }

    private static String screen(ActivityController<LauncherActivity> c) {
        return String.join("\n", Device.texts(c.get()));
    }

    /**
     * Accepts either button, because a download already finished for this release shows Install
     * update instead of Download update.
     */
    private static ActivityController<LauncherActivity> launcherWithUpdate() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Device.await(() -> screen(c).contains("Install update") || screen(c).contains("Download update"));
        return c;
    }

    /**
     * Button labels carry more text after their fixed start, so the first text with the prefix is
     * clicked; if none has it, the test fails with the whole screen.
     */
    private static void clickStartingWith(ActivityController<LauncherActivity> c, String prefix) {
        for (String t : Device.texts(c.get())) {
            if (t.startsWith(prefix)) {
                Device.click(c.get().getWindow().getDecorView(), t);
                return;
            }
        }
        throw new AssertionError("no " + prefix + " in\n" + screen(c));
    }

    /**
     * The id the launcher saved under "updateDownloadId" selects the shadow request; -1 is read
     * when no id was saved.
     */
    private static ShadowDownloadManager.ShadowRequest request() {
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        long id = RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).getLong("updateDownloadId", -1);
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    /** The host's DownloadManager fetches the request's URL into its destination, then marks it done. */
    private static void completeDownload(ActivityController<LauncherActivity> c) throws Exception {
        ShadowDownloadManager.ShadowRequest r = request();
        byte[] body;
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            body = in.readAllBytes();
        }
        File dest = new File(r.getDestination().getPath());
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), body);
        r.setTotalSize(body.length);
        // Half the bytes are reported while running so the progress text can be checked. Halving
        // an odd length truncates: 999 bytes gives 499, which is 49.95%, so either 49 or 50 is
        // accepted.
        r.setBytesSoFar(body.length / 2);
        r.setStatus(DownloadManager.STATUS_RUNNING);
        // Advances the main looper by 600 ms, so main-thread work posted up to then runs and the
        // screen reflects the new status.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(screen(c), screen(c).matches("(?s).*Downloading\\.\\.\\. (49|50)% .*"));
        r.setBytesSoFar(body.length);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(screen(c), screen(c).contains("Install update"));
    }

    /**
     * Polls until the application records a started activity and returns its intent;
     * getNextStartedActivity consumes it, so the next call sees the one after.
     */
    private static Intent nextActivity() throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        Device.await(() -> {
            started.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    @Test
    public void newerReleaseDownloadsVerifiesAndInstalls() throws Exception {
        ActivityController<LauncherActivity> c = launcherWithUpdate();
        // Shows the installed version next to the offered one.
        assertTrue(screen(c), screen(c).contains("v1.1.7  →  1.2.0"));
        clickStartingWith(c, "Download update");
        completeDownload(c);

        Device.click(c.get().getWindow().getDecorView(), "Install update");
        // Without permission to install packages, the first click opens the unknown-sources
        // settings screen instead of installing.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextActivity().getAction());
        shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(true);
        Device.click(c.get().getWindow().getDecorView(), "Install update");
        // Once installs are allowed, the click fires a VIEW intent with the APK mime type and a
        // content URI.
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());

        Device.click(c.get().getWindow().getDecorView(), "Open release page");
        assertEquals(github.htmlUrl(), nextActivity().getData().toString());
    }

    /**
     * Runs the checker with false as its second argument and waits for the callback; the done flag
     * tells "called with null" apart from "not called yet".
     */
    private UpdateChecker.Release check() throws Exception {
        AtomicReference<UpdateChecker.Release> result = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        UpdateChecker.check(RuntimeEnvironment.getApplication(), false, r -> { result.set(r); done.set(true); });
        Device.await(done::get);
        return result.get();
    }

    @Test
    public void checkerRefusesOldDraftAndPrereleaseAndTrustsOnlyGitHub() throws Exception {
        // A tag equal to the installed version and an older one must both give no release.
        for (String tag : new String[] {"v1.1.7", "v1.0.9"}) {
            github.tag = tag;
            assertNull(tag, check());
        }
        github.tag = "v1.2.0";
        github.draft = true;
        assertNull(check());
        github.draft = false;
        github.prerelease = true;
        assertNull(check());
        github.prerelease = false;

        github.digest = GitHubStandIn.Digest.SUMS;
        UpdateChecker.Release sums = check();
        assertEquals(java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(github.apk())), sums.sha256);
        // An asset on another host still yields a release, but with an empty apkUrl and sha256.
        github.assetHost = "downloads.example.org";
        UpdateChecker.Release elsewhere = check();
        assertEquals("", elsewhere.apkUrl);
        assertEquals("", elsewhere.sha256);
    }

    /**
     * Runs one full download, clicks Install and returns the screen after the refusal. The panel
     * must fall back to Download update, and the saved id must be reset to -1; it is read with a
     * default of 0, so a missing key would fail.
     */
    private String installRefusal() throws Exception {
        ActivityController<LauncherActivity> c = launcherWithUpdate();
        clickStartingWith(c, "Download update");
        completeDownload(c);
        Device.click(c.get().getWindow().getDecorView(), "Install update");
        Device.await(() -> screen(c).contains("Download update"));
        assertEquals(-1, c.get().getSharedPreferences("launcher", 0).getLong("updateDownloadId", 0));
        String s = screen(c);
        c.pause().stop().destroy();
        return s;
    }

    @Test
    public void installRefusesAnotherPackageVersionOrDigest() throws Exception {
        // each case is a release of its own (the downloaded file is named after the release)
        github.apkPackage = "com.example.other";
        assertTrue(installRefusal().contains("The downloaded file is not a Skyrim Androidborn update."));
        github.apkPackage = "com.tj.skyrim";
        github.tag = "v1.2.1";
        github.apkVersion = "1.2.2";
        // The tag says 1.2.1, but the APK inside reports 1.2.2.
        assertTrue(installRefusal().contains("The downloaded update is not the expected version."));
        github.tag = "v1.2.3";
        github.apkVersion = "1.2.3";
        github.digest = GitHubStandIn.Digest.WRONG;
        // A wrong published digest makes the downloaded file count as damaged.
        assertTrue(installRefusal().contains("The update file is damaged. Download it again."));
        github.tag = "v1.2.4";
        github.apkVersion = "1.2.4";
        github.digest = GitHubStandIn.Digest.NONE;
        // With no digest published, the install is refused and the reason is shown.
        assertTrue(installRefusal().contains("This update has no checksum on GitHub"));
    }

    @Test
    public void failedDownloadIsForgottenAndARecordedOneResumesForItsReleaseOnly() throws Exception {
        ActivityController<LauncherActivity> c = launcherWithUpdate();
        clickStartingWith(c, "Download update");
        // Marking the request failed and idling must clear the saved id to -1; the next click then
        // starts a new request with an id above 0.
        request().setStatus(DownloadManager.STATUS_FAILED);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        SharedPreferences prefs = c.get().getSharedPreferences("launcher", 0);
        assertEquals(-1, prefs.getLong("updateDownloadId", 0));
        clickStartingWith(c, "Download update");
        long retry = prefs.getLong("updateDownloadId", -1);
        assertTrue(retry > 0);
        completeDownload(c);
        c.pause().stop().destroy();

        // a restart finds the finished download of the same release
        ActivityController<LauncherActivity> again = launcherWithUpdate();
        // A new launcher finds the saved id of the completed v1.2.0 download and offers Install
        // update straight away.
        assertTrue(screen(again), screen(again).contains("Install update"));
        again.pause().stop().destroy();
        // but not for another release
        github.tag = "v1.3.0";
        github.apkVersion = "1.3.0";
        ActivityController<LauncherActivity> other = launcherWithUpdate();
        assertFalse(screen(other), screen(other).contains("Install update"));
    }

    @Test
    public void entryShowsTheUpdateOverAnyActivity() throws Exception {
        // A bare Activity, not the launcher, hosts Entry.show.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Entry.show(host);
        Device.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title names the offered version, and the message carries the release notes.
        assertEquals("Update available: v1.2.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Faster loading"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(github.htmlUrl(), nextActivity().getData().toString());

        // Clearing the recorded dialog makes the second check start from none. With v1.1.7 offered
        // there is nothing newer, so after 1.5 s and an idled looper no dialog may appear.
        ShadowDialog.reset();
        github.tag = "v1.1.7";
        Entry.show(host);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
