/*
 * Robolectric tests that launch MainActivity and check what it hands to the services and the game.
 * The checks read Robolectric's log, where each stub records its calls under a fixed tag. Camera
 * tests register fake camera2 devices and grant the camera permission before the photo view is
 * shown. The texture is then delivered by calling the listener by hand, and the main looper is
 * idled so the asynchronous camera callbacks run. ShadowFrameTextureView supplies a frame, so
 * takePhoto has something to save.
 */
package com.evvatec.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers give a 360 by 640 dp screen at xhdpi, which is 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MainActivityTest.ShadowFrameTextureView.class)
public class MainActivityTest {
    /**
     * The Lua bridge stub logs under this tag as "function(value)", so a game call appears as, for
     * example, "onStart()".
     */
    private static final String GAME = "Cocos2dxLuaJavaBridge";

    /** Stands in for the compositor's frame, which Robolectric never draws. */
    @Implements(TextureView.class)
    public static class ShadowFrameTextureView extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap() {
            // A blank 8 by 6 bitmap is enough for takePhoto to write a non-empty JPEG.
            return Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        }
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Collects the messages in the order they were logged during this test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static MainActivity launch() {
        // setup() drives the activity from create through resume, so onStart and onResume have
        // already run when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static long pakVersion() {
        // Reads 0 when the activity has never stored a version.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("HowaPAKVersion", 0);
    }

    private static PackageInfo packageInfo() {
        // Changes to this mutable info before a launch are what the activity reads back from the
        // package manager.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.evvatec.game");
    }

