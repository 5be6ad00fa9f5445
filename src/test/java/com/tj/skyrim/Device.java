package com.tj.skyrim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part of a run: the device the launcher finds, and what a user reads on screen. */
public final class Device {
    private Device() {}

    /** A device with Vulkan 1.1 and shared storage at {@code storage}. */
    public static void phone(File storage) throws Exception {
        phone(storage, true);
    }

    public static void phone(File storage, boolean vulkan11) throws Exception {
        newProcess();
        stubs.Loopback.trust();
        stubs.AndroidKeyStoreStandIn.install();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
        // All files access is not granted on a new device.
        android.app.AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class);
        shadowOf(ops).setMode(92, android.os.Process.myUid(), "com.tj.skyrim", android.app.AppOpsManager.MODE_IGNORED);
        if (!vulkan11) return;
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 0x00401000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
    }

    /** A game folder on the device's storage: Data with its master file, and a driver package. */
    public static File game(File storage) throws Exception {
        File game = new File(storage, "Skyrim");
        new File(game, "Data").mkdirs();
        Files.write(new File(game, "Data/Skyrim.esm").toPath(), new byte[] {'T', 'E', 'S', '4'});
        File driver = new File(game, "port/drivers/turnip");
        driver.mkdirs();
        Files.writeString(new File(driver, "meta.json").toPath(),
                "{\"libraryName\":\"vulkan.turnip.so\",\"vendorName\":\"Mesa\",\"driverVersion\":\"25.1\"}");
        Files.write(new File(driver, "vulkan.turnip.so").toPath(), new byte[] {0x7f, 'E', 'L', 'F'});
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                .putString("folder", game.getPath()).putString("driver", "turnip").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return game;
    }

    /** The app's process ends: what it held in memory is gone, as a new process starts. */
    public static void newProcess() throws Exception {
        com.tj.skyrim.launcher.SteamSession.close();
        Class<?> state = com.tj.skyrim.launcher.SteamDownloadState.class;
        for (java.lang.reflect.Field f : state.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || java.lang.reflect.Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getType() == int.class) f.setInt(null, 0);
            else if (f.getType() == long.class) f.setLong(null, 0);
            else if (f.getType() == String.class) f.set(null, "");
        }
    }

    /** Runs the main looper until {@code done} holds, for at most 20 s. */
    public static void await(java.util.function.BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Presses Play in a new launcher and returns the intent of the activity it started. */
    public static Intent play() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(launcher.getWindow().getDecorView(), "PLAY");
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks the visible view that shows {@code text}. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen");
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView t && text.equalsIgnoreCase(t.getText().toString())) return v;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** One finger event on a view; {@code x}, {@code y} in pixels. */
    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap: down then up at once. */
    public static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** The texts on screen, top to bottom as the views are laid out. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) out.add(t.getText().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
}
