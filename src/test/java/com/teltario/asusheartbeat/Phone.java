package com.teltario.asusheartbeat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The phone's part in the tests: a front (id 0) and a back (id 1) camera, AsyncTasks run in
 * order, screens started with their extras, the preview surface appearing, and NV21 frames that
 * the tests make (a portrait whose brightness beats, plain frames, a red finger).
 */
final class Phone {
    static final int W = PhoneCamera.WIDTH, H = PhoneCamera.HEIGHT;
    /** Where MainActivity saves each measurement's photo; made anew and empty before each test. */
    static final File PHOTOS = new File("/data/data/com.teltario.asusheartbeat/BeatEmUp");
    private static byte[] portrait;

    private Phone() {
    }

    static void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneCamera.current = null;
        PhoneCamera.busy = false;
        PhoneCamera.refuses = false;
        File[] photos = PHOTOS.listFiles();
        for (int i = 0; photos != null && i < photos.length; i++) {
            photos[i].delete();
        }
        PHOTOS.delete();
        PHOTOS.mkdirs();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static <T extends Activity> T start(Class<T> screen, Bundle extras) {
        Intent intent = new Intent();
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle(0);
        return controller.get();
    }

    /** MainActivity as the other screens open it, with its preview surface created and the
     *  camera open; front or back as bMode asks. */
    static MainActivity main(boolean front) {
        Bundle extras = new Bundle();
        extras.putBoolean("bIcon", true);
        extras.putBoolean("bMode", front);
        MainActivity main = start(MainActivity.class, extras);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) main.findViewById(R.id.PreViewSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle(1600);
        return main;
    }

    /** CompleteActivity with the extras MainActivity passes after a measurement (photo image_0.jpg). */
    static CompleteActivity result(int bpm, int pattern, boolean front) {
        Bundle extras = new Bundle();
        extras.putString("bFileName", "image_0.jpg");
        extras.putInt("bPattern", pattern);
        extras.putInt("bBPMTotal", bpm);
        extras.putDouble("bTotalTime", 30.0);
        extras.putBoolean("bMode", front);
        return start(CompleteActivity.class, extras);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void feed(byte[] frame) {
        PhoneCamera.current.invokePreviewCallback(frame);
        idle(0);
    }

    /** The portrait, its luma raised by offset grey levels; neutral chroma. */
    static byte[] face(double offset) {
        if (portrait == null) {
            try {
                BufferedImage image = ImageIO.read(Phone.class.getResourceAsStream("/face.png"));
                portrait = new byte[W * H];
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        portrait[y * W + x] = (byte) (image.getRGB(x, y) & 0xff);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        byte[] frame = plain(0, 128);
        int add = (int) Math.round(offset);
        for (int i = 0; i < W * H; i++) {
            frame[i] = (byte) Math.max(0, Math.min(255, (portrait[i] & 0xff) + add));
        }
        return frame;
    }

    /** A uniform frame: luma y, Cr v (128 grey, about 200 the red of a finger on the lens). */
    static byte[] plain(int y, int v) {
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) y);
        for (int i = W * H; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) 128;
        }
        return frame;
    }

    /** Brightness offset of frame i of a pulse at bpm, 30 frames a second. */
    static double beat(int bpm, int i) {
        return 3 * Math.sin(2 * Math.PI * bpm / 60.0 * i / 30.0);
    }
}