    /** The game's call of showTakePhotoView; the photo view's layout is returned. */
    private static ViewGroup showTakePhotoView(MainActivity activity, String savePath) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFullScreen", true);
        bundle.putFloat("scale", 1);
        bundle.putFloat("cameraViewTransformTranslateX", 40);
        bundle.putString("bgPath", "photo/frame.png");
        bundle.putString("btnTakePath", "photo/take.png");
        bundle.putInt("btnTakeX", 100);
        bundle.putInt("btnTakeY", 200);
        bundle.putString("btnChangePath", "photo/switch.png");
        bundle.putString("btnReturnPath", "photo/back.png");
        bundle.putInt("btnReturnX", -100);
        activity.showTakePhotoView(bundle, savePath);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The photo view is the last child added to the content view, on top of the game's view.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static ViewGroup showGrantedTakePhotoView(MainActivity activity, String savePath) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers id "0" as the back lens and "1" as the front, so the default back facing opens
        // "0" and a switch opens "1".
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("" + id, characteristics);
        }
        ViewGroup layout = showTakePhotoView(activity, savePath);
        ((TextureView) layout.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        // The camera callbacks are posted to the main looper, so idling runs onOpened and the
        // preview setup.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void launchShowsTheGameSetsUpTheServicesAndCopiesThePak() throws Exception {
        MainActivity activity = launch();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof LuaGLSurfaceView);
        // 13 is the ad setting without a rewarded app id; the next test expects 29, which is 16
        // more.
        assertEquals(Arrays.asList("setup 13 debug false"), logs("AdsManager"));
        assertTrue(logs("AnalyticsCenterJni").contains("platform 32"));
        // The three values are the platform code, the debug mode and the event flag, joined by
        // commas.
        assertTrue(logs(GAME).contains("setupNativeEnvironment(32,false,false)"));
        byte[] pak = Files.readAllBytes(new File(activity.getFilesDir(), "assets.pak").toPath());
        // The copied file must match the bundled asset byte for byte.
        assertArrayEquals(new byte[] {'P', 'A', 'K', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, pak);
    }

    @Test
    public void rewardedAppIdAddsTheRewardedAdBit() {
        packageInfo().applicationInfo.metaData = new Bundle();
        packageInfo().applicationInfo.metaData.putString("Rewarded AppID", "rewarded");
        launch();
        assertEquals(Arrays.asList("setup 29 debug false"), logs("AdsManager"));
    }

    @Test
    public void pakIsCopiedAgainOnlyWhenThePackageIsNewer() {
        // The update time becomes the stored pak version. A relaunch with the same time skips the
        // copy, so the deleted file stays gone; the newer 2000 copies it again.
        packageInfo().lastUpdateTime = 1000;
        File pak = new File(launch().getFilesDir(), "assets.pak");
        assertEquals(1000, pakVersion());
        assertTrue(pak.delete());
        launch();
        assertFalse(pak.exists());
        packageInfo().lastUpdateTime = 2000;
        launch();
        assertTrue(pak.exists());
        assertEquals(2000, pakVersion());
    }

    @Test
    public void lifecycleIsBroadcastAndHandedToTheGame() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        List<String> stages = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every broadcast carries this action, and its life_circle extra holds the stage, in
            // lifecycle order.
            assertEquals("com.ssc.broadcast.life_cricle", intent.getAction());
            stages.add(intent.getStringExtra("life_circle"));
        }
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop"), stages);
        assertTrue(logs(GAME).containsAll(Arrays.asList("onStart()", "onResume()", "onPause()", "onStop()")));
    }

    @Test
    public void deepLinkReachesTheGameOnceAndItsViewIsIndexed() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        // The activity starts twice, but the game gets the link only once, while indexing starts
        // and ends with each start and stop.
        controller.pause().stop().restart();
        assertEquals(Arrays.asList("game://level/3"), logs("JniAppIndexing"));
        assertEquals(Arrays.asList("start Game game://level/3", "end Game game://level/3", "start Game game://level/3"), logs("FirebaseUserActions"));
    }

    @Test
    public void takePhotoViewLaysTheCameraFrameAndButtonsWhereTheGameAsks() {
        ViewGroup layout = showGrantedTakePhotoView(launch(), null);
        // Pixel positions of child 0 (camera), 1 (frame), 2 (take), 3 (switch) and 4 (back) on the
        // 720 by 1280 screen.
        float[][] places = {{20, 0}, {120, 460}, {440, 984}, {240, 584}, {40, 584}};
        for (int i = 0; i < places.length; i++) {
            assertEquals(places[i][0], layout.getChildAt(i).getX(), 0);
            assertEquals(places[i][1], layout.getChildAt(i).getY(), 0);
        }
        // At first only the back lens, id "0", is opened.
        assertEquals(Arrays.asList("camera 0 opened"), logs("CameraTextureView"));
    }

    @Test
    public void switchOpensTheOtherCameraAndTakeSavesThePhotoForTheGame() {
        MainActivity activity = launch();
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        ViewGroup layout = showGrantedTakePhotoView(activity, photo.getPath());
        // Child 3 is the switch button, and child 2, clicked below, is take.
        layout.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("camera 0 opened", "camera 1 opened"), logs("CameraTextureView"));
        layout.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.length() > 0);
        // Once the photo is saved, the layout is removed and the game is told true.
        assertNull(layout.getParent());
        assertTrue(logs(GAME).contains("takePhotoResultByCamera2(true)"));
    }

    @Test
    public void backClosesThePhotoViewUnsavedAndItsClickSoundIsReleased() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures each media player's shadow. Every source reports a 100 ms duration, so the
        // click sound can finish within the one-second idle below and be released, which is END.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ViewGroup layout = showGrantedTakePhotoView(launch(), null);
        // Child 4 is the back button when a camera view is present.
        layout.getChildAt(4).performClick();
        assertNull(layout.getParent());
        assertTrue(logs(GAME).contains("takePhotoResultByCamera2(false)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void withoutCameraPermissionNoCameraViewIsMadeItIsAskedForAndBackCloses() {
        MainActivity activity = launch();
        ViewGroup layout = showTakePhotoView(activity, null);
        // Without the permission there is no camera view, so the layout has four children and back
        // moves to index 3.
        assertEquals(4, layout.getChildCount());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        layout.getChildAt(3).performClick();
        assertNull(layout.getParent());
        assertTrue(logs(GAME).contains("takePhotoResultByCamera2(false)"));
    }

    @Test
    public void changeTakePhotoFramePutsTheNewImageInTheFrame() {
        MainActivity activity = launch();
        ImageView frame = (ImageView) showGrantedTakePhotoView(activity, null).getChildAt(1);
        activity.changeTakePhotoFrame("photo/take.png");
        // Child 1 is the frame image, and the width read is that of the bitmap it now shows.
        assertEquals(120, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void beforeLollipopTheSurfaceViewCameraSwitchesAndTakesThePhoto() {
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Each camera's id equals its facing, so back opens id 0 and front opens id 1.
            ShadowCamera.addCameraInfo(facing, info);
        }
        MainActivity activity = launch();
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        // SDK_INT is 19 only while the view is built, so the SurfaceView camera is chosen. It is
        // set back to 35 afterwards, so the rest of the test runs as on a new SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ViewGroup layout = showTakePhotoView(activity, photo.getPath());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        CameraSurfaceView camera = (CameraSurfaceView) layout.getChildAt(0);
        // The fake holder never creates a surface, so each registered callback's surfaceCreated is
        // called by hand to open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.getHolder());
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        layout.getChildAt(3).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        layout.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.exists());
        assertNull(layout.getParent());
        // The result is true because the front camera is active after the switch.
        assertTrue(logs(GAME).contains("takePhotoResult(true)"));
    }
}
