/*
 * Hosts the native game under SDL. Before SDL's own onCreate it sets up crash reporting, records
 * how earlier runs ended, exports driver, shader-cache and DXVK settings as environment variables,
 * and makes the window edge-to-edge and immersive. Launch options arrive as intent extras: "game",
 * "ui_touch", "ui_fps", "sustained", "driver_dir" and "driver_lib". When "ui_touch" is 1, it
 * stacks a touch overlay and a settings drawer over SDL's view and acts as the callback host for
 * both, routing pause, keyboard and layout requests between them and one shared TouchConfig. It
 * also shows a HUD surface on a second display when one is present.
 */
package com.tj.skyrim;

import android.os.Bundle;
import android.view.View;

import com.tj.skyrim.launcher.CrashReport;

import org.libsdl.app.SDLActivity;

/**
 * Skyrim's SDL entry point.
 */
public class SkyrimActivity extends SDLActivity
    implements TouchOverlay.Host, SettingsPanel.Listener {
  /**
   * All four touch objects stay null unless the "ui_touch" extra is 1, which is why onPause,
   * onResume and onBackPressed check for null before using them.
   */
  private TouchConfig cfg;
  private LookEngine look;
  private TouchOverlay overlay;
  private SettingsPanel panel;
  /**
   * Records the keyboard state this class last asked for, not what the system reports; each
   * toggleKeyboard call flips it.
   */
  private boolean keyboardShown;

  @Override
  protected String[] getLibraries() {
    // SDLActivity loads these through System.loadLibrary in the listed order, so the names carry
    // no lib prefix or .so suffix.
    return new String[] {"SDL2", "dxvk_d3d9", "main"};
  }

  @Override
  protected String[] getArguments() {
    String game = getIntent().getStringExtra("game");
    // The game folder path is the only argument handed to the native main. With no "game" extra,
    // the native side gets an empty argument list.
    return game == null ? new String[0] : new String[] {game};
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    CrashReport.install(this);
    // write how earlier runs of the process ended, if Android can say
    saveLastExit();
    // pass the driver paths to the native layer
    setDriverEnv();
    // The environment is set before super.onCreate, which is where SDLActivity loads the native
    // libraries, so the variables exist before any native code starts.
    setupEnv();
    windowTweaks();
    super.onCreate(savedInstanceState);
    Native.initLogging(getIntent().getStringExtra("game"));
    // The second-display HUD is set up whatever the touch setting is.
    startHudScreen();
    if (getIntent().getIntExtra("ui_touch", 0) == 1) addTouchControls();
  }

  // touch layer: the overlay over SDL's view, the settings drawer above it
  private void addTouchControls() {
    // The config is built first because the look engine, the overlay and the panel all take this
    // one shared instance.
    cfg = new TouchConfig(this);
    look = new LookEngine(this, cfg);
    overlay = new TouchOverlay(this, cfg, look, this);
    panel = new SettingsPanel(this, cfg, this);
    android.view.ViewGroup.LayoutParams full =
        new android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    // Added after SDL's content view, so the overlay sits above the game view and the panel, added
    // last, sits above the overlay. Both fill the window.
    addContentView(overlay, full);
    addContentView(panel, new android.view.ViewGroup.LayoutParams(full));
  }

  @Override
  public void openSettings() {
    // Suspends the overlay while the drawer is open. Either onClosed or onEditLayout lifts the
    // suspension.
    overlay.setSuspended(true);
    panel.open();
  }

  @Override
  public void toggleKeyboard() {
    keyboardShown = !keyboardShown;
    android.view.inputmethod.InputMethodManager imm =
        getSystemService(android.view.inputmethod.InputMethodManager.class);
    View decor = getWindow().getDecorView();
    // Showing targets the decor view, while hiding needs its window token. The overlay is then
    // switched to keyboard-only mode to match the new state.
    if (keyboardShown) imm.showSoftInput(decor, 0);
    else imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
    overlay.setKeyboardOnly(keyboardShown);
  }

  @Override
  public void setGamePaused(boolean paused) {
    Native.setPaused(paused);
  }

  @Override
  public void onFpsToggled(boolean on) {
    // Only the shared config changes here. onSettingsChanged is what passes showFps on to the
    // overlay.
    cfg.showFps = on;
  }

  @Override
  public void onEditLayout() {
    // Lifts the suspension set by openSettings so the overlay takes touches again in edit mode. A
    // later Back press ends edit mode and saves the layout.
    overlay.setSuspended(false);
    overlay.setEditMode(true);
  }

  @Override
  public void onResetLayout() {
    // The config is reset first so that refreshControls rebuilds the controls from the reset
    // layout.
    cfg.resetLayout();
    overlay.refreshControls();
  }

  @Override
  public void onKeyboard() {
    toggleKeyboard();
  }

  @Override
  public void onSettingsChanged() {
    // Passes the changed config to the look engine, including its gyro state, and to the overlay,
    // then redraws the overlay.
    look.applyConfig();
    look.updateGyro();
    overlay.setShowFps(cfg.showFps);
    overlay.invalidate();
  }

  @Override
  public void onClosed() {
    overlay.setSuspended(false);
  }

  @Override
  public void onBackPressed() {
    // Back unwinds one layer at a time. An open drawer closes first, then edit mode ends and the
    // layout is saved, and only after that does SDL's default handling run.
    if (panel != null && panel.isOpen()) {
      panel.close();
    } else if (overlay != null && overlay.isEditMode()) {
      overlay.setEditMode(false);
      cfg.save();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // With touch controls, the look engine stops and the overlay drops its listeners and releases
    // its controls before logging stats. The pipeline cache is saved in every case.
    if (overlay != null) {
      look.stop();
      overlay.detachListeners();
      overlay.releaseAll();
      overlay.logStats();
    }
    Native.savePipeCache();
  }

  private void setDriverEnv() {
    // native library dir for the hooks, extracted custom driver for Vulkan
    try {
      String driverDir = getIntent().getStringExtra("driver_dir");
      String driverLib = getIntent().getStringExtra("driver_lib");
      // Null extras become empty strings so the variable is always defined. A single catch covers
      // the whole block, so one failure leaves every later variable unset.
      android.system.Os.setenv("LB_DRIVER_DIR", driverDir == null ? "" : driverDir, true);
      android.system.Os.setenv("LB_DRIVER_LIB", driverLib == null ? "" : driverLib, true);
      // A trailing slash is added here and on LB_DRIVER_TMP, but not on LB_PIPECACHE_DIR.
      android.system.Os.setenv("LB_HOOK_DIR", getApplicationInfo().nativeLibraryDir + "/", true);
      // per-app scratch directory for the driver
      java.io.File td = new java.io.File(getCacheDir(), "driver_tmp");
      // The mkdirs result is ignored, so a directory that already exists is fine.
      td.mkdirs();
      android.system.Os.setenv("LB_DRIVER_TMP", td.getPath() + "/", true);
      // pipeline cache directory
      java.io.File pc = new java.io.File(getFilesDir(), "shadercache");
      pc.mkdirs();
      android.system.Os.setenv("LB_PIPECACHE_DIR", pc.getPath(), true);
    } catch (Throwable ignored) {
    }
  }

  private void setupEnv() {
    try {
      // UI FPS counter
      if (getIntent().getIntExtra("ui_fps", 0) == 1) {
        // DXVK_HUD is set only when the launcher passes ui_fps=1.
        android.system.Os.setenv("DXVK_HUD", "fps", true);
      }
      // per-game dxvk.conf and the noasync flag, resolved from the game folder.
      String game = getIntent().getStringExtra("game");
      // Without a game folder, only the HUD variable can have been set.
      if (game == null) return;
      java.io.File conf = new java.io.File(game, "port/dxvk.conf");
      if (conf.isFile()) android.system.Os.setenv("DXVK_CONFIG_FILE", conf.getAbsolutePath(), true);
      // Only the presence of noasync.txt matters; its contents are never read.
      if (new java.io.File(game, "port/save/noasync.txt").isFile()) {
        android.system.Os.setenv("LB_NOASYNC", "1", true);
      }
    } catch (Throwable ignored) {
    }
  }

  private void windowTweaks() {
    try {
      android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
      // From API 30, content may extend into the cutout on every edge (ALWAYS). Earlier versions
      // get SHORT_EDGES only.
      lp.layoutInDisplayCutoutMode =
          android.os.Build.VERSION.SDK_INT >= 30
              ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
              : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
      getWindow()
          .addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      final boolean sustainedPerf = getIntent().getIntExtra("sustained", 0) == 1;
      // Sustained performance mode is requested only when the "sustained" extra is 1, and is
      // otherwise explicitly turned off.
      getWindow().setSustainedPerformanceMode(sustainedPerf);
      if (android.os.Build.VERSION.SDK_INT >= 30) {
        // From API 30 the window draws behind transparent bars with no contrast scrim, so the game
        // fills the screen even while the bars are swiped in.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setStatusBarContrastEnforced(false);
        getWindow().setNavigationBarContrastEnforced(false);
      }
      hideSystemBars();
    } catch (Throwable ignored) {
    }
  }

  private void hideSystemBars() {
    try {
      android.view.Window window = getWindow();
      View decor = window.getDecorView();
      // API 30 and later use WindowInsetsController, where a swipe shows the bars briefly. Older
      // versions use the immersive-sticky flags for the same effect. Calling it again has no
      // further effect, so it is rerun from onResume and on focus changes.
      if (android.os.Build.VERSION.SDK_INT >= 30) {
        android.view.WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
          controller.hide(android.view.WindowInsets.Type.systemBars());
          controller.setSystemBarsBehavior(
              android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } else {
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    } catch (Throwable ignored) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (overlay != null) {
      look.start();
      overlay.attachListeners();
    }
    hideSystemBars();
    // Repeats the hide 500 ms later, covering bars that show again after the first call.
    getWindow().getDecorView().postDelayed(this::hideSystemBars, 500);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemBars();
  }

  @Override
  protected void onDestroy() {
    // The listener and the presentation are removed before super.onDestroy, so no display event
    // can build a HUD after this point.
    if (hudListener != null) displays.unregisterDisplayListener(hudListener);
    if (hudScreen != null) {
      hudScreen.dismiss();
      hudScreen = null;
    }
    super.onDestroy();
  }

  // secondary-screen HUD

  private android.app.Presentation hudScreen;
  private android.hardware.display.DisplayManager displays;
  /**
   * Set by startHudScreen, which onCreate always calls, so onDestroy finds it set after a normal
   * start.
   */
  private android.hardware.display.DisplayManager.DisplayListener hudListener;

  // follows displays being added and removed, then shows the HUD if a second display is there
  private void startHudScreen() {
    displays = (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
    // The handler is on the main looper, so the callbacks touch hudScreen on the UI thread, the
    // same thread as the rest of this class.
    displays.registerDisplayListener(
        hudListener = new android.hardware.display.DisplayManager.DisplayListener() {
          @Override
          public void onDisplayAdded(int displayId) {
            // Every added display triggers an attempt; showHudScreen returns at once if a HUD
            // already exists.
            showHudScreen();
          }

          @Override
          public void onDisplayRemoved(int displayId) {
            // Only removing the display that hosts the HUD dismisses it. The field is cleared so
            // that a display added later can get a new HUD.
            if (hudScreen != null && hudScreen.getDisplay().getDisplayId() == displayId) {
              hudScreen.dismiss();
              hudScreen = null;
            }
          }

          @Override
          public void onDisplayChanged(int displayId) {}
        },
        new android.os.Handler(android.os.Looper.getMainLooper()));
    // The first call covers a second display that was already connected before the listener was
    // registered.
    showHudScreen();
  }

  // probe order: PRESENTATION category first, any non-default display second
  private android.view.Display secondDisplay() {
    for (android.view.Display d :
        displays.getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
      if (d.getDisplayId() != android.view.Display.DEFAULT_DISPLAY) return d;
    }
    // The fallback accepts any display that is not the default one, including displays outside the
    // presentation category.
    for (android.view.Display d : displays.getDisplays()) {
      if (d.getDisplayId() != android.view.Display.DEFAULT_DISPLAY) return d;
    }
    return null;
  }

  private void showHudScreen() {
    // At most one presentation exists at a time. On any exception hudScreen is reset to null, so a
    // later display event can try again.
    if (hudScreen != null) return;
    android.view.Display d = secondDisplay();
    if (d == null) return;
    try {
      hudScreen = new android.app.Presentation(this, d);
      android.view.SurfaceView sv = new android.view.SurfaceView(hudScreen.getContext());
      sv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      sv.getHolder()
          .addCallback(
              new android.view.SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(android.view.SurfaceHolder holder) {}

                @Override
                public void surfaceChanged(
                    android.view.SurfaceHolder holder, int format, int width, int height) {
                  // Native calls are skipped when SDLActivity has flagged its libraries as broken.
                  if (mBrokenLibraries) return;
                  nativeHudSurface(holder.getSurface());
                }

                @Override
                public void surfaceDestroyed(android.view.SurfaceHolder holder) {
                  if (mBrokenLibraries) return;
                  nativeHudSurface(null);
                }
              });
      hudScreen.setContentView(sv);
      // side display: never take focus or touches, keep the screen on
      hudScreen
          .getWindow()
          .addFlags(
              android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                  | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      hudScreen.show();
    } catch (Exception ignored) {
      hudScreen = null;
    }
  }

  /**
   * Receives the side display's surface, or null when that surface is destroyed.
   */
  static native void nativeHudSurface(android.view.Surface surface);

  /**
   * Record how previous process deaths ended (Android 11+), written as last_exit.txt into the
   * game's port folder together with a device memory snapshot.
   */
  private void saveLastExit() {
    if (android.os.Build.VERSION.SDK_INT < 30) return;
    try {
      android.app.ActivityManager am =
          (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
      java.util.List<android.app.ApplicationExitInfo> exits =
          am.getHistoricalProcessExitReasons(null, 0, 3);
      String gameFolder = getIntent().getStringExtra("game");
      java.io.File log =
          gameFolder == null ? null : new java.io.File(gameFolder, "port");
      // The port folder is created even when there are no exit records to write.
      if (log != null) log.mkdirs();
      if (exits.isEmpty() || log == null) return;
      // FileWriter without append overwrites the file, so it holds only the records from this
      // launch.
      try (java.io.FileWriter w = new java.io.FileWriter(new java.io.File(log, "last_exit.txt"))) {
        for (android.app.ApplicationExitInfo e : exits) {
          // PSS and RSS come in kilobytes, so dividing by 1024 gives whole megabytes rounded down,
          // for example 1,536,000 kB gives 1500MB.
          w.write(
              new java.util.Date(e.getTimestamp()) + ": reason " + reasonName(e.getReason())
                  + " status " + e.getStatus() + " importance " + e.getImportance()
                  + " pss " + e.getPss() / 1024 + "MB rss " + e.getRss() / 1024 + "MB desc "
                  + e.getDescription() + "\n");
        }
        // device memory snapshot
        android.app.ActivityManager.MemoryInfo mi =
            new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // MemoryInfo fields are in bytes, so 8,589,934,592 bytes prints as 8192MB.
        w.write(
            "device RAM " + mi.totalMem / (1024 * 1024) + "MB, available now "
                + mi.availMem / (1024 * 1024) + "MB, low-memory threshold "
                + mi.threshold / (1024 * 1024) + "MB\n");
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Unlisted reasons, including codes newer than this switch, are printed as "code N".
   */
  private static String reasonName(int reason) {
    switch (reason) {
      case android.app.ApplicationExitInfo.REASON_CRASH:
        return "CRASH_JAVA";
      case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
        return "CRASH_NATIVE";
      case android.app.ApplicationExitInfo.REASON_SIGNALED:
        return "SIGNALED";
      case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
        return "LOW_MEMORY";
      case android.app.ApplicationExitInfo.REASON_ANR:
        return "ANR";
      case android.app.ApplicationExitInfo.REASON_EXIT_SELF:
        return "EXIT_SELF";
      case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:
        return "USER_REQUESTED";
      case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
        return "EXCESSIVE_RESOURCE_USAGE";
      case android.app.ApplicationExitInfo.REASON_OTHER:
        return "OTHER";
      default:
        return "code " + reason;
    }
  }
}
