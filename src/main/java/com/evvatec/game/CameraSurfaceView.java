/*
 * Drives the old android.hardware.Camera API behind a SurfaceView. surfaceCreated opens the first
 * camera whose facing matches _facing and starts its preview on this view's holder;
 * surfaceDestroyed releases it. Only one device is held in _camera, so every reopen releases
 * first. takePhoto asks for the JPEG callback, and the handler is told only after the bytes were
 * written.
 */
package com.evvatec.game;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/** The android.hardware.Camera preview of the photo view; takePhoto writes the picture to savePath and sends message 1. */
@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {
    private final String _savePath;
    private final Handler _handler;
    private int _facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera _camera = null;

    public CameraSurfaceView(Context context, String savePath, Handler handler) {
        super(context);
        _savePath = savePath;
        _handler = handler;
        getHolder().addCallback(this);
    }

    public void setupCameraAndHolder() {
        // Freeing the held camera first means a switch never holds two devices at once.
        releaseCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == _facing) {
                try {
                    _camera = Camera.open(i);
                    _camera.setPreviewDisplay(getHolder());
                    _camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops at the first match whether or not opening worked. With no match _camera
                // stays null, and takePhoto then does nothing.
                return;
            }
        }
    }

    public void releaseCamera() {
        if (_camera != null) {
            // The preview is stopped before the device is released.
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
    }

    public boolean isFrontCamera() {
        return _facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void changeCamera() {
        // Flips between back (0) and front (1), then reopens with the new facing.
        _facing = isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        setupCameraAndHolder();
    }

    public void takePhoto() {
        if (_camera != null) {
            // Only the third callback, the JPEG one, is given, so onPictureTaken receives
            // compressed bytes.
            _camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try (FileOutputStream fos = new FileOutputStream(_savePath)) {
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write sends no message, so the handler hears only about saved photos.
            return;
        }
        _handler.sendEmptyMessage(1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setupCameraAndHolder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
