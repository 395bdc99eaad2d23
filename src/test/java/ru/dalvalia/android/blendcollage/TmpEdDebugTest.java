package ru.dalvalia.android.blendcollage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;
import java.io.FileOutputStream;
import app.collage.assets.ImageItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpEdDebugTest {
    @Test
    public void decode() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            System.out.println("compress " + b.compress(Bitmap.CompressFormat.PNG, 100, o));
        }
        System.out.println("len " + f.length());
        Bitmap d = BitmapFactory.decodeFile(f.getPath());
        System.out.println("decodeFile " + d);
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), op);
        System.out.println("bounds " + op.outWidth + "x" + op.outHeight);
        System.out.println("sampled " + ImageItem.decodeSampled(null, f.getPath(), Bitmap.Config.ARGB_8888, 640, true, true));
        ImageItem it = new ImageItem();
        System.out.println("load " + it.loadFromPath(f.getPath(), true) + " " + it.bitmap + " " + it.path);
    }
}
