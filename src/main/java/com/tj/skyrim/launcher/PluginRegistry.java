package com.tj.skyrim.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Everything about the plugin list that is not drawing it: scanning Data for
 * .esm/.esp files, merging the order from the plugin files with our own saved order, keeping the
 * official masters first, applying moves, and persisting the result both to disk and to
 * launcher settings. */
public final class PluginRegistry {
    private final PluginSettings settings;
    private final List<Plugin> plugins = new ArrayList<>();

    public PluginRegistry(PluginSettings settings) {
        this.settings = settings;
    }

    List<Plugin> plugins() {
        return plugins;
    }

    void reload() {
        plugins.clear();
        File data = dataDir();
        if (data == null || !data.isDirectory()) return;
        List<String> installed = new ArrayList<>();
        String[] names = data.list();
        if (names == null) return;
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".esm") || lower.endsWith(".esp")) installed.add(name);
        }
        // This only sets a base order. List.sort is stable, so after the rank sort below, plugins
        // with no saved position stay alphabetical.
        installed.sort(String.CASE_INSENSITIVE_ORDER);

        // Plugin files changed on disk since our last write take precedence over the saved state.
        String folder = settings.folder();
        // lastModified is 0 when no plugin file exists, which keeps disk false as long as the
        // stored time is not negative.
        boolean disk = PluginFiles.lastModified(folder) > settings.pluginsWrittenAt();
        List<String> saved = settings.pluginOrder();
        List<String> onNames = settings.pluginsOn();
        if (disk) {
            List<String> fileOrder = PluginFiles.readOrder(folder);
            List<String> fileOn = PluginFiles.readActive(folder);
            if (!fileOrder.isEmpty()) {
                // Names from our saved order that the file lacks are appended after it.
                List<String> merged = new ArrayList<>(fileOrder);
                for (String name : saved) if (!containsIgnoreCase(merged, name)) merged.add(name);
                saved = merged;
            }
            if (!fileOn.isEmpty()) onNames = fileOn;
        }
        // On a first run (nothing saved, no newer files) the official masters start enabled.
        boolean fresh = saved.isEmpty() && !disk;

        Set<String> onLower = lowerSet(onNames);
        Map<String, Integer> position = new HashMap<>();
        // If a name appears twice with different case, its first position is kept.
        for (int i = 0; i < saved.size(); i++) position.putIfAbsent(saved.get(i).toLowerCase(Locale.ROOT), i);
        for (String name : installed) {
            boolean on = onLower.contains(name.toLowerCase(Locale.ROOT))
                    || (fresh && PluginFiles.isOfficialMaster(name));
            plugins.add(new Plugin(name, on));
        }
        // Sort by rank (official masters, other masters, plugins), then by saved position;
        // names without a saved position go last within their rank.
        plugins.sort((a, b) -> {
            int rankA = PluginFiles.rank(a.name), rankB = PluginFiles.rank(b.name);
            if (rankA != rankB) return Integer.compare(rankA, rankB);
            Integer posA = position.get(a.name.toLowerCase(Locale.ROOT));
            Integer posB = position.get(b.name.toLowerCase(Locale.ROOT));
            return Integer.compare(posA == null ? Integer.MAX_VALUE : posA,
                    posB == null ? Integer.MAX_VALUE : posB);
        });
        // Forced after sorting, so Skyrim.esm and Update.esm are always on regardless of the saved
        // or file state.
        for (Plugin plugin : plugins) if (plugin.alwaysOn()) plugin.on = true;
        if (disk) save(); // adopt the external state right away
    }

    /** Stores the order and enabled set in settings and writes both plugin files. */
    void save() {
        // With no plugins and no Data folder, this returns instead of overwriting the saved lists
        // with empty ones.
        if (plugins.isEmpty() && dataDir() == null) return;
        List<String> order = new ArrayList<>();
        List<String> on = new ArrayList<>();
        for (Plugin plugin : plugins) {
            order.add(plugin.name);
            if (plugin.on || plugin.alwaysOn()) on.add(plugin.name);
        }
        settings.pluginOrder(order);
        settings.pluginsOn(on);
        String folder = settings.folder();
        if (folder != null) {
            PluginFiles.write(folder, plugins);
            // At least the current time, so our own write is not later taken for an external edit.
            settings.pluginsWrittenAt(Math.max(System.currentTimeMillis(), PluginFiles.lastModified(folder)));
        }
    }

    /** Moves a plugin by an offset. Official masters stay put; other plugins may only
     * trade places with plugins of the same rank. */
    void move(int from, int offset) {
        int to = offset + from;
        // Out-of-range moves are ignored. For example, from 3 with offset -1 targets index 2.
        if (from < 0 || from >= plugins.size() || to < 0 || to >= plugins.size()) return;
        Plugin moved = plugins.get(from);
        if (moved.officialMaster()) return;
        // The sort in reload keeps each rank contiguous, so this check stops a plugin from
        // crossing into another rank's block, including the official masters.
        if (PluginFiles.rank(moved.name) != PluginFiles.rank(plugins.get(to).name)) return;
        // Remove followed by insert: for an offset of ±1 this is a swap; larger offsets shift
        // everything in between.
        plugins.add(to, plugins.remove(from));
    }

    boolean isEmpty() {
        return plugins.isEmpty();
    }

    File dataDir() {
        String folder = settings.folder();
        return folder == null ? null : Fs.findCi(new File(folder), "Data");
    }

    private static boolean containsIgnoreCase(List<String> names, String candidate) {
        for (String name : names) if (name.equalsIgnoreCase(candidate)) return true;
        return false;
    }

    private static Set<String> lowerSet(List<String> names) {
        Set<String> set = new HashSet<>();
        for (String name : names) set.add(name.toLowerCase(Locale.ROOT));
        return set;
    }
}
