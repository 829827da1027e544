/*
 * Shows a fullscreen screen with a label and spinner, then unpacks the bundled zip asset into a
 * GameData folder on a background thread and launches the Unity player activity. A version string
 * in the assets is compared with a marker file inside GameData, so unpacking runs only when they
 * differ. The zip is written to a staging folder, which replaces the old GameData only once every
 * entry and the marker are written. Any failure is logged and shown on the label.
 */
package com.velnedex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentActivity extends Activity {
    /**
     * Created in onCreate and changed from the worker thread only through runOnUiThread.
     */
    private TextView label;

    /**
     * Closes the stream it is given, then decodes the bytes as UTF-8 and trims them, so a version
     * file holding "7\n" still equals the marker "7".
     */
    private static String text(InputStream input) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString("UTF-8").trim();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(12, 44, 98));
        label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setTextSize(20);
        label.setText("Preparing Sonic Racing...");
        root.addView(label);
        root.addView(new ProgressBar(this));
        setContentView(root);

        // The unpacking blocks, so it runs off the UI thread and the screen stays responsive.
        new Thread(() -> {
            try {
                prepare();
                runOnUiThread(() -> {
                    Intent game = new Intent();
                    // The target is named as a string, so that class must be declared in this
                    // package's manifest or startActivity throws.
                    game.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
                    File folder = getExternalFilesDir(null);
                    // Uses the same fallback as prepare, so the log file sits beside GameData.
                    if (folder == null) folder = getFilesDir();
                    game.putExtra("unity", "-logFile \"" + new File(folder, "Unity-startup.log").getAbsolutePath() + "\"");
                    startActivity(game);
                    // Finishing removes this screen from the back stack.
                    finish();
                });
            } catch (Throwable error) {
                Log.e("SRStartup", "Preparation failed", error);
                // getMessage may be null, which would show as "null".
                runOnUiThread(() -> label.setText("Unable to prepare game files: " + error.getMessage()));
            }
        }, "SR-content").start();
    }

    private void prepare() throws IOException {
        String wanted = text(getAssets().open("sr-content.version"));
        File base = getExternalFilesDir(null);
        // External storage may be unavailable, which makes getExternalFilesDir return null.
        if (base == null) base = getFilesDir();
        File target = new File(base, "GameData");
        File marker = new File(target, ".content-version");
        if (marker.isFile()) {
            try (InputStream in = new FileInputStream(marker)) {
                // The marker matches the bundled version, so the content is already current.
                if (wanted.equals(text(in))) return;
            }
        }
        // Unpack into a staging folder first, then swap it in for the old content
        File staging = new File(base, "GameData.stage");
        // Removes leftovers from an interrupted run; mkdirs returns false if the folder already
        // exists, so it must be cleared first.
        clear(staging, base);
        if (!staging.mkdirs()) throw new IOException("Cannot create game folder");
        // The trailing separator stops a sibling path such as GameData.stage2 from passing the
        // prefix check.
        String root = staging.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(getAssets().open("sr-content.zip"), 1 << 18))) {
            ZipEntry item;
            byte[] buffer = new byte[1 << 18];
            int files = 0;
            while ((item = zip.getNextEntry()) != null) {
                File output = new File(staging, item.getName());
                // Reject entries that would land outside the staging folder
                if (!output.getCanonicalPath().startsWith(root)) throw new IOException("Invalid content path");
                if (item.isDirectory()) {
                    output.mkdirs();
                    continue;
                }
                File parent = output.getParentFile();
                // Some archives list files without their directory entries, so parents are created
                // on demand.
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create content directory");
                try (FileOutputStream out = new FileOutputStream(output); BufferedOutputStream writer = new BufferedOutputStream(out, 1 << 18)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) writer.write(buffer, 0, read);
                }
                zip.closeEntry();
                files++;
                // Updates the label every 10 files (10, 20, …); progress copies the counter
                // because the lambda needs a value that does not change.
                if (files % 10 == 0) {
                    int progress = files;
                    runOnUiThread(new Runnable() {
                        @Override public void run() { label.setText("Preparing game files\u2026 " + progress); }
                    });
                }
            }
        }
        // Written only after every entry is extracted, so a partly unpacked folder never carries a
        // matching marker.
        try (FileOutputStream out = new FileOutputStream(new File(staging, ".content-version"))) {
            out.write(wanted.getBytes("UTF-8"));
        }
        // The old folder is deleted first so the rename does not run into an existing GameData.
        clear(target, base);
        if (!staging.renameTo(target)) throw new IOException("Cannot finalize game folder");
    }

    private static void clear(File path, File guard) throws IOException {
        // Both deletion targets must lie under guard; anything else stops the cleanup with an
        // error.
        String root = guard.getCanonicalPath() + File.separator;
        if (!path.getCanonicalPath().startsWith(root)) throw new IOException("Invalid cleanup path");
        // A missing path is not an error, so clearing an absent staging folder succeeds.
        if (!path.exists()) return;
        if (path.isDirectory()) {
            File[] items = path.listFiles();
            // listFiles returns null when the folder cannot be read.
            if (items == null) throw new IOException("Cannot read content folder");
            for (File item : items) clear(item, guard);
        }
        // Children are deleted before their folder because File.delete only removes empty
        // directories.
        if (!path.delete()) throw new IOException("Cannot replace old game files");
    }
}
