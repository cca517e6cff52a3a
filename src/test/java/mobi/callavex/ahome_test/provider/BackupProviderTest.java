/*
 * Exercises BackupProvider the way a client in another app would, through the content resolver,
 * with file names as paths under the aHome authority. AHome is first started and finished, so that
 * its database and default preferences file exist on disk. A symbolic link then makes the
 * device-style data path reach Robolectric's data directory. Reads of AppDbGet and PrefGet must
 * equal those files byte for byte. A write to AppDbPut replaces the database only after the stream
 * closes and the main looper runs, and an unknown name gives no stream.
 */
package mobi.callavex.ahome_test.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * A backup client in another app reads and replaces the app's files through BackupProvider, the
 * provider the manifest exports.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupProviderTest {

    /**
     * try-with-resources accepts a null resource and skips closing it, so when the resolver gives
     * no stream the helper returns null for the caller to assert on.
     */
    private static byte[] read(ContentResolver cr, String name) throws Exception {
        try (InputStream in = cr.openInputStream(Uri.parse("content://aHome/" + name))) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Test
    public void backupClientGetsAndPutsTheAppsFiles() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final ContentResolver cr = ctx.getContentResolver();
        // The authority must resolve to an exported provider, otherwise a backup client in another
        // app could not reach it.
        assertTrue(ctx.getPackageManager().resolveContentProvider("aHome", 0).exported);
        final HomeHarness h = new HomeHarness();
        h.start();
        // Writing a screen name goes through the preferences, so there is a preferences file for
        // PrefGet to read.
        PrefUtil.setScreenName("Work", 0);
        h.finish();

        // The device keeps the app's files under /data/data/<package>; here they live elsewhere.
        final Path link = Paths.get("/data/data/mobi.callavex.ahome_test");
        Files.createDirectories(link.getParent());
        // The link points the device path at this run's data directory; the finally deletes it,
        // since creating the link again would fail if it were still there.
        Files.createSymbolicLink(link, Paths.get(ctx.getApplicationInfo().dataDir));
        try {
            final File db = ctx.getDatabasePath("ahome.db");
            final File prefs = new File(ctx.getApplicationInfo().dataDir, "shared_prefs/mobi.callavex.ahome_test_preferences.xml");
            assertArrayEquals(Files.readAllBytes(db.toPath()), read(cr, "AppDbGet"));
            assertArrayEquals(Files.readAllBytes(prefs.toPath()), read(cr, "PrefGet"));

            final byte[] live = Files.readAllBytes(db.toPath());
            final byte[] restored = "a restored ahome.db".getBytes("UTF-8");
            try (OutputStream out = cr.openOutputStream(Uri.parse("content://aHome/AppDbPut"))) {
                // until the client has written and closed the whole copy, the live file stays
                assertArrayEquals(live, Files.readAllBytes(db.toPath()));
                out.write(restored);
            }
            // The new database bytes appear only after the main looper is idled, so the
            // replacement finishes in work queued there after the stream closes.
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(restored, Files.readAllBytes(db.toPath()));

            assertNull(read(cr, "NoSuchDbGet"));
        } finally {
            Files.delete(link);
        }
    }
}
