/*
 * Starts the launcher on a landscape phone whose storage sits in a temporary folder. It checks
 * that the main screen lists the three menu entries, the not-ready status and the version label,
 * and every text on screen becomes the failure message.
 */
package com.tj.skyrim;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LauncherStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launcherShowsMenuStatusAndVersion() throws Exception {
        Device.phone(new File(tmp.getRoot(), "sdcard"));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String all = String.join("\n", Device.texts(a));
        assertTrue(all, all.contains("PLAY"));
        assertTrue(all, all.contains("GAME FILES"));
        assertTrue(all, all.contains("SETTINGS"));
        // The test saves no game folder in the launcher preferences, so the status line must
        // report that none was chosen.
        assertTrue(all, all.contains("⚠ Not ready: no folder chosen"));
        assertTrue(all, all.contains("v1.1.7"));
    }
}
