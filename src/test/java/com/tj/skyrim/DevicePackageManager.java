package com.tj.skyrim;

import android.content.pm.FeatureInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package manager: Robolectric answers every versioned feature query with false, so
 * a feature added with addSystemAvailableFeature is reported with its version here, as a device
 * does.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected boolean hasSystemFeature(String name, int version) {
        FeatureInfo[] features = getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo f : features) if (name.equals(f.name) && f.version >= version) return true;
        }
        return false;
    }
}
