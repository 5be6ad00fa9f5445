/*
 * Keeps INI sections of key/value pairs in memory in insertion order, fills them from one or more
 * files through merge and writes them back with save. Section and key matching ignores case and
 * keeps the first spelling seen, so a later merged file overrides values without adding duplicate
 * entries. Keys that appear before any section header go into "General".
 */
package com.tj.skyrim.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

final class IniFile {
    private final Map<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<>();

    static IniFile empty() {
        return new IniFile();
    }

    static IniFile load(File file) {
        IniFile ini = new IniFile();
        ini.merge(file);
        return ini;
    }

    /**
     * A null or missing file leaves this object unchanged. A read error stops parsing silently and
     * keeps the entries already read.
     */
    IniFile merge(File file) {
        if (file == null || !file.exists()) {
            return this;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file)))) {
            String section = "General";
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // A line is a comment only when its trimmed text starts with ; or #. Text after a
                // value, such as "a=1 ;x", stays part of the value.
                if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("#")) {
                    continue;
                }
                if (trimmed.startsWith("[")) {
                    int end = trimmed.indexOf(']');
                    // A header with no closing ] takes the rest of the line, so "[Display" becomes
                    // section Display.
                    section = (end > 0 ? trimmed.substring(1, end) : trimmed.substring(1)).trim();
                } else {
                    int equals = trimmed.indexOf('=');
                    // The key must be non-empty, so "=x" and lines without = are dropped. Only the
                    // first = splits the line, so "a=b=c" gives key a with value b=c.
                    if (equals > 0) {
                        String key = trimmed.substring(0, equals).trim();
                        String value = trimmed.substring(equals + 1).trim();
                        put(section, key, value);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * An existing section or key that matches ignoring case keeps its stored spelling. Otherwise
     * the name is stored as given.
     */
    void put(String section, String key, String value) {
        String resolvedSection = section;
        for (String existing : sections.keySet()) {
            if (existing.equalsIgnoreCase(section)) {
                resolvedSection = existing;
            }
        }
        LinkedHashMap<String, String> entries = sections.get(resolvedSection);
        if (entries == null) {
            entries = new LinkedHashMap<>();
            sections.put(resolvedSection, entries);
        }
        String resolvedKey = key;
        for (String existing : entries.keySet()) {
            if (existing.equalsIgnoreCase(key)) {
                resolvedKey = existing;
            }
        }
        entries.put(resolvedKey, value);
    }

    /**
     * Writes each section under a header, General included, with CRLF line endings and a blank
     * line after each section. Comments from the source files are not written back, and unlike
     * merge this method passes IOException on to the caller.
     */
    void save(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file))) {
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : sections.entrySet()) {
                writer.write("[" + entry.getKey() + "]\r\n");
                for (Map.Entry<String, String> item : entry.getValue().entrySet()) {
                    writer.write(item.getKey() + "=" + item.getValue() + "\r\n");
                }
                writer.write("\r\n");
            }
        }
    }
}
