/*
 * Holds the inputs of one launch: the folder, the launcher choices, the plugin list and the
 * driver, as package-visible final fields.
 */
package com.tj.skyrim.launcher;

import java.util.List;

public final class LaunchPlan {
    final String folder;
    final LauncherChoices choices;
    final List<Plugin> plugins;
    final Driver driver;

    public LaunchPlan(String folder, LauncherChoices choices, List<Plugin> plugins, Driver driver) {
        this.folder = folder;
        this.choices = choices;
        this.plugins = plugins;
        this.driver = driver;
    }
}
