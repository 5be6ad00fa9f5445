/*
 * Stores launcher settings in a private SharedPreferences file named "launcher", with a getter and
 * a setter for each value. Each setter uses apply(), so later reads in the same process see the
 * new value at once while the disk write happens in the background. The plugin order and enabled
 * list are stored as one newline-joined string each and split again on read, and the plugin
 * members implement PluginSettings.
 */
package com.tj.skyrim.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class LauncherSettings implements PluginSettings {
    private static final String PREFS = "launcher";
    private final SharedPreferences prefs;

    public LauncherSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * folder() and steamFolder() return null until a path has been saved.
     */
    @Override
    public String folder() { return prefs.getString("folder", null); }
    public void folder(String path) { prefs.edit().putString("folder", path).apply(); }

    public String steamFolder() { return prefs.getString("steamFolder", null); }
    public void steamFolder(String path) { prefs.edit().putString("steamFolder", path).apply(); }

    /**
     * Generic int and boolean options under keys the caller chooses. These keys share one
     * namespace with the named settings in this class.
     */
    public int option(String key, int fallback) { return prefs.getInt(key, fallback); }
    public void setOption(String key, int value) { prefs.edit().putInt(key, value).apply(); }

    public boolean flag(String key, boolean fallback) { return prefs.getBoolean(key, fallback); }
    public void setFlag(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    public int aspectShown() { return option("aspectShown", 0); }
    public void aspectShown(int value) { setOption("aspectShown", value); }

    /**
     * Returns an empty list when nothing is stored; otherwise entries come back in their saved
     * order.
     */
    @Override
    public List<String> pluginOrder() { return lines(prefs.getString("pluginsOrder", "")); }
    @Override
    public void pluginOrder(List<String> order) {
        prefs.edit().putString("pluginsOrder", join(order)).apply();
    }

    @Override
    public List<String> pluginsOn() { return lines(prefs.getString("pluginsOn", "")); }
    @Override
    public void pluginsOn(List<String> on) {
        prefs.edit().putString("pluginsOn", join(on)).apply();
    }

    @Override
    public long pluginsWrittenAt() { return prefs.getLong("pluginsWrittenAt", 0L); }
    @Override
    public void pluginsWrittenAt(long timestamp) {
        prefs.edit().putLong("pluginsWrittenAt", timestamp).apply();
    }

    /**
     * Returns "" rather than null when unset, and a null path is saved as "", so unset and cleared
     * read back the same. updateVersion follows the same rule.
     */
    public String driver() { return prefs.getString("driver", ""); }
    public void driver(String path) { prefs.edit().putString("driver", path == null ? "" : path).apply(); }

    /**
     * -1 means that no download id has been stored.
     */
    public long updateDownloadId() { return prefs.getLong("updateDownloadId", -1L); }
    public void updateDownloadId(long id) { prefs.edit().putLong("updateDownloadId", id).apply(); }
    public String updateVersion() { return prefs.getString("updateVersion", ""); }
    public void updateVersion(String version) { prefs.edit().putString("updateVersion", version == null ? "" : version).apply(); }

    /**
     * Splits on newlines and drops empty pieces, so the trailing newline from join and blank
     * entries disappear: "a\nb\n" gives [a, b].
     */
    private static List<String> lines(String joined) {
        List<String> result = new ArrayList<>();
        for (String line : joined.split("\n")) {
            if (line.isEmpty()) continue;
            result.add(line);
        }
        return result;
    }

    /**
     * Appends a newline after every entry, the last one included, and an empty list gives "". An
     * entry that contains a newline reads back as two entries.
     */
    private static String join(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) builder.append(line).append('\n');
        return builder.toString();
    }
}
