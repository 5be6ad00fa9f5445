package org.lorvolin.port135179;

import android.app.Activity;
import android.util.Log;

import io.avm.update.UpdateChecker;

public final class Entry {
    public static void show(Activity activity) {
        try {
            UpdateChecker.check(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135179", "Update check unavailable", e);
        }
    }
}
