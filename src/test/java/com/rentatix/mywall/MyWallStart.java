/*
 * Launches the dashboard on a 360 by 760 dp screen with native graphics, prints every non-empty
 * line it shows and renders the decor view into a PNG file.
 */
package com.rentatix.mywall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Android's start of MyWallApp and MainActivity, hosted by
 * Robolectric. Prints the dashboard's texts and writes target/mywall-dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class MyWallStart extends Dashboard {
    @Test
    public void start() throws Exception {
        launch();
        // Empty lines come from empty texts and from blank lines inside multi-line texts.
        screen().stream().filter(text -> !text.isEmpty()).forEach(System.out::println);
        View root = activity.getWindow().getDecorView();
        // The decor view's size follows the qualifiers in @Config; ARGB_8888 keeps full colour
        // with alpha.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (OutputStream output = new FileOutputStream("target/mywall-dashboard.png")) {
            // PNG is lossless, so the quality argument is ignored for it.
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screenshot: target/mywall-dashboard.png");
    }
}
