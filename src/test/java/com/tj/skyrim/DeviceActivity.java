package com.tj.skyrim;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's activity focus: Robolectric answers getCurrentFocus from a field that only tests
 * set, so here it is the window's focused view, as on a device.
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        Window window = real.getWindow();
        return window == null ? null : window.getCurrentFocus();
    }
}
