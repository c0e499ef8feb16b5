package com.teltario.asusheartbeat;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The phone's camera, as Robolectric's camera shadow with one addition: takePicture hands the
 * JPEG callback a real picture (the last preview frame's luma) instead of an empty array, and
 * opening or configuring it can be made to fail.
 * The camera that previews last is PhoneCamera.current. Registered for every test in
 * robolectric.properties.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    static final int WIDTH = 640, HEIGHT = 480;

    /** The camera that is previewing into a callback, the one that tests feed frames to. */
    static PhoneCamera current;
    /** While set, opening a camera fails as it does when another app holds it. */
    static boolean busy;
    /** While set, the camera refuses new parameters, as when it cannot lock exposure. */
    static boolean refuses;

    @RealObject private Camera camera;
    private byte[] lastFrame = new byte[WIDTH * HEIGHT * 3 / 2];

    @Implementation
    protected static Camera open(int cameraId) {
        if (busy) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (refuses) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        if (callback != null) {
            current = this;
        }
    }

    @Override
    public void invokePreviewCallback(byte[] data) {
        lastFrame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            int y = lastFrame[i] & 0xff;
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
