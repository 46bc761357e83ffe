package com.tornetro.songs.chifayarab;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README, "Start"), not a test: starts each launcher screen of the manifest,
 * lets it settle and writes a picture of its window to target/screens/(screen's class).png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screens {

    @Test
    public void drawEachLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("the manifest declares no launcher screen", screens.isEmpty());
        File folder = new File("target/screens");
        folder.mkdirs();
        Host host = new Host();
        host.bind(AudioCacheService.class); // the audio screen binds the offline cache
        for (ResolveInfo screen : screens) {
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            View window = Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
            host.await("the content of " + type.getSimpleName(), () -> contentShown(window));
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream(new File(folder, type.getSimpleName() + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Every image view on show has its picture and every list its items: loaded content, such as
     * the gallery's thumbnails and the audio screen's tracks.
     */
    private static boolean contentShown(View view) {
        if (view.getVisibility() != View.VISIBLE) return true;
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null;
        if (view instanceof ListView && ((ListView) view).getCount() == 0) return false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!contentShown(((ViewGroup) view).getChildAt(i))) return false;
            }
        }
        return true;
    }
}
