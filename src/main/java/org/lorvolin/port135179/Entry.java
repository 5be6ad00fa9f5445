/*
 * Shows an update prompt on the given activity. It asks UpdateChecker for a release, and when one
 * is delivered it offers a dialog whose positive button opens the release's page as a view intent.
 */
package org.lorvolin.port135179;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tj.skyrim.launcher.UpdateChecker;

public final class Entry {
    public static void show(Activity activity) {
        try {
            UpdateChecker.check(activity, false, release -> {
                // Nothing is shown when no release is delivered or once the activity is finishing,
                // since the dialog needs a live window.
                if (release == null || activity.isFinishing()) return;
                new AlertDialog.Builder(activity)
                        .setTitle("Update available: v" + release.version)
                        .setMessage(release.notes)
                        .setPositiveButton("Open release page", (d, w) -> activity.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(release.htmlUrl))))
                        .setNegativeButton("Later", null)
                        .show();
            });
        } catch (RuntimeException e) {
            // A runtime failure from the check is logged as a warning, and the activity carries on
            // without a prompt.
            Log.w("AV-PORT-135179", "Update check unavailable", e);
        }
    }
}
