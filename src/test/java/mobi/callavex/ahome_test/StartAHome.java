/*
 * Runs AHome end to end under Robolectric as a runnable example rather than a check. It installs
 * the default apps plus two extra launchable apps and starts the stub server, so both are in place
 * before HomeHarness launches the home activity. It then prints every workspace screen and the
 * dock as the harness formats them. Finally it renders the window's decor view into a bitmap and
 * saves it as a PNG.
 */
package mobi.callavex.ahome_test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mobi.callavex.ahome_test.ui.HomeHarness;
import stubserver.StubServer;

/**
 * The start example (not a test: its name does not end in Test, so `mvn test` skips it). It puts a
 * few ordinary apps on the stand-in device, starts the stub server, launches AHome through the
 * HOME intent, lets the loaders finish, prints what each screen and the dock hold and writes a
 * picture of the screen to target/ahome.png. README.md names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAHome {

    @Test
    public void start() throws Exception {
        HomeHarness.installDefaultApps();
        HomeHarness.installApp("com.example.notes", "com.example.notes.NotesActivity", "Notes");
        HomeHarness.installApp("com.example.maps", "com.example.maps.MapsActivity", "Maps");
        StubServer.start();

        final HomeHarness h = new HomeHarness();
        h.start();

        // The count comes from the live workspace, so the loop prints every screen the layout
        // actually created rather than a fixed number.
        final int screens = h.home.getWorkspace().getScreenCount();
        for (int i = 0; i < screens; i++) {
            System.out.println("Screen " + i + ": " + h.screen(i));
        }
        System.out.println("Dock: " + h.dock());

        final View root = h.home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's native graphics mode is
        // what makes draw() paint real pixels into it.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File out = new File("target", "ahome.png");
        // FileOutputStream does not create missing folders, so target is created first when
        // absent.
        out.getParentFile().mkdirs();
        final FileOutputStream os = new FileOutputStream(out);
        // The finally closes the stream even when compress throws.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
        System.out.println("Picture of the home screen: " + out.getPath());
    }
}
