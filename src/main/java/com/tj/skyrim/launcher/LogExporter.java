/*
 * Builds a timestamped zip in port/ holding the port folder's log.txt, last_exit.txt and
 * dxvk.conf, the Plugins.txt under port/save, any .dds texture dumps and a device description.
 * export checks the folder, writes each entry through add, deletes the partial zip if any write
 * fails, and then prunes old archives. Only the newest few logs-*.zip files are kept.
 */
package com.tj.skyrim.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Bundles everything worth attaching to a bug report into one zip and files it in
 * port/ for the user to copy off and share. */
public final class LogExporter {
    /**
     * How many logs-*.zip files prune leaves in port, counted newest first by modification time.
     */
    private static final int KEEP = 5;

    private LogExporter() {}

    public static File export(Context context, LauncherSettings settings) throws IOException {
        String folder = settings.folder();
        // Without a chosen game folder there is nowhere to write, so the call fails with a
        // readable message instead of building paths from null.
        if (folder == null) throw new IOException("Choose the Skyrim folder first.");
        File port = new File(folder, "port");
        // mkdirs is tried only when port is not already a directory, and a failed creation aborts
        // before any zip is opened.
        if (!port.isDirectory() && !port.mkdirs()) throw new IOException("The port folder could not be created.");

        // The stamp has one-second resolution, so two exports within the same second get the same
        // name and the second overwrites the first.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File zip = new File(port, "logs-" + stamp + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // add skips files that do not exist, so the archive holds only what is present.
            add(out, new File(port, "log.txt"), "log.txt");
            add(out, new File(port, "last_exit.txt"), "last_exit.txt");
            add(out, new File(port, "dxvk.conf"), "dxvk.conf");
            File plugins = pluginsFile(folder);
            if (plugins != null) add(out, plugins, "Plugins.txt");
            for (File dump : faceDumps(folder)) {
                // Dumps are stored under texdump/ in the archive, keeping their own file names.
                add(out, dump, "texdump/" + dump.getName());
            }
            // device.txt is written unconditionally, so the zip has at least one entry even when
            // none of the files exist.
            out.putNextEntry(new ZipEntry("device.txt"));
            out.write(CrashReport.describe(context).getBytes("UTF-8"));
            out.closeEntry();
        } catch (IOException e) {
            // The half-written zip is removed so prune never counts a broken archive; the original
            // exception is kept as the cause.
            zip.delete();
            throw new IOException("The log zip could not be written: " + e.getMessage(), e);
        }
        // Pruning runs after the new zip is closed, so the new archive is one of the ones kept.
        prune(port);
        return zip;
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        // Missing paths and directories produce no entry at all, not an empty one.
        if (!file.isFile()) return;
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            // Copies in 64 KiB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        }
        out.closeEntry();
    }

    private static File pluginsFile(String folder) {
        // Only the exact path port/save/Documents/Skyrim is used here; the directory names are not
        // matched case-insensitively.
        File dir = new File(new File(folder, "port/save/Documents"), "Skyrim");
        File exact = new File(dir, "Plugins.txt");
        if (exact.isFile()) return exact;
        // Falls back to a differently capitalised Plugins.txt; listFiles gives null when the
        // directory is missing, which means no plugins file.
        File[] all = dir.listFiles();
        if (all == null) return null;
        for (File f : all) {
            if (f.isFile() && f.getName().equalsIgnoreCase("Plugins.txt")) return f;
        }
        return null;
    }

    /** The .dds dumps in port/save/texdump, sorted by file name. */
    static List<File> faceDumps(String folder) {
        List<File> dumps = new ArrayList<>();
        // listFiles returns null when texdump does not exist, giving an empty list.
        File[] listed = new File(new File(folder, "port/save"), "texdump").listFiles();
        if (listed == null) return dumps;
        // Sorting by name before filtering makes the returned dumps, and their zip order,
        // alphabetical.
        Arrays.sort(listed, Comparator.comparing(file -> file.getName()));
        for (File f : listed) {
            if (f.isFile() && f.getName().endsWith(".dds")) dumps.add(f);
        }
        return dumps;
    }

    private static void prune(File port) {
        File[] all = port.listFiles();
        if (all == null) return;
        // Newest first, so the first KEEP matching files survive.
        Arrays.sort(all, Comparator.comparingLong((File f) -> f.lastModified()).reversed());
        int kept = 0;
        for (File f : all) {
            // Only logs-*.zip files are counted; anything else in port is left alone.
            if (!f.isFile() || !f.getName().startsWith("logs-") || !f.getName().endsWith(".zip")) continue;
            // With seven archives, the sixth and seventh newest are deleted.
            if (++kept > KEEP) f.delete();
        }
    }
}
