/*
 * Deletes the Data entry and appinfo.bin under a game folder, and reports success when no Data was
 * found or it is gone afterwards.
 */
package com.tj.skyrim.launcher;

import java.io.File;

public final class GameDataRemoval {
    private GameDataRemoval() {
    }

    public static boolean remove(File folder) {
        File data = Fs.findCi(folder, "Data");
        if (data != null) {
            Fs.deleteTree(data);
        }
        File info = Fs.findCi(folder, "appinfo.bin");
        if (info != null) {
            Fs.deleteTree(info);
        }
        return data == null || !data.exists();
    }
}
