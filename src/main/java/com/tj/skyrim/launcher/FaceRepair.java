package com.tj.skyrim.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The face repair is switched on by empty marker files under {@code port/save}:
 * {@value #FIX_SWITCH}, {@value #TRACE_SWITCH} and {@value #REBUILD_SWITCH}.
 */
public final class FaceRepair {

    public static final String FIX_SWITCH = "facefix.txt";
    public static final String TRACE_SWITCH = "facetrace.txt";
    public static final String REBUILD_SWITCH = "facerebuild.txt";

    private FaceRepair() {
    }

    /** {@code Skyrim/port/save}. */
    public static File saveDir(File folder) {
        return new File(folder, "port/save");
    }

    /** Adds all three switch files under {@code port/save}; returns that directory. */
    public static File enable(File folder) throws IOException {
        File dir = saveDir(folder);
        // isDirectory() is checked first because mkdirs() also returns false when the directory
        // already exists.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Could not create " + dir);
        write(new File(dir, FIX_SWITCH));
        write(new File(dir, TRACE_SWITCH));
        write(new File(dir, REBUILD_SWITCH));
        return dir;
    }

    /** Whether the fix is enabled for {@code folder} ({@value #FIX_SWITCH} present). */
    public static boolean enabled(File folder) {
        // A null folder reads as disabled. Only the fix switch is checked, not the other two.
        return folder != null && new File(saveDir(folder), FIX_SWITCH).isFile();
    }

    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writing zero bytes creates the file, or empties an existing one. Only its presence
            // matters.
            out.write(new byte[0]);
        }
    }
}
