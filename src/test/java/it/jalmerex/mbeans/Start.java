package it.jalmerex.mbeans;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import it.jalmerex.mbeans.views.MBStartup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -B -q test -Dtest=Start): launches MBStartup as the launcher does, opens the
 * screen it routes to, prints that screen's text and saves it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity startup = Robolectric.buildActivity(MBStartup.class).setup().get();
        // MBStartup only routes; the screen it starts is built from that same intent by class
        // name.
        Intent next = shadowOf(startup).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("MBeans opened " + screen.getClass().getSimpleName() + ":\n" + visibleText(root));
        // Native graphics mode makes draw produce real pixels; PNG is lossless, so quality 100 is
        // ignored.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
