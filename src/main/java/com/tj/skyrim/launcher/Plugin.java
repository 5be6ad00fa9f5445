package com.tj.skyrim.launcher;

/** One row in the mod list: a plugin file and whether it is enabled. */
public final class Plugin {
    final String name;
    boolean on;

    Plugin(String name, boolean on) {
        this.name = name;
        this.on = on;
    }

    /**
     * Any .esm counts as a master, whatever its case; which masters are official is decided by
     * PluginFiles.
     */
    boolean isMaster() {
        return name.toLowerCase().endsWith(".esm");
    }

    boolean officialMaster() {
        return PluginFiles.isOfficialMaster(name);
    }

    /**
     * These two are written as enabled whatever the value of on.
     */
    boolean alwaysOn() {
        return name.equalsIgnoreCase("Skyrim.esm") || name.equalsIgnoreCase("Update.esm");
    }
}
