/*
 * Sets up the service and the launcher activity the same way the instrumented tests do, but
 * asserts nothing, so it only records what the first screen looks like. Native graphics mode makes
 * the decor view draw real pixels into the bitmap.
 */
package cn.calrazo.xiaofeijianglib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app as Android would on a device with Bluetooth on, then the
 * launcher activity runs until idle. Writes target/start.png and prints the title and any dialog.
 * Run with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        startService();
        XFJMainActivity activity = Robolectric.buildActivity(XFJMainActivity.class).setup().get();
        idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. If setup had not measured the view, a
        // width of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // For PNG the quality argument of 100 is ignored, because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen:  " + png.getAbsolutePath());
        System.out.println("Title:   " + activity.getActionBar().getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be null, or may already have been dismissed; isShowing filters out
        // the dismissed case.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:  " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }
}
