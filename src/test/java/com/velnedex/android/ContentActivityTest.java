/*
 * Launches the app's launcher activity under Robolectric, waits until it finishes or shows an
 * error, then checks the files under the external files folder and which activity it started. A
 * test can swap in BundledContent to serve assets from a zip built by zip() and write(). Its
 * static bundle field must be set before start() runs. The tests check that content is unpacked,
 * skipped when the version matches, replaced whole on a version change, and that a bad bundle
 * stops everything.
 */
package com.velnedex.android;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * Paths relative to GameData that a full unpack must leave, version marker included, and no
     * more.
     */
    private static final Set<String> CONTENT =
            Set.of("Data/boot.config", "Data/Levels/track1.txt", "Data/Levels/track2.txt", ".content-version");
    private final Context context = RuntimeEnvironment.getApplication();
    private final File base = context.getExternalFilesDir(null);

    /** Serves its assets from the test's bundle instead of the app's. */
    public static class BundledContent extends ContentActivity {
        /**
         * Static, because Robolectric creates the activity itself, so the bundle cannot be passed
         * in and must be assigned before start().
         */
        static File bundle;
        private AssetManager assets;

        @Override
        public AssetManager getAssets() {
            // Built once, so every call in one activity reads the same manager over the test
            // bundle.
            if (assets == null) {
                assets = new AssetManager();
                assets.addAssetPath(bundle.getPath());
            }
            return assets;
        }
    }

    /** Launches the activity as the launcher does and runs the main looper until it is done. */
    private Activity start(Class<? extends Activity> type) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the launcher entry is ContentActivity; the same launch intent is then used
        // even when a subclass is built.
        assertEquals(ContentActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Polls up to 2000 times with a 10 ms sleep each, about 20 seconds plus idle time, so
        // background work can post its result to the main looper before the activity is checked.
        for (int wait = 0; wait < 2000 && !activity.isFinishing() && !label(activity).startsWith("Unable"); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    private static String label(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the content view's first child is a group whose first child is a TextView; any
        // other layout throws ClassCastException here.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private void assertGameStarted(Activity activity) {
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertNotNull(context.getPackageManager().resolveActivity(game, 0));
        assertEquals("com.unity3d.player.UnityPlayerActivity", game.getComponent().getClassName());
        // The extra must be the log flag followed by the absolute log path in double quotes.
        assertEquals("-logFile \"" + new File(base, "Unity-startup.log").getAbsolutePath() + "\"",
                game.getStringExtra("unity"));
        assertTrue(activity.isFinishing());
    }

    private static Set<String> files(File folder) throws IOException {
        Path root = folder.toPath();
        try (var walk = Files.walk(root)) {
            // Relative paths, so base/GameData/Data/boot.config yields "Data/boot.config" to
            // compare against CONTENT.
            return walk.filter(Files::isRegularFile).map(path -> root.relativize(path).toString())
                    .collect(Collectors.toSet());
        }
    }

    /** Writes text as Latin-1, one byte a character, so that a zip from zip() can be written too. */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Latin-1 maps each char 0 to 255 to one byte, so a string from zip() is written back as
        // the exact zip bytes.
        Files.write(file.toPath(), text.getBytes(ISO_8859_1));
    }

    /** A zip of the given names and their contents, in pairs, as Latin-1 text. */
    private static String zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come in name and content pairs; an odd count throws
            // ArrayIndexOutOfBoundsException at i + 1.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(ISO_8859_1));
            }
        }
        // Decoding as Latin-1 keeps one char per byte, so the result can be nested as an entry in
        // another zip.
        return bytes.toString(ISO_8859_1);
    }

    @Test
    public void firstLaunchUnpacksTheContentAndStartsTheGame() throws Exception {
        Activity activity = start(ContentActivity.class);
        File data = new File(base, "GameData");
        assertEquals(CONTENT, files(data));
        assertEquals("2.13.1", Files.readString(new File(data, ".content-version").toPath()));
        // The staging folder must be gone once unpacking succeeds.
        assertFalse(new File(base, "GameData.stage").exists());
        assertGameStarted(activity);
    }

    @Test
    public void relaunchWithTheSameContentUnpacksNothing() throws Exception {
        start(ContentActivity.class);
        File removed = new File(base, "GameData/Data/boot.config");
        // If the deleted file stays gone after the relaunch, nothing was unpacked while the
        // version was unchanged.
        assertTrue(removed.delete());
        assertGameStarted(start(ContentActivity.class));
        assertFalse(removed.exists());
    }

    @Test
    public void contentUpdateReplacesGameDataWhole() throws Exception {
        // An older version marker forces an update; stale.txt's absence proves a full replacement
        // rather than a merge.
        write(new File(base, "GameData/.content-version"), "2.12.0");
        write(new File(base, "GameData/stale.txt"), "old");
        write(new File(base, "GameData.stage/leftover.txt"), "old");
        assertGameStarted(start(ContentActivity.class));
        assertEquals(CONTENT, files(new File(base, "GameData")));
        assertFalse(new File(base, "GameData.stage").exists());
    }

    @Test
    public void failureStopsThePreparationAndTheGame() throws Exception {
        BundledContent.bundle = new File(context.getCacheDir(), "escaping.zip");
        // The inner zip has an entry with "../" that would resolve outside the target; it must be
        // rejected before anything is kept.
        write(BundledContent.bundle, zip("assets/sr-content.version", "3.0.0",
                "assets/sr-content.zip", zip("Data/ok.txt", "x", "../escaped.txt", "x")));
        Activity activity = start(BundledContent.class);
        assertEquals("Unable to prepare game files: Invalid content path", label(activity));
        assertFalse(new File(base, "escaped.txt").exists());
        assertFalse(new File(base, "GameData").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        BundledContent.bundle = new File(context.getCacheDir(), "no-content.zip");
        // A bundle with a version but no content zip; the error names the missing asset.
        write(BundledContent.bundle, zip("assets/sr-content.version", "3.0.0"));
        activity = start(BundledContent.class);
        assertEquals("Unable to prepare game files: sr-content.zip", label(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
