package ru.dalvalia.android.blendcollage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;
import app.collage.assets.FontLoader;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpClipShotTest {
    @Test
    public void shot() throws Exception {
        FontLoader.init(org.robolectric.RuntimeEnvironment.getApplication());
        BlendCollageMaker.settings = new CollagePage(org.robolectric.RuntimeEnvironment.getApplication(), null);
        BlendCollageMaker.imageSaver = new EditorActions();
        for (int tab = 0; tab < 4; tab++) {
            BlendCollageMaker.settings.document.counter = tab;
            ActivityClipArt a = Robolectric.buildActivity(ActivityClipArt.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View v = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("/tmp/clipshot" + tab + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        }
    }
}
