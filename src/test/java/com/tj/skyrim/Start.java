package com.tj.skyrim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GitHubStandIn;
import stubs.Loopback;
import stubs.SteamStandIn;

/**
 * Starts the app as a user would see it (README: the start command): the launcher's main screen
 * on a landscape phone, its texts printed and the screen saved as target/screen.png, with the
 * stand-ins of stubs/ serving on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Device.phone(new File("target/device/sdcard"));
        // The Steam stand-in serves a small game tree laid out here.
        File tree = new File("target/device/steam-game");
        new File(tree, "Data").mkdirs();
        Files.write(new File(tree, "Data/Skyrim.esm").toPath(), "TES4 master file".getBytes());
        Files.write(new File(tree, "TESV.exe").toPath(), new byte[20_000]);
        Loopback.serve(new SteamStandIn().depot(72851, "Skyrim Content", "windows", "", tree, false));
        // The GitHub stand-in serves a newer release (v1.2.0), so the update panel opens.
        Loopback.serve(new GitHubStandIn());
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Device.await(() -> Device.find(a.getWindow().getDecorView(), "New update") != null);
        for (String t : Device.texts(a)) System.out.println("| " + t);
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screen.png");
    }
}
