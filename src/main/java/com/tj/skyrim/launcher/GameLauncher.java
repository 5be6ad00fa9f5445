/*
 * Launches SkyrimActivity in the com.tj.skyrim package with an explicit intent, passing the game
 * folder and the FPS, touch and sustained-performance choices as 1 or 0 int extras. When the plan
 * names a driver, its library is first placed in the app's files directory under drivers/, and
 * that directory, with a trailing slash, and the library name are added as extras.
 */
package com.tj.skyrim.launcher;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class GameLauncher {
    private GameLauncher() {
    }

    public static void start(Activity activity, LaunchPlan plan) throws Exception {
        Intent intent = new Intent();
        intent.setClassName("com.tj.skyrim", "com.tj.skyrim.SkyrimActivity");
        intent.putExtra("game", plan.folder);
        intent.putExtra("ui_fps", plan.choices.showFps ? 1 : 0);
        intent.putExtra("ui_touch", plan.choices.touchControls ? 1 : 0);
        intent.putExtra("sustained", plan.choices.sustainedPerformance ? 1 : 0);
        if (plan.driver != null) {
            // The driver library is copied into app storage unless an equally sized copy is there.
            File extracted = new File(activity.getFilesDir(), "drivers/" + plan.driver.dirName());
            extracted.mkdirs();
            File source = new File(plan.driver.dir, plan.driver.library);
            File target = new File(extracted, plan.driver.library);
            if (!target.isFile() || target.length() != source.length()) {
                copy(source, target);
            }
            intent.putExtra("driver_dir", extracted.getAbsolutePath() + "/");
            intent.putExtra("driver_lib", plan.driver.library);
        }
        activity.startActivity(intent);
    }

    private static void copy(File from, File to) throws Exception {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[1 << 16];
            int read;
            // read returns -1 at end of stream; each write covers only the bytes just read into
            // the 64 KiB buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
