/*
 * Drives the Steam tab through sign-in and download. Button taps start either a saved-token logon
 * or a QR logon on a daemon worker thread, and that thread posts every view change back through
 * the main-looper Handler. A signed-on client is published to SteamSession so the download service
 * and later tab instances reuse it, while the refresh token goes to SteamTokenStore for the next
 * launch. Downloads are started and cancelled through SteamDownloadService, and progress arrives
 * via onDownloadStateChanged and is drawn by applyDownloadState. buildInto must run before the
 * other methods touch the views, and close unregisters the tab and ends the session unless a
 * download still runs on it.
 */
package com.tj.skyrim.launcher;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tj.skyrim.SteamDownloadService;
import com.tj.skyrim.steam.AuthResult;
import com.tj.skyrim.steam.QrSession;
import com.tj.skyrim.steam.SteamClient;
import com.tj.skyrim.steam.SteamException;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * The Steam tab: sign in by QR, download the game data, follow a running
 * download. The download itself runs in {@link SteamDownloadService}; this
 * view only renders {@link SteamDownloadState}.
 */
public final class SteamSection implements LauncherWindow.Content,
                                            SteamDownloadState.Listener {
    /**
     * Callbacks to the owner, both raised on the UI thread: one from the download button's click,
     * one from applyDownloadState.
     */
    public interface Listener {
        /** The download finished; the argument is its target folder. */
        void onDownloadFinished(String gameDataFolder);

        /** The tab needs a target folder for the download. */
        void onChooseDownloadFolderRequested();
    }

    private final Widgets widgets;
    private final Listener listener;
    private final SteamTokenStore tokens;
    /**
     * Main-thread handler: worker threads and download callbacks post every view update through
     * it, since Android views may only be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Client of the current or in-progress sign-in. It is set before the QR confirmation so it
     * names the client being polled, and cleared on sign-out or on a close with no running
     * download.
     */
    private SteamClient client;
    /**
     * Non-null while a sign-in thread runs; signIn and startQrSignIn return early on it so only
     * one sign-in starts at a time. Volatile because both the worker and the UI thread write it.
     */
    private volatile Thread worker;
    /**
     * Set by signOut and close, read by the worker threads: it ends the QR polling loop and makes
     * a finished logon close its client instead of publishing it.
     */
    private volatile boolean cancelled;
    /**
     * Makes onDownloadFinished fire once per finished download; downloadInto resets it.
     */
    private boolean downloadFinishedNotified;

    private TextView statusText;
    private TextView detailText;
    private ImageView qrView;
    private Button signInButton;
    private Button signOutButton;
    private Button downloadButton;
    private Button cancelButton;
    private TextView progressText;

    public SteamSection(Widgets widgets, Listener listener) {
        this.widgets = widgets;
        this.listener = listener;
        tokens = new SteamTokenStore(widgets.context());
    }

    @Override
    public CharSequence title() {
        return "Steam";
    }

    @Override
    public void build(LinearLayout content) {
        buildInto(content);
    }

    /**
     * Creates the views in display order. Only the status, detail, sign-in button and progress
     * line start visible, and the tab then registers for download updates and restores whichever
     * session state exists.
     */
    public void buildInto(LinearLayout content) {
        statusText = widgets.text(content, "Not signed in", 16, false);
        detailText = widgets.text(content,
                "Open the Steam app on your phone, scan the code and confirm.",
                14, false);
        detailText.setTextColor(widgets.hintColor());

        qrView = new ImageView(widgets.context());
        qrView.setVisibility(View.GONE);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                widgets.dp(240), widgets.dp(240));
        qrParams.topMargin = widgets.dp(8);
        content.addView(qrView, qrParams);

        signInButton = widgets.actionButton(content, "Sign in with Steam",
                v -> signIn());
        signOutButton = widgets.actionButton(content, "Sign out",
                v -> signOut());
        signOutButton.setVisibility(View.GONE);
        downloadButton = widgets.actionButton(content, "Download game data",
                v -> startDownload());
        downloadButton.setVisibility(View.GONE);
        cancelButton = widgets.actionButton(content, "Cancel download",
                v -> cancelDownload());
        cancelButton.setVisibility(View.GONE);
        progressText = widgets.text(content, "", 13, false);
        progressText.setTextColor(widgets.hintColor());
        progressText.setMaxLines(2);

        // Registered after the views exist; applyDownloadState still guards on statusText for
        // calls that come earlier.
        SteamDownloadState.add(this);

        // Restore the state the tab was closed in.
        SteamClient session = SteamSession.get();
        // A live session from an earlier tab instance is reused at once; a stored token only
        // relabels the sign-in button, and its logon waits for a tap.
        if (session != null && session.isLoggedOn()) {
            client = session;
            showLoggedOn(session);
        } else if (tokens.has()) {
            String saved = tokens.accountName();
            // An empty account name keeps the default label, yet a tap still tries the token,
            // because signIn goes by load and not by the name.
            if (!saved.isEmpty()) {
                signInButton.setText("Continue as " + saved);
                detailText.setText("Saved Steam session. Tap Continue, or "
                        + "Sign out to use another account.");
            }
        }
        // Picks up a download that may already be running in the service, as when the tab is
        // reopened during one.
        applyDownloadState();
    }

    @Override
    public View initialFocus() {
        return signInButton;
    }

    /**
     * The cancelled flag makes an in-flight sign-in close its own client instead of publishing it
     * into a tab that is gone.
     */
    public void close() {
        SteamDownloadState.remove(this);
        cancelled = true;
        if (!SteamDownloadState.isRunning()) {
            // A running download owns the session; keep it for the service.
            SteamSession.close();
            client = null;
        }
    }

    /**
     * Picks the logon path: a live shared session first, then the stored refresh token, then a new
     * QR login. A token that cannot be decrypted makes load return null, so the QR path follows.
     */
    private void signIn() {
        if (worker != null) {
            return;
        }
        if (SteamSession.isLoggedOn()) {
            client = SteamSession.get();
            showLoggedOn(client);
            return;
        }
        SteamTokenStore.Token saved = tokens.load();
        if (saved != null) {
            startTokenSignIn(saved);
        } else {
            startQrSignIn();
        }
    }

    private void startQrSignIn() {
        if (worker != null) {
            return;
        }
        // Cleared so a cancel from an earlier sign-in does not end this one at once.
        cancelled = false;
        signInButton.setEnabled(false);
        signInButton.setText("Sign in with Steam");
        setStatus("Connecting to Steam…", widgets.hintColor());
        detailText.setText("The Steam app on your phone confirms the code.");
        qrView.setVisibility(View.GONE);
        worker = new Thread(this::runSignIn, "steam-sign-in");
        worker.setDaemon(true);
        worker.start();
    }

    /** Relogin with the refresh token behind the saved "Continue as ...". */
    private void startTokenSignIn(SteamTokenStore.Token token) {
        cancelled = false;
        signInButton.setEnabled(false);
        signInButton.setText("Signing in…");
        setStatus("Signing in with the saved session…", widgets.hintColor());
        detailText.setText("Steam account: " + token.accountName);
        qrView.setVisibility(View.GONE);
        worker = new Thread(() -> {
            SteamClient steam = new SteamClient(Build.MODEL);
            try {
                steam.connect();
                steam.logOn(token.refreshToken, token.accountName);
                // A sign-out or close during the logon drops the new client rather than publishing
                // it.
                if (cancelled) {
                    steam.close();
                    return;
                }
                client = steam;
                SteamSession.set(steam);
                ui.post(() -> {
                    showLoggedOn(steam);
                    applyDownloadState();
                });
            } catch (Exception e) {
                // Any failure discards the stored token, so the automatic fallback below and every
                // later attempt use QR.
                Log.w("SteamTab", "saved Steam session failed", e);
                tokens.clear();
                steam.close();
                // Cleared before posting, because startQrSignIn refuses to start while worker is
                // set.
                worker = null;
                ui.post(() -> {
                    // Signed out or closed meanwhile: no new sign-in starts unasked.
                    if (cancelled) return;
                    signInButton.setText("Sign in with Steam");
                    signInButton.setEnabled(true);
                    setStatus("Saved session expired; scan the QR",
                            widgets.warnColor());
                    startQrSignIn();
                });
            } finally {
                // A QR sign-in posted above may already own worker.
                if (worker == Thread.currentThread()) worker = null;
            }
        }, "steam-token-login");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * QR sign-in on the worker thread: connect, show the challenge, wait for the phone, log on
     * with the returned refresh token, then save the token and publish the session.
     */
    private void runSignIn() {
        SteamClient steam = new SteamClient(Build.MODEL);
        try {
            steam.connect();
            QrSession challenge = steam.beginQrAuth("Skyrim Androidborn");
            client = steam;
            ui.post(() -> showQr(challenge));

            AuthResult auth = awaitConfirmation(steam, challenge);
            // A null result means deadline or cancel; both end in the catch below, which shows
            // nothing when cancelled.
            if (auth == null) {
                throw new SteamException("QR login timed out");
            }
            ui.post(() -> setStatus("Signing in…", widgets.hintColor()));
            steam.logOn(auth.refreshToken(), auth.accountName());
            // A cancel after logon closes the client and saves no token.
            if (cancelled) {
                steam.close();
                return;
            }
            tokens.save(auth.refreshToken(), auth.accountName());
            SteamSession.set(steam);
            ui.post(() -> {
                showLoggedOn(steam);
                applyDownloadState();
            });
        } catch (Exception e) {
            Log.e("SteamTab", "Steam sign-in failed", e);
            steam.close();
            if (!cancelled) {
                ui.post(() -> showError(e));
            }
        } finally {
            // Runs on every exit path, so a new sign-in can start after success, failure or
            // cancel.
            worker = null;
        }
    }

    /**
     * Poll until the phone confirms, the five-minute deadline passes or the
     * sign-in is cancelled; null on deadline or cancel.
     *
     * <p>A poll that fails with a TimeoutException is retried, up to three
     * timeouts in a row. Any other failure goes straight up.
     */
    private AuthResult awaitConfirmation(SteamClient steam, QrSession challenge)
            throws Exception {
        String lastUrl = challenge.challengeUrl();
        int consecutiveTimeouts = 0;
        // Five minutes, 300000 ms, counted from the start of polling.
        long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
        while (!cancelled && System.currentTimeMillis() < deadline) {
            AuthResult auth;
            try {
                auth = steam.pollQrAuth(challenge);
                // Any poll that returns resets the counter, so only unbroken runs of timeouts
                // count: timeout, timeout, success, timeout leaves it at 1.
                consecutiveTimeouts = 0;
            } catch (SteamException e) {
                // The pre-increment counts the current timeout: the first and second are retried
                // after a second, the third is thrown.
                if (!(e.getCause() instanceof TimeoutException)
                        || ++consecutiveTimeouts >= 3) {
                    throw e;
                }
                Log.w("SteamTab", "poll timed out, retrying", e);
                Thread.sleep(1000); // the next poll must not fire at once
                continue;
            }
            if (auth != null) {
                return auth; // scanned and confirmed
            }
            // Show the new code when the challenge has rotated.
            if (!challenge.challengeUrl().equals(lastUrl)) {
                lastUrl = challenge.challengeUrl();
                ui.post(() -> showQr(challenge));
            }
            // A zero interval would turn this into a tight loop of requests.
            Thread.sleep(Math.max(500, (long) (challenge.intervalSeconds() * 1000)));
        }
        return null;
    }

    /**
     * Draws the challenge URL as a 240 dp square QR bitmap; an encoding failure is shown like a
     * sign-in failure.
     */
    private void showQr(QrSession challenge) {
        try {
            qrView.setImageBitmap(qrBitmap(challenge.challengeUrl(),
                    widgets.dp(240)));
            qrView.setVisibility(View.VISIBLE);
            setStatus("Waiting for confirmation…", widgets.warnColor());
            detailText.setText("Steam app > Confirm sign-in. "
                    + "The code refreshes by itself.");
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Switches to the signed-in layout; a null or empty account name falls back to a generic
     * label.
     */
    private void showLoggedOn(SteamClient steam) {
        qrView.setVisibility(View.GONE);
        signInButton.setVisibility(View.GONE);
        signOutButton.setVisibility(View.VISIBLE);
        signOutButton.setEnabled(true);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setEnabled(true);
        String account = steam.accountName();
        setStatus("Signed in as " + ((account == null || account.isEmpty())
                ? "Steam account" : account), widgets.okColor());
        detailText.setText("SteamID " + steam.steamId()
                + ". Download the game data in the folder chosen above.");
    }

    /**
     * Returns the tab to the signed-out layout and shows the exception message, or the exception's
     * string form when it has none. It also clears worker so the next tap can start a sign-in.
     */
    private void showError(Exception e) {
        qrView.setVisibility(View.GONE);
        signInButton.setVisibility(View.VISIBLE);
        signInButton.setEnabled(true);
        signInButton.setText("Sign in with Steam");
        signOutButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressText.setText("");
        setStatus("Steam sign-in failed", widgets.badColor());
        String message = e.getMessage();
        detailText.setText(message == null ? e.toString() : message);
        worker = null;
    }

    /**
     * The cancelled flag stops a sign-in still in progress. A running download is cancelled before
     * its session closes, and the stored token is dropped so the next sign-in uses QR.
     */
    private void signOut() {
        cancelled = true;
        if (SteamDownloadState.isRunning()) {
            SteamDownloadService.cancel(widgets.context());
        }
        SteamSession.close();
        client = null;
        tokens.clear();
        qrView.setVisibility(View.GONE);
        signOutButton.setVisibility(View.GONE);
        signInButton.setVisibility(View.VISIBLE);
        signInButton.setEnabled(true);
        signInButton.setText("Sign in with Steam");
        downloadButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressText.setText("");
        setStatus("Not signed in", widgets.hintColor());
        detailText.setText("Open the Steam app on your phone, scan the code "
                + "and confirm.");
    }

    /**
     * Only asks the owner for a folder; the download itself begins in downloadInto.
     */
    private void startDownload() {
        if (!SteamSession.isLoggedOn()) {
            setStatus("Sign in to Steam first", widgets.badColor());
            return;
        }
        listener.onChooseDownloadFolderRequested();
    }

    /** Called by the window once the user has picked a folder. */
    public void downloadInto(String target) {
        File targetDir = new File(target);
        // A missing folder is created; a path that is neither a directory nor creatable stops with
        // a folder error, before the logon is checked.
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            error("Cannot write to that folder: " + target);
            return;
        }
        if (!SteamSession.isLoggedOn()) {
            setStatus("Sign in to Steam first", widgets.badColor());
            return;
        }
        // Reset so the next finished state reports onDownloadFinished once more.
        downloadFinishedNotified = false;
        downloadButton.setEnabled(false);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(true);
        progressText.setText("");
        setStatus("Starting download…", widgets.hintColor());
        detailText.setText(targetDir.getAbsolutePath());
        SteamDownloadService.start(widgets.context(),
                targetDir.getAbsolutePath(), 72850);
    }

    /**
     * Only asks the service to stop; the buttons settle when the cancelled state arrives through
     * applyDownloadState.
     */
    private void cancelDownload() {
        SteamDownloadService.cancel(widgets.context());
        cancelButton.setVisibility(View.GONE);
        setStatus("Cancelling download…", widgets.warnColor());
    }

    @Override
    public void onDownloadStateChanged() {
        // While running, progress posts at most once per 200 ms; other
        // states always post.
        int state = SteamDownloadState.state();
        long now = System.currentTimeMillis();
        if (state == SteamDownloadState.RUNNING && now - lastUiPost < 200) {
            return;
        }
        lastUiPost = now;
        ui.post(this::applyDownloadState);
    }

    /**
     * Time of the last posted update, used for the 200 ms throttle.
     */
    private long lastUiPost;

    // Download states: 1 running, 2 finished, 3 failed, 4 cancelled.
    private void applyDownloadState() {
        if (statusText == null) {
            return; // the views are not built yet
        }
        boolean loggedOn = SteamSession.isLoggedOn();
        int state = SteamDownloadState.state();
        // Without a session and with no download running, every session-bound button is hidden; a
        // running download keeps its controls even after the session drops.
        if (!loggedOn && state != 1) {
            downloadButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.GONE);
            return;
        }
        if (state == SteamDownloadState.RUNNING) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(false);
            cancelButton.setVisibility(View.VISIBLE);
            // Signing out kills the session the download runs on.
            signOutButton.setEnabled(false);
            int files = SteamDownloadState.files();
            long total = SteamDownloadState.total();
            // A zero file count shows the preparing text, as when the service has not yet counted
            // the work.
            if (files > 0) {
                setStatus("Downloading " + files + " files ("
                        + size(total) + ")", widgets.hintColor());
            } else {
                setStatus("Preparing download…", widgets.hintColor());
            }
            String current = SteamDownloadState.detail();
            if (!current.isEmpty()) {
                detailText.setText(current);
            }
            long done = SteamDownloadState.done();
            // Example: 300 MB done of 1200 MB total gives 25 %. A done value above total is capped
            // at 100, and a zero total shows 0 instead of dividing by zero.
            int percent = total > 0
                    ? (int) Math.min(100, done * 100 / total) : 0;
            progressText.setText(percent + "%  " + size(done) + " / "
                    + size(total) + "\n" + SteamDownloadState.file());
        } else if (state == SteamDownloadState.DONE) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(true);
            cancelButton.setVisibility(View.GONE);
            signOutButton.setEnabled(true);
            setStatus("Game data is ready", widgets.okColor());
            detailText.setText("Verified/downloaded in "
                    + SteamDownloadState.target());
            progressText.setText("");
            // The flag starts false, so a finished state found when the tab is built also reports
            // once.
            if (!downloadFinishedNotified) {
                downloadFinishedNotified = true;
                if (listener != null) {
                    listener.onDownloadFinished(SteamDownloadState.target());
                }
            }
        } else if (state == SteamDownloadState.ERROR) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(true);
            cancelButton.setVisibility(View.GONE);
            signOutButton.setEnabled(true);
            setStatus("Download failed", widgets.badColor());
            detailText.setText(SteamDownloadState.error());
            progressText.setText("");
        } else if (state == SteamDownloadState.CANCELLED) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(true);
            cancelButton.setVisibility(View.GONE);
            signOutButton.setEnabled(true);
            setStatus("Download cancelled", widgets.warnColor());
            progressText.setText("");
        }
    }

    /**
     * Sets only the status and detail lines; the buttons keep their state.
     */
    public void error(String message) {
        setStatus("Download folder error", widgets.badColor());
        detailText.setText(message);
    }

    private void setStatus(String text, int color) {
        statusText.setText(text);
        statusText.setTextColor(color);
    }

    /**
     * Decimal units: 1_500_000_000 bytes gives 1.5 GB and 250_000_000 gives 250 MB, while
     * 999_999_999 stays in the MB branch and rounds to 1000 MB.
     */
    private static String size(long bytes) {
        if (bytes >= 1_000_000_000L) {
            return String.format(Locale.US, "%.1f GB", bytes / 1e9);
        }
        return String.format(Locale.US, "%.0f MB", bytes / 1e6);
    }

    /**
     * The encoder is asked for a size-by-size matrix, so each cell maps to one bitmap pixel: set
     * modules become opaque near-black and the rest white.
     */
    private static Bitmap qrBitmap(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff101010 : 0xffffffff);
            }
        }
        return bitmap;
    }
}
