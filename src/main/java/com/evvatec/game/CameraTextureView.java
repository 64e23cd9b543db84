/*
 * Drives a camera2 device behind a TextureView. When the texture arrives it is stored, and the
 * camera whose lens facing matches _facing is opened asynchronously. onOpened keeps the device and
 * starts a session that repeats a preview request onto a Surface over that texture. Device and
 * session callbacks run on the given handler. viewStart and viewEnd reopen and close the camera
 * while the texture lives, and destroying the texture closes and forgets it. takePhoto never
 * touches the camera; it saves the bitmap the view currently shows.
 */
package com.evvatec.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The camera2 preview of the photo view; takePhoto writes the shown frame to savePath and sends message 2. */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String LOG_TAG = "CameraTextureView";
    private final String _savePath;
    private final Handler _handler;
    private final CameraManager _cameraManager;
    private int _facing = CameraCharacteristics.LENS_FACING_BACK;
    private SurfaceTexture _texture = null;
    private CameraDevice _camera = null;

    public CameraTextureView(Context context, String savePath, Handler handler) {
        super(context);
        _savePath = savePath;
        _handler = handler;
        _cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        setSurfaceTextureListener(this);
    }

    public void viewStart() {
        // Before the texture exists there is nothing to preview on; onSurfaceTextureAvailable
        // opens the camera once it does.
        if (_texture != null) {
            openCamera();
        }
    }

    public void viewEnd() {
        close();
    }

    public void close() {
        if (_camera != null) {
            _camera.close();
            _camera = null;
        }
    }

    public void changeCamera() {
        _facing = _facing == CameraCharacteristics.LENS_FACING_BACK ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // Before the texture arrives, a switch only changes which camera is opened later.
        viewStart();
    }

    public void takePhoto() {
        Bitmap frame = getBitmap();
        // getBitmap gives null while no texture is available; then nothing is written and no
        // message is sent.
        if (frame == null) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(_savePath)) {
            // The JPEG, at quality 90 of 100, has the view's pixel size, not the sensor's.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Message 2 is sent only after the write succeeded.
        _handler.sendEmptyMessage(2);
    }

    private void openCamera() {
        // Closing first keeps a single device in _camera across switches and restarts.
        close();
        try {
            for (String id : _cameraManager.getCameraIdList()) {
                // The first id whose facing matches is opened and no other is tried; with no
                // match, _camera stays null.
                if (_cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == _facing) {
                    _cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            Log.i(LOG_TAG, "camera " + camera.getId() + " opened");
                            // _camera is set only here, once the device is open, and startPreview
                            // needs both it and _texture.
                            _camera = camera;
                            startPreview();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            // A disconnected or failed device is closed to free it; the error code
                            // is not examined.
                            camera.close();
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            camera.close();
                        }
                    }, _handler);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        try {
            // Every target of the request must also appear in the session's output list, so the
            // same Surface is passed to both.
            Surface surface = new Surface(_texture);
            final CaptureRequest.Builder request = _camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            _camera.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The repeating request keeps preview frames coming until the session or
                        // device closes; the null callback skips per-frame results.
                        session.setRepeatingRequest(request.build(), null, _handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, _handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        _texture = surface;
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        close();
        _texture = null;
        // Returning true lets the TextureView release the texture, which is safe because _texture
        // is dropped just above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
