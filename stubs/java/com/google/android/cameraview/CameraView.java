package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera device's view: it shows a plain frame, one colour for each facing, and
 * takePicture hands its callbacks a JPEG of that frame at the view's size.
 */
public class CameraView extends View {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 3;

    private static final int[] FRAME_COLOURS = {Color.rgb(40, 70, 50), Color.rgb(40, 50, 80)};

    private final List<Callback> callbacks = new ArrayList<>();
    private int facing = FACING_BACK;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFacing(FACING_BACK);
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
        setBackgroundColor(FRAME_COLOURS[facing]);
    }

    /** A plain frame is the same with any flash. */
    public void setFlash(int flash) {
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void start() {
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        for (Callback callback : callbacks) {
            callback.onCameraClosed(this);
        }
    }

    /**
     * Like the camera, the picture arrives later, on the main thread.
     */
    public void takePicture() {
        // Unlike the library, which throws IllegalStateException when takePicture comes before
        // start() has opened the camera, this stub makes a picture at any time, and a view not yet
        // laid out gives a 1x1 frame.
        Bitmap frame = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOURS[facing]);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] data = jpeg.toByteArray();
        post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onPictureTaken(CameraView.this, data);
                }
            }
        });
    }

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
