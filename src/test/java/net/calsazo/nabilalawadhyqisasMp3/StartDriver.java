/*
 * Renders the launcher screen at 360x640 dp, mdpi, for a person to look at; it asserts nothing. A
 * missing podcast host only prints a hint. The window is still laid out, drawn to the PNG and its
 * texts printed, so the empty screen is recorded too.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the launcher activity in Robolectric, lets it run until its list
 * shows, saves target/screenshot.png and prints the screen's texts. The podcast host must be
 * running on localhost:8000. Run with mvn -Dtest=StartDriver test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartDriver {

    @Test
    public void start() throws Exception {

        // Made before the activity so that the services the screen binds and starts exist and are
        // run while awaiting.
        ScreenHost host = new ScreenHost();
        Activity activity = Robolectric.buildActivity(Podcast18367.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // await fails with an AssertionError after thirty seconds; catching it lets the run go on
        // to draw the screen anyway.
        try {
            host.await("the episodes", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        } catch (AssertionError e) {
            System.out.println("No episodes: is the podcast host running on localhost:8000?");
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out again at its own size, so that the rows made
        // while awaiting are part of the drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        for (String text : ScreenHost.texts(root)) {
            System.out.println(text);
        }
    }
}
