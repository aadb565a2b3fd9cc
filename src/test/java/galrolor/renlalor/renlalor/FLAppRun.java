package galrolor.renlalor.renlalor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import galrolor.renlalor.renlalor.activities.FLMainActivity;

/**
 * Starts the app as a user would, against the backend stand-in: the splash, the first start's
 * tutorial, then the feed. Prints the texts on the screen and writes target/app-start.png.
 * Run with: mvn -B test -Dtest=FLAppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FLAppRun {

    @Test
    public void run() throws Exception {
        // Native graphics set their JNI constants up on first use, which must be on this thread
        // and not on the image loader's.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Decodes from memory here and from a file below, so both decoding paths are set up on
        // this thread.
        BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
        File warmUp = File.createTempFile("warm-up", ".png");
        java.nio.file.Files.write(warmUp.toPath(), png.toByteArray());
        BitmapFactory.decodeFile(warmUp.getPath());
        FLMainActivity activity = FLTestApp.start().get();
        // Leaves the first start's tutorial for the feed.
        activity.findViewById(R.id.tutorielOuvrirLayout).performClick();
        ListView list = activity.findViewById(android.R.id.list);
        // The feed counts as shown once its list has at least one row.
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + FLTestApp.texts(root));

        // Uses the size the decor view got at layout, which the waits above have let happen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, the project root under mvn.
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
