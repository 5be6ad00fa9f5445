/*
 * Storage PluginRegistry relies on: game folder, saved order, enabled names, and the time of its
 * last plugin-file write.
 */
package com.tj.skyrim.launcher;

import java.util.List;

/**
 * Settings needed by PluginRegistry.
 */
public interface PluginSettings {
    String folder();

    List<String> pluginOrder();

    void pluginOrder(List<String> names);

    List<String> pluginsOn();

    void pluginsOn(List<String> names);

    long pluginsWrittenAt();

    void pluginsWrittenAt(long millis);
}
