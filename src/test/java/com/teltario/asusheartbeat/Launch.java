/*
 * Walks the app's screens the way a phone would start them, beginning with IconActivity under a
 * launcher intent. Each screen is built through setup, printed, and drawn to a PNG. The main
 * looper then runs for two seconds so delayed timers fire. The activity the screen started becomes
 * the next one, and the walk stops when none is started.
 */
package com.teltario.asusheartbeat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the phone would (mvn test -Dtest=Launch): a front and a back camera, the
 * launcher activity, its timers, then each activity that the shown one starts, until the screen
 * stays. Prints each screen and writes its picture to target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The front (id 0) and back (id 1) cameras are registered before the first activity is
        // built, so they already exist when any screen asks for cameras.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Class<? extends Activity> screen = IconActivity.class;
        // The cap of 10 ends the walk if screens keep starting one another.
        for (int i = 0; i < 10 && intent != null; i++) {
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("Screen: " + screen.getSimpleName());
            shoot(activity, screen.getSimpleName());
            // Only runnables due within these 2 s run, so a screen with a longer timer counts as
            // staying.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // This returns null when the screen started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                // Throws if the named class is missing or is not an Activity.
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            }
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void shoot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the decor view as laid out by setup, and createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
