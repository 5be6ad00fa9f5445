/*
 * Shows a modal folder picker that walks plain java.io directories as the user taps rows, then
 * reports the folder shown in the path line. show finds a starting directory, builds the dialog,
 * and hands the list and path line to a Navigator that holds the current directory. Every tap
 * calls navigate, which replaces current and rebuilds all the rows through fill. The Listener is
 * called only from "Use this folder", with the absolute path of navigator.current; Cancel just
 * closes the dialog.
 */
package com.tj.skyrim.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A minimal in-app folder picker over plain {@code java.io} paths. It offers the internal
 * storage root, the SD card root (when the current folder is on one), the parent folder and
 * the non-hidden subfolders, and can create a new folder in the current one.
 */
public final class FolderBrowser {

    public interface Listener {
        void onFolderChosen(String path);
    }

    /** Shows the picker starting at {@code startPath}, or its nearest existing parent. */
    public static void show(Activity activity, String startPath, Listener listener) {
        // A null, empty or missing start path climbs to its nearest existing parent, so the path
        // line always names a real directory.
        File start = existingDirectory(startPath);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Choose the download folder");

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        body.setPadding(pad, pad / 2, pad, 0);
        TextView pathLine = new TextView(activity);
        pathLine.setTextSize(13);
        pathLine.setTextColor(Color.GRAY);
        pathLine.setText(start.getAbsolutePath());
        body.addView(pathLine);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the scrolling list the space left below the path line.
        body.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        builder.setView(body);
        // The real handler is attached in the show listener, because getButton returns the button
        // only once the dialog is showing.
        builder.setPositiveButton("Use this folder", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();

        Navigator navigator = new Navigator(activity, dialog, list, pathLine, listener);
        navigator.current = start;
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                listener.onFolderChosen(navigator.current.getAbsolutePath());
                dialog.dismiss();
            });
            // The rows are filled once the dialog is showing, starting at the resolved start
            // directory.
            navigator.fill();
        });
        dialog.show();
    }

    /** Drives the list rows and the directory walking. */
    private static final class Navigator {
        final Activity activity;
        final AlertDialog dialog;
        final LinearLayout list;
        final TextView pathLine;
        final Listener listener;
        /**
         * The directory on screen; show sets it before the dialog opens, and afterwards only
         * navigate changes it.
         */
        File current;

        Navigator(Activity activity, AlertDialog dialog, LinearLayout list,
                  TextView pathLine, Listener listener) {
            this.activity = activity;
            this.dialog = dialog;
            this.list = list;
            this.pathLine = pathLine;
            this.listener = listener;
        }

        /**
         * Rebuilds every row from scratch in a fixed order: the internal storage shortcut, the SD
         * card root, the parent, the sorted non-hidden subfolders, and then the new-folder row.
         */
        void fill() {
            list.removeAllViews();
            pathLine.setText(current.getAbsolutePath());

            File internal = new File("/storage/emulated/0");
            if (internal.isDirectory()) {
                // This shortcut appears on every screen, including when the internal storage root
                // is already showing.
                row("Internal storage   /storage/emulated/0", () -> navigate(internal));
            }
            File sdCard = volumeRoot(current);
            if (sdCard != null) {
                row("SD card   " + sdCard.getAbsolutePath(), () -> navigate(sdCard));
            }
            File parent = current.getParentFile();
            // At "/" getParentFile returns null, so no ".." row is offered there.
            if (parent != null && parent.isDirectory()) {
                row("..  " + parent.getName(), () -> navigate(parent));
            }
            // listFiles returns null for an unreadable directory; then only the shortcuts and the
            // new-folder row remain.
            File[] kids = current.listFiles();
            if (kids != null) {
                List<File> dirs = new ArrayList<>();
                for (File kid : kids) {
                    if (kid.isDirectory() && !kid.getName().startsWith(".")) dirs.add(kid);
                }
                // The sort ignores case, so "data" comes before "Mods" even though uppercase
                // letters sort first by code point.
                Collections.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File dir : dirs) {
                    row(dir.getName(), () -> navigate(dir));
                }
            }
            row("+ New folder…", this::newFolder);
        }

        void row(String label, Runnable action) {
            Button button = new Button(activity);
            button.setText(label);
            button.setAllCaps(false);
            button.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            button.setOnClickListener(v -> action.run());
            list.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        void navigate(File dir) {
            current = dir;
            fill();
        }

        void newFolder() {
            final EditText name = new EditText(activity);
            name.setInputType(InputType.TYPE_CLASS_TEXT);
            name.setHint("Folder name");
            new AlertDialog.Builder(activity)
                    .setTitle("New folder in " + current.getName())
                    .setView(name)
                    .setPositiveButton("Create", (d, w) -> {
                        String folderName = name.getText().toString().trim();
                        // An empty name, a name with "/" or ".." is dropped and the small dialog
                        // just closes, so a new folder is only ever made directly inside current.
                        if (folderName.isEmpty() || folderName.contains("/") || folderName.equals("..")) return;
                        File created = new File(current, folderName);
                        // mkdirs returns false when the folder already exists or cannot be made;
                        // the picker then stays on the current folder.
                        if (created.mkdirs()) navigate(created);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /** The {@code /storage/<volume>} root {@code dir} lives on, when that volume is not the emulated one. */
    private static File volumeRoot(File dir) {
        String path = dir.getAbsolutePath();
        // Emulated storage, /storage/emulated itself included, is excluded. "/storage/ABCD-1234/Skyrim"
        // splits into ["", "storage", "ABCD-1234", "Skyrim"], giving "/storage/ABCD-1234".
        if (!path.startsWith("/storage/") || (path + "/").startsWith("/storage/emulated/")) return null;
        String[] parts = path.split("/"); // ["", "storage", volume, ...]
        // "/storage/" splits into ["", "storage"] because trailing empty strings are dropped, so
        // it has no volume part and gives null.
        if (parts.length < 3) return null;
        File volume = new File("/storage/" + parts[2]);
        // A volume name that is not a directory, for example a path that does not exist, gives no
        // SD card row.
        return volume.isDirectory() ? volume : null;
    }

    /**
     * Climbs from the path to its first existing ancestor; "/storage/emulated/0/Skyrim/Data" with
     * no Data folder yields ".../Skyrim".
     */
    private static File existingDirectory(String path) {
        File dir = (path == null || path.isEmpty()) ? null : new File(path);
        while (dir != null && !dir.isDirectory()) dir = dir.getParentFile();
        // A relative path such as "Skyrim" runs out of parents and ends as null, so it falls back
        // to internal storage and then to "/".
        if (dir == null || !dir.isDirectory()) {
            dir = new File("/storage/emulated/0");
            if (!dir.isDirectory()) dir = new File("/");
        }
        return dir;
    }

    /**
     * Converts dp to pixels with the screen density, truncating; 16 dp at density 2.0 gives 32 px.
     */
    private static int dp(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }

    private FolderBrowser() {
    }
}
