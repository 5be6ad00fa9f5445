/*
 * Native game activity that runs the update prompt after the base NativeActivity setup in
 * onCreate.
 */
package org.lorvolin.port135179;

import android.app.NativeActivity;
import android.os.Bundle;

public final class NativeLauncherActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Entry.show(this);
    }
}
