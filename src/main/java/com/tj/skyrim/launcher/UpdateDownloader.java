package com.tj.skyrim.launcher;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Wraps {@link DownloadManager} so the update never holds the whole .apk in
 * memory. The manager streams the file into the app-scoped Downloads folder and
 * survives the activity going away mid-download.
 */
public final class UpdateDownloader {
    /** MIME type of an installable package. */
    public static final String APK_MIME = "application/vnd.android.package-archive";

    public interface Listener {
        /** Reports the current transfer progress. */
        void onProgress(long downloaded, long total);

        /** The download finished and the file is on disk. */
        void onComplete();

        /** The download failed; one short, user-facing reason. */
        void onError(String reason);
    }

    private final Context context;
    private final DownloadManager manager;

    public UpdateDownloader(Context context) {
        // Only the application context is kept, so a downloader outliving the activity does not
        // hold on to it.
        this.context = context.getApplicationContext();
        this.manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Queues the download and returns its id. */
    public long start(UpdateChecker.Release release) {
        // With a null manager, start throws, poll reports an error and uriFor returns null.
        if (manager == null) {
            throw new IllegalStateException("download manager unavailable");
        }

        // Remove older builds and any stale copy of this one.
        cleanOld(release);
        // fileFor and the request below use the same fileName(version), so deleting first leaves
        // that path free for the new copy.
        File target = fileFor(release);
        if (target != null && target.exists()) target.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.apkUrl));
        request.setTitle("Skyrim Androidborn " + release.version);
        request.setDescription("Downloading update");
        request.setMimeType(APK_MIME);
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // This is the same app-specific Downloads folder that fileFor and cleanOld work in.
        request.setDestinationInExternalFilesDir(
                context, Environment.DIRECTORY_DOWNLOADS, fileName(release.version));
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(false);
        return manager.enqueue(request);
    }

    /**
     * Reads the current status of a download and reports progress, completion
     * or an error to the listener.
     */
    public void poll(long id, Listener listener) {
        if (manager == null) {
            listener.onError("The download manager is not available.");
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = manager.query(query)) {
            // No row for the id is reported to the user as a removed download.
            if (cursor == null || !cursor.moveToFirst()) {
                listener.onError("The download was removed. Try again.");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long downloaded = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Pending, running and paused all fall to default and report progress. total can be
            // non-positive while unknown; UpdatePanel.progress then shows bytes only.
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    listener.onComplete();
                    break;
                case DownloadManager.STATUS_FAILED:
                    int reason = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    listener.onError(reason(reason));
                    break;
                default:
                    listener.onProgress(downloaded, total);
                    break;
            }
        } catch (Exception e) {
            // This also covers a missing column from getColumnIndexOrThrow.
            listener.onError("Could not read the download status.");
        }
    }

    /** Returns a content:// Uri for the finished download, or null if it vanished. */
    public Uri uriFor(long id) {
        if (manager == null) return null;
        try {
            return manager.getUriForDownloadedFile(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Where the .apk is written. Lives in the app-specific external Downloads dir. */
    public File fileFor(UpdateChecker.Release release) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? null : new File(dir, fileName(release.version));
    }

    /** Deletes every downloaded .apk except the one for {@code keep}. */
    public void cleanOld(UpdateChecker.Release keep) {
        // Deletes every file ending in .apk in that folder, whatever wrote it, and only the exact
        // name for keep survives. A missing folder or an unreadable listing does nothing.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        String keepName = fileName(keep.version);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk")
                    && !file.getName().equals(keepName)) {
                file.delete();
            }
        }
    }

    private static String fileName(String version) {
        // Characters other than letters, digits, dot, underscore and dash become "_". Version "1.4
        // b/2" gives "Skyrim-Androidborn-1.4_b_2.apk".
        return "Skyrim-Androidborn-" + version.replaceAll("[^0-9A-Za-z._-]", "_") + ".apk";
    }

    /**
     * Maps COLUMN_REASON codes to short messages. Unlisted codes get the generic retry text.
     */
    private static String reason(int code) {
        switch (code) {
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "GitHub did not send the update file.";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "The download could not continue. Try again.";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "Not enough free space for the update.";
            default:
                return "The download failed. Try again.";
        }
    }
}
