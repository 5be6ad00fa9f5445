/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity). The game engine's native libraries
 * cannot exist in this build, so this class only does the Java side that the game activity relies
 * on: it loads getLibraries() in order and sets mBrokenLibraries when one fails, gives the activity
 * a plain content view, and logs the keyboard input that reaches onNativeKeyDown/Up.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    public static final String TAG = "SDL";

    /** True when a native library failed to load; the game side is then not started. */
    public static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (Throwable e) {
                Log.w(TAG, "cannot load lib" + lib + ": " + e);
                mBrokenLibraries = true;
                break;
            }
        }
        Log.i(TAG, "arguments " + Arrays.toString(getArguments()));
        setContentView(new FrameLayout(this));
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "onNativeKeyDown " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "onNativeKeyUp " + keycode);
    }
}
