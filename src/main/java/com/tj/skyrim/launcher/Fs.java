package com.tj.skyrim.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/** java.io helpers shared by the launcher classes. */
final class Fs {

    private Fs() {
    }

    /** The child of {@code dir} named {@code name}, matched case-insensitively when no exact match exists. */
    static File findCi(File dir, String name) {
        if (dir == null) return null;
        File exact = new File(dir, name);
        // The exact name is tried first. exists() accepts both files and directories.
        if (exact.exists()) return exact;
        String[] kids = dir.list();
        if (kids != null) {
            for (String kid : kids) {
                // When several names differ only in case, the first in list() order is returned.
                if (kid.equalsIgnoreCase(name)) return new File(dir, kid);
            }
        }
        return null;
    }

    /**
     * Children are deleted first because delete() fails on a non-empty directory. Failures are
     * ignored and the tree may be left partly in place.
     */
    static void deleteTree(File file) {
        if (file.isDirectory()) {
            String[] kids = file.list();
            if (kids != null) {
                for (String kid : kids) deleteTree(new File(file, kid));
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /** Reads a text file line by line, or {@code ""} when unreadable. */
    static String readText(File file) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            StringBuilder sb = new StringBuilder();
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                // Line endings become '\n' and every line gets one, so "a\r\nb" reads as "a\nb\n".
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure returns "", so an unreadable file looks the same as an empty one.
            return "";
        }
    }
}
