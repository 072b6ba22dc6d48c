package com.bellevan.exampl;

import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Base for screens that show the live camera picture behind their content. The camera is opened
 * once the preview surface is ready and released when the screen pauses or the surface goes away.
 * With no camera, or one that cannot be opened, the preview frame stays empty.
 */
public class CameraPreviewActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreviewActivity";
    private Camera mCamera;
    private SurfaceHolder mHolder; // non-null while the preview surface exists

    protected void setPreview(FrameLayout previewLayout) {
        if (Camera.getNumberOfCameras() == 0) {
            Log.d(".Exampl", "No camera, preview left empty");
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        previewLayout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            // The preview is restarted so it follows the new size and rotation.
            releaseCamera();
            startCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        releaseCamera();
    }

    private void startCamera() {
        if (mCamera != null || mHolder == null) {
            return;
        }
        try {
            mCamera = Camera.open(0);
            mCamera.setDisplayOrientation(getDisplayOrientation(0));
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // In use by another app, no permission, or no camera at all
            Log.e(TAG, "Camera preview failed: " + e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The rotation that makes the camera's picture upright on the current display.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's picture is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
