package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: launches the launcher activity in Robolectric, lets the services it starts run,
 * prints the titles that the list shows and writes a screenshot to target/start.png. Run by the
 * README's start command; left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Audioplayer_PlaylistActivity activity = Host.launch(Audioplayer_PlaylistActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.playlist);
        System.out.println(activity.getTitle() + ": " + list.getAdapter().getItemCount() + " tracks");
        // getChildCount counts only the rows laid out on screen, so fewer titles may print than
        // the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            System.out.println("  " + ((TextView) item.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) item.findViewById(android.R.id.text2)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, about 1280x800 dp at xhdpi from the
        // qualifiers. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode is what makes draw paint real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or this throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start.png");
    }
}
