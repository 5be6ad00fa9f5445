/*
 * Finds, reads and writes Plugins.txt and loadorder.txt under the game folder's port/save tree,
 * matching directory and file names case-insensitively so copies with other capitalisation are
 * still found. Reads prefer the Documents/Skyrim copy over the Documents/My Games/Skyrim one;
 * writes go to both so the two stay identical. rank fixes the five official masters ahead of other
 * masters and plugins. lastModified lets the caller tell an outside edit from its own last write.
 */
package com.tj.skyrim.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reading and writing the plugin state files. Plugins.txt is the enabled list, loadorder.txt the
 * complete load order. Both are read from and written to Documents/Skyrim and
 * Documents/My Games/Skyrim under port/save. */
final class PluginFiles {
    private static final String PLUGINS = "Plugins.txt";
    private static final String LOADORDER = "loadorder.txt";

    private PluginFiles() {}

    /**
     * A null folder gives null, which find, writeOne and lastModified all treat as absent.
     */
    static File gameDir(String folder) {
        if (folder == null) return null;
        // resolve picks existing directories with any capitalisation and otherwise uses the
        // literal names.
        File save = resolve(new File(folder), "port", "save");
        return new File(resolve(save, "Documents"), "Skyrim");
    }

    static File iniDir(String folder) {
        if (folder == null) return null;
        File save = resolve(new File(folder), "port", "save");
        File mygames = resolve(resolve(save, "Documents"), "My Games");
        return new File(mygames, "Skyrim");
    }

    /** The ordered list of plugins as found in the files. */
    static List<String> readOrder(String folder) {
        // Sources are tried in order (loadorder then Plugins in Documents/Skyrim, then the same in
        // My Games) and the first non-empty list wins.
        List<String> names = readNames(find(gameDir(folder), LOADORDER));
        if (names.isEmpty()) names = readNames(find(gameDir(folder), PLUGINS));
        if (names.isEmpty()) names = readNames(find(iniDir(folder), LOADORDER));
        return names.isEmpty() ? readNames(find(iniDir(folder), PLUGINS)) : names;
    }

    /** The enabled plugins as listed in Plugins.txt. */
    static List<String> readActive(String folder) {
        // Only Plugins.txt counts as the enabled list; loadorder.txt is never consulted here.
        List<String> names = readNames(find(gameDir(folder), PLUGINS));
        return names.isEmpty() ? readNames(find(iniDir(folder), PLUGINS)) : names;
    }

    /** Newest modification time among all four files: the signature of an edit made outside the app. */
    static long lastModified(String folder) {
        // Stays 0 when none of the files exist.
        long newest = 0;
        File[] dirs = {gameDir(folder), iniDir(folder)};
        for (File dir : dirs) {
            if (dir == null) continue;
            for (String name : new String[]{PLUGINS, LOADORDER}) {
                File file = find(dir, name);
                if (file != null) newest = Math.max(newest, file.lastModified());
            }
        }
        return newest;
    }

    static void write(String folder, List<Plugin> plugins) {
        // A null folder writes nothing.
        if (folder == null) return;
        StringBuilder enabled = new StringBuilder();
        StringBuilder order = new StringBuilder();
        for (Plugin plugin : plugins) {
            // Lines end in CRLF; every plugin goes into the order, but only enabled ones plus
            // Skyrim.esm and Update.esm into the enabled list.
            order.append(plugin.name).append("\r\n");
            if (plugin.on || plugin.alwaysOn()) enabled.append(plugin.name).append("\r\n");
        }
        // Both directories get identical contents.
        for (File dir : new File[]{gameDir(folder), iniDir(folder)}) {
            writeOne(dir, PLUGINS, enabled.toString());
            writeOne(dir, LOADORDER, order.toString());
        }
    }

    /**
     * Official masters rank 0 to 4 in fixed order, other .esm files 10, everything else 20; e.g.
     * "Foo.ESM" is 10 and "Bar.esp" is 20.
     */
    static int rank(String name) {
        if (name.equalsIgnoreCase("Skyrim.esm")) return 0;
        if (name.equalsIgnoreCase("Update.esm")) return 1;
        if (name.equalsIgnoreCase("Dawnguard.esm")) return 2;
        if (name.equalsIgnoreCase("HearthFires.esm")) return 3;
        if (name.equalsIgnoreCase("Dragonborn.esm")) return 4;
        return name.toLowerCase(Locale.ROOT).endsWith(".esm") ? 10 : 20;
    }

    static boolean isOfficialMaster(String name) {
        // True only for the five names given a rank below 10 above.
        return rank(name) < 10;
    }

    /** Writes the file, then deletes any case-insensitive duplicates beside it so no stale twin
     * (Loadorder.txt) is read instead of ours on the next start. */
    private static void writeOne(File dir, String name, String text) {
        // The mkdirs result is not checked; if opening or writing fails the method returns early
        // and leaves any duplicates in place.
        if (dir == null) return;
        dir.mkdirs();
        // An existing file with different capitalisation is overwritten in place instead of
        // creating a second one.
        File target = find(dir, name);
        if (target == null) target = new File(dir, name);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(target), "UTF-8")) {
            out.write(text);
        } catch (Exception ignored) {
            return;
        }
        File[] others = dir.listFiles();
        if (others == null) return;
        for (File other : others) {
            if (other.isFile() && !other.equals(target) && other.getName().equalsIgnoreCase(name)) other.delete();
        }
    }

    /**
     * The exact name is tried first, then a case-insensitive scan that returns the first match in
     * listing order.
     */
    private static File find(File dir, String name) {
        if (dir == null) return null;
        File direct = new File(dir, name);
        if (direct.isFile()) return direct;
        File[] all = dir.listFiles();
        if (all == null) return null;
        for (File e : all) {
            if (e.isFile() && e.getName().equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    /** Extension filtering happens at the caller (.esm/.esp). */
    private static List<String> readNames(File file) {
        List<String> names = new ArrayList<>();
        if (file == null || !file.isFile()) return names;
        // Any read error ends the loop and returns the names collected so far.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String name = line.trim();
                // A leading asterisk is stripped, so "*Foo.esp" yields "Foo.esp".
                if (name.startsWith("*")) name = name.substring(1).trim();
                // Blank lines and lines starting with # or ; are skipped.
                if (name.isEmpty() || name.startsWith("#") || name.startsWith(";")) continue;
                // Duplicates are dropped case-insensitively, keeping the first spelling and its
                // position.
                if (!containsIgnoreCase(names, name)) names.add(name);
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    private static File resolve(File folder, String... children) {
        File current = folder;
        for (String child : children) {
            File next = null;
            File[] all = current.listFiles();
            if (all != null) {
                for (File entry : all) {
                    if (entry.isDirectory() && entry.getName().equalsIgnoreCase(child)) {
                        next = entry;
                        break;
                    }
                }
            }
            // When no directory matches, the literal name is used so the path can still be created
            // later.
            current = next != null ? next : new File(current, child);
        }
        return current;
    }

    private static boolean containsIgnoreCase(List<String> names, String candidate) {
        for (String name : names) {
            if (name.equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }
}
