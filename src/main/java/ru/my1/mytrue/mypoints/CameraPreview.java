/*
 * Shows a camera preview on this surface. The camera comes in through the constructor or
 * refreshCamera, and this view never opens or releases it. Both the created and changed callbacks
 * rebind the preview: it is stopped, pointed at this holder and started again.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview surface. The activity opens and releases the camera; this view only shows it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void refreshCamera(Camera camera) {
        mCamera = camera;
        // Before the surface exists, or with no camera, the call only stores the reference, and
        // surfaceCreated binds it later.
        if (mCamera == null || !mHolder.getSurface().isValid()) return;
        try {
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            // A failed rebind is shown as a toast instead of being thrown into the surface
            // callback.
            lib.msg(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        refreshCamera(mCamera);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        refreshCamera(mCamera);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
