package com.tj.skyrim.launcher;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The installed GPU drivers: Turnip / Mr. Purple driver packages, the same kind the emulators
 * use, kept under {@code Skyrim/port/drivers}. {@code LauncherSettings.driver()} names the
 * selected one by its directory name; selecting none ("system driver") stores an empty name.
 */
public final class DriverRegistry {

    private final LauncherSettings settings;
    private final List<Driver> drivers = new ArrayList<>();

    public DriverRegistry(LauncherSettings settings) { this.settings = settings; }

    /** {@code <Skyrim>/port/drivers}, or {@code null} with no folder chosen. */
    File root() {
        String folder = settings.folder();
        return folder == null ? null : new File(folder, "port/drivers");
    }

    /** The drivers found on disk, sorted by label; refreshed by {@link #refresh()}. */
    List<Driver> drivers() { return drivers; }

    /** Re-scans {@code Skyrim/port/drivers}, keeping each directory that {@link Driver#read} accepts. */
    void refresh() {
        drivers.clear();
        File root = root();
        // Clearing first means that with no folder, or no drivers directory, the list ends up
        // empty rather than keeping an earlier scan.
        if (root == null || !root.isDirectory()) return;
        String[] children = root.list();
        // list() returns null on an I/O error, which is treated the same as no drivers.
        if (children == null) return;
        for (String child : children) {
            Driver d = Driver.read(new File(root, child));
            if (d != null) drivers.add(d);
        }
        // The sorted order is the order the stepper shows, after its leading "System driver"
        // entry.
        Collections.sort(drivers, (a, b) -> a.label.compareTo(b.label));
    }

    /** The selected driver, or {@code null} for "system driver" / a selection that is no longer installed. */
    Driver selected() {
        String wanted = settings.driver();
        // A stored name that matches no scanned directory gives null, the same result as the
        // system driver.
        for (Driver d : drivers) if (d.dirName().equals(wanted)) return d;
        return null;
    }

    void select(Driver driver) { settings.driver(driver == null ? "" : driver.dirName()); }

    /** Deletes a driver package (and clears the selection if it was the chosen one). */
    void remove(Driver driver) {
        if (driver == null) return;
        Fs.deleteTree(driver.dir);
        // Compared before the rescan, so the selection is cleared only when it named this driver's
        // directory.
        if (driver.dirName().equals(settings.driver())) select(null);
        refresh();
    }

    /**
     * Installs a driver zip straight from the user's picked {@code Uri}, extracted into
     * {@code Skyrim/port/drivers} under a directory named after the zip. Selects the new driver
     * and refreshes on success.
     */
    InstallResult install(Uri uri, ContentResolver resolver) {
        File root = root();
        if (root == null) return new InstallResult(null, "Choose the Skyrim folder first.");
        // The zip's own name minus its extension, sanitized into a path segment.
        String last = uri.getLastPathSegment();
        if (last == null) last = "driver";
        else if (last.lastIndexOf('.') > 0) last = last.substring(0, last.lastIndexOf('.'));
        // Every character other than letters, digits, dot, underscore, space and hyphen becomes
        // "_". For example "primary:Download/turnip" becomes "primary_Download_turnip", so the
        // name is one path segment.
        String dirName = last.replaceAll("[^A-Za-z0-9._ -]", "_");
        File dest = new File(root, dirName);
        // Installing a zip with the same name replaces the old directory entirely, so no files
        // from the earlier package remain.
        Fs.deleteTree(dest);
        dest.mkdirs();
        try {
            extractZip(uri, resolver, dest);
        } catch (Exception e) {
            // A partly extracted package is removed, so a failed install leaves nothing for
            // refresh() to find.
            Fs.deleteTree(dest);
            return new InstallResult(null, "Could not install the driver: " + e);
        }
        // A package normally sits at the zip's root; tolerate one extra wrapping folder.
        Driver driver = Driver.read(dest);
        if (driver == null) {
            String[] kids = dest.list() == null ? new String[0] : dest.list();
            for (String child : kids) {
                File inner = new File(dest, child);
                // Only one level of wrapping is searched. The first subdirectory that Driver.read
                // accepts is used, in list() order.
                if (inner.isDirectory()) {
                    driver = Driver.read(inner);
                    if (driver != null) {
                        // Lift the package to the zip's folder, where refresh() looks for it.
                        File lifted = new File(root, dirName + ".unwrapped");
                        inner.renameTo(lifted);
                        Fs.deleteTree(dest);
                        lifted.renameTo(dest);
                        driver = Driver.read(dest);
                        break;
                    }
                }
            }
        }
        if (driver == null) {
            Fs.deleteTree(dest);
            return new InstallResult(null, NO_META);
        }
        select(driver);
        refresh();
        return new InstallResult(driver, null);
    }

    private static final String NO_META = "Could not install the driver: no meta.json / libraryName in the zip.";

    /** The outcome of {@link #install}; exactly one of {@link #driver}/{@link #error} is non-null. */
    static final class InstallResult {
        final Driver driver;
        final String error;
        InstallResult(Driver driver, String error) { this.driver = driver; this.error = error; }
    }

    /** Streams the zip at {@code uri} into {@code dest}, skipping empty names and any containing "..". */
    private static void extractZip(Uri uri, ContentResolver resolver, File dest) throws Exception {
        try (InputStream raw = resolver.openInputStream(uri); ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                while (name.startsWith("./")) name = name.substring(2);
                if (name.isEmpty() || name.contains("..")) continue;
                File out = new File(dest, name);
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent directories are created here because a zip may list files without
                // separate directory entries.
                out.getParentFile().mkdirs();
                try (FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = zip.read(buf)) > 0) fo.write(buf, 0, n);
                }
            }
        }
    }
}
