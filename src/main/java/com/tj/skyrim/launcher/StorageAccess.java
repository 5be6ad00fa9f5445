package com.tj.skyrim.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

/**
 * Storage permissions for the port folder, and the path behind a SAF tree.
 */
public final class StorageAccess {
    /** Request code of the storage permission dialog. */
    public static final int PERMISSION_REQUEST = 2;

    private final Activity activity;

    public StorageAccess(Activity activity) {
        this.activity = activity;
    }

    /** Whether the app can read shared storage by path. */
    public boolean granted() {
        // Either the classic read permission or, from Android 11, all files access counts.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
    }

    /** Ask for the read and write storage permissions. */
    public void request() {
        activity.requestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST);
    }

    /** All files access; below Android 11 there is none to ask for. */
    public boolean allFilesGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Environment.isExternalStorageManager();
    }

    /**
     * Opens the All files access settings page, for this package when the
     * device understands it, else the generic page.
     */
    public void requestAllFiles() {
        try {
            // The per-package page is tried first. If starting it throws, the generic list of apps
            // is opened instead.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * The absolute path behind a SAF tree picked under shared storage, or
     * null when the tree id cannot be read or names no volume.
     */
    public static String folderPathOf(Uri treeUri) {
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return null;
        }
        // A tree id has the form volume:relative. For example, "primary:Games/Skyrim" becomes the
        // external storage directory plus "/Games/Skyrim", and "ABCD-1234:Skyrim" becomes
        // "/storage/ABCD-1234/Skyrim".
        int colon = docId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volume = docId.substring(0, colon);
        String relative = docId.substring(colon + 1);
        // The volume name is compared without regard to case. Any other volume is assumed to be
        // mounted under /storage.
        String base = volume.equalsIgnoreCase("primary")
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + volume;
        // An empty relative part means the root of the volume was picked.
        return relative.isEmpty() ? base : base + "/" + relative;
    }
}
