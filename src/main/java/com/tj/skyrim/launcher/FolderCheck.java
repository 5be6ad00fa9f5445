/*
 * Checks a candidate folder in stages, returning a single problem early for a null or missing
 * folder. Otherwise it looks up Data and then Data/Skyrim.esm case-insensitively, and reports at
 * most one problem about them.
 */
package com.tj.skyrim.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Classifies a candidate Skyrim folder through java.io. */
public final class FolderCheck {

    /** Human-readable problems; empty means the folder is ready. */
    List<String> problems(String folder) {
        List<String> out = new ArrayList<>();
        if (folder == null) {
            out.add("no folder chosen");
            return out;
        }
        File root = new File(folder);
        if (!root.isDirectory()) {
            out.add("folder not found");
            return out;
        }
        File data = Fs.findCi(root, "Data");
        File skyrimEsm = data != null ? Fs.findCi(data, "Skyrim.esm") : null;
        if (data == null) {
            out.add("Data folder missing");
        } else if (skyrimEsm == null) {
            // When Skyrim.esm is not found, the readability of Data decides which problem is
            // reported, because the listing that finds files case-insensitively also fails on an
            // unreadable Data folder.
            out.add(data.canRead() ? "Data/Skyrim.esm missing" : "cannot read the Data folder");
        } else if (!skyrimEsm.canRead()) {
            out.add("cannot read Data/Skyrim.esm");
        }
        return out;
    }
}
