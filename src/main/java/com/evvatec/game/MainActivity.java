/*
 * Runs a Cocos2d-x Lua game activity. onCreate sets up the helper, ads and analytics, then copies
 * a bundled asset pack into internal storage when the installed package is newer than the last
 * recorded copy. Lifecycle callbacks forward to Helper, broadcast the current stage, and pause or
 * resume whichever camera view is open. showTakePhotoView builds an overlay with a camera preview,
 * a frame image and three buttons. The preview is a CameraTextureView on Lollipop and later,
 * otherwise a CameraSurfaceView. A save message through MsgHandler, or the return button, closes
 * the overlay through removeTakePhotoView, which reports the result to Helper.
 */
package com.evvatec.game;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.jni.JniAppIndexing;
import com.evvatec.common.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends GZCocos2dxActivity {
  static { System.loadLibrary("cocos2dlua"); }
	private static final String LOG_TAG = "Howa";
	private static final int REQUEST_CAMERA_RESULT = 1;
  /**
   * Preference key holding the package lastUpdateTime that was stored after the last complete pack
   * copy.
   */
  private static final String PAK_VERSION = "HowaPAKVersion";


@Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

		Helper.init(this);
		AppPlateform.setPlateform(2);
		// adsToSet is a bit mask: with the rewarded metadata present, 13 | 0x10 gives 29,
		// otherwise it stays 13.
		int adsToSet = 13;
		if (Helper.getMetaData("Rewarded AppID") != null) {
			adsToSet |= 0x10;
		}

		AdsManager.getInstance(this).setup(adsToSet, getDebugMode());
		AnalyticsCenterJni.getInstace().setDebugMode(false);
		AnalyticsCenterJni.getInstace().setPlateform(getPlatformCode());
		AnalyticsCenterJni.getInstace().startSession(this, 7);
	  setupNativeEnvironment();

      Log.i(LOG_TAG, "Main Activity Created.");

	  // Both versions start at 0, so if the lookup throws, lastVersion 0 still forces a copy, and
	  // that copy records 0.
	  long lastVersion = 0;
	  long currentVersion = 0;
	  try {
		  lastVersion = PreferenceManager.getDefaultSharedPreferences(this).getLong(PAK_VERSION, 0);
		  String pkName = getPackageName();
		  PackageInfo info = getPackageManager().getPackageInfo(pkName, 0);
		  currentVersion = info.lastUpdateTime;
	  }catch (Exception e) {
		  e.printStackTrace();
	  }
		Log.i(LOG_TAG, "--- lastVersion [" + lastVersion + "],currentVersion[" + currentVersion + "]");
		// Example: stored 1000 and lastUpdateTime 2000 copy again; equal values skip the copy; a
		// first launch with nothing stored always copies.
		if(lastVersion == 0 || currentVersion > lastVersion) {
			String path = getContext().getFilesDir().getAbsolutePath();
			// The copy runs inside onCreate, so it finishes before AppIndexingManager is set up.
			copyPAK(getContext(), "assets.pak", path, "assets.pak", currentVersion);
		}

  	AppIndexingManager.setup(this);
	}

	/**
	 * Streams the asset into savePath/saveName, replacing any existing file. The version
	 * preference is written only after the whole stream is copied. If the copy fails, the old
	 * version stays, so the next launch still sees a newer lastUpdateTime and tries again.
	 */
	public void copyPAK(final Context myContext, final String  ASSETS_NAME, final String savePath, final String saveName, final long newVersion){
		final String filename = savePath+"/"+saveName;
		File dir = new File(savePath);

		// mkdir makes only the last path component, so the parent folders must already exist.
		if(!dir.exists()){
			dir.mkdir();
		}
		try (InputStream is = myContext.getResources().getAssets().open(ASSETS_NAME);
			FileOutputStream fos = new FileOutputStream(filename)) {
			byte[] buffer = new byte[7168];
			int count = 0;
			// read returns -1 at the end of the stream, which ends the loop; each pass writes only
			// the count bytes actually read.
			while((count = is.read(buffer))>0){
				fos.write(buffer, 0, count);
			}
			fos.close();
			is.close();
			// The preferences come from this activity, not from myContext, so the key matches the
			// one onCreate reads.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putLong(PAK_VERSION, newVersion).apply();
			Log.i(LOG_TAG, "--- set PAK_VERSION ["+ newVersion +"]");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The base activity uses the returned view as its GL rendering surface.
        return new LuaGLSurfaceView(this);
    }
    
    @Override 
	protected void onDestroy() {
        super.onDestroy();
        Helper.destroy();
	}
    
    @Override 
	protected void onResume() {
        super.onResume();
        Helper.onResume();
		// Each lifecycle callback sends this action with extra life_circle naming the stage, so
		// registered receivers can follow the activity state.
		Intent localIntent = new Intent("com.ssc.broadcast.life_cricle");
		localIntent.putExtra("life_circle", "onResume");
		sendBroadcast(localIntent);
		// At most one camera field is non-null, because showTakePhotoView creates one view or the
		// other, or neither.
		if(_cameraSurfaceView != null) {
			_cameraSurfaceView.setupCameraAndHolder();
		}
		if(_cameraTextureView != null) {
			_cameraTextureView.viewStart();
		}
	}
    
    @Override 
    protected void onPause() {
        super.onPause();
        Helper.onPause();
		Intent localIntent = new Intent("com.ssc.broadcast.life_cricle");
		localIntent.putExtra("life_circle", "onPause");
		sendBroadcast(localIntent);
		// Mirrors onResume: the camera is released or stopped while the activity is paused and
		// reacquired on resume.
		if(_cameraSurfaceView != null) {
			_cameraSurfaceView.releaseCamera();
		}
		if(_cameraTextureView != null) {
			_cameraTextureView.viewEnd();
		}
	}
    
    @Override 
    protected void onStart() {
        super.onStart();
        Helper.onStart();

		Intent localIntent = new Intent("com.ssc.broadcast.life_cricle");
		localIntent.putExtra("life_circle", "onStart");
		sendBroadcast(localIntent);

      Log.i(LOG_TAG, "Main Activity onStart");
		// Pending indexing data is handed to native code on the GL thread and cleared inside the
		// same runnable, so each value is sent once.
		if (!AppIndexingData.getData().equals("")) {
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					JniAppIndexing.sendInfo(AppIndexingData.getData());
					AppIndexingData.setData("");
				}
			});
		}
		AppIndexingManager.getInstance().connect();
    }

    @Override
    protected void onStop()
    {
        // The helper's stop and the indexing disconnect run before super.onStop; the session end
        // runs after it.
        Helper.onStop();
	 	Intent localIntent = new Intent("com.ssc.broadcast.life_cricle");
		localIntent.putExtra("life_circle", "onStop");
		sendBroadcast(localIntent);
		AppIndexingManager.getInstance().disconnect();
        super.onStop();
		Helper.flurryEndSession();
    }
    @Override
    public int getPlatformCode() {
		// The base class reads this code, and onCreate passes it to analytics.
		return 32;
    }

    @Override
    public boolean getDebugMode() {
		return false;
    }

    @Override
    public boolean enableEvent() {
		return false;
    }

	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
      Log.i(LOG_TAG, "Main Activity onNewIntent.");
		// Makes later getIntent calls return this newest intent instead of the one that started
		// the activity.
		setIntent(intent);
	}

	/**
	 * Overlay state: _takePhotoLayout is non-null only while the overlay is shown.
	 * _cameraTextureViewPhotoSaved is reset on every button press and set true only by
	 * saveImageSuccessCallback.
	 */
	private RelativeLayout _takePhotoLayout = null;
	private CameraSurfaceView _cameraSurfaceView = null;
	private CameraTextureView _cameraTextureView = null;
	private boolean _cameraTextureViewPhotoSaved = false;
	private ImageView _takePhotoFrame = null;

	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class MsgHandler extends Handler {
		WeakReference<MainActivity> outerClass;
		
		MsgHandler(MainActivity activity) {
			outerClass = new WeakReference<MainActivity>(activity);
		}
		
        @Override
        public void handleMessage(Message msg) {
			MainActivity ac = outerClass.get();
			if (ac == null) return;
			// both message codes close the camera view as a saved photo
			switch (msg.what) {
			case 1:
				ac.saveImageSuccessCallback();
				break;
			case 2:
				ac.saveImageSuccessCallback();
				break;
			default:
				break;
			}
        }
	}


	/**
	 * Decodes the image bytes from Helper and returns null, adding nothing, when they do not
	 * decode. The left and top are the target point minus half the bitmap size times scale, using
	 * integer halving. Example: a 101px-wide bitmap, scale 2 and x 500 give 500 - 50*2 = 400.
	 */
	private ImageButton addBtn(final ViewGroup vg, final int x, final int y, final float scale, final String path, final View.OnClickListener listener) {
		byte[] bdata = Helper.nativeGetImageData(path);
		Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
		if (bm == null) return null;

		ImageButton btn = new ImageButton(this);
		btn.setImageBitmap(bm);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setScaleX(scale);
		btn.setScaleY(scale);
		btn.setX(x - bm.getWidth() / 2 * scale);
		btn.setY(y - bm.getHeight() / 2 * scale);
		btn.setOnClickListener(listener);

		vg.addView(btn);

		return btn;
	}

	/**
	 * Does nothing when neither camera view exists, for example when the texture view was skipped
	 * for lack of camera permission.
	 */
	private void takePhoto() {
		if(_cameraSurfaceView != null) {
			_cameraSurfaceView.takePhoto();
		}
		else if(_cameraTextureView != null) {
			_cameraTextureView.takePhoto();
		}
	}

	private void changeCamera() {
		if(_cameraSurfaceView != null) {
			_cameraSurfaceView.changeCamera();
		}
		else if(_cameraTextureView != null) {
			_cameraTextureView.changeCamera();
		}
	}

	private void actionReturn() {
		removeTakePhotoView(null);
	}

	/**
	 * Does nothing when the overlay is closed. The surface branch reads isFrontCamera before the
	 * view is released and dropped, then passes data to Helper (null from both callers here). The
	 * texture branch reports only the saved flag. Both branches clear the overlay fields before
	 * calling Helper.
	 */
	private void removeTakePhotoView(byte[] data)
	{
		if(_takePhotoLayout != null) {
			if(_cameraSurfaceView != null) {
				boolean isFrontCamera = _cameraSurfaceView.isFrontCamera();
				_cameraSurfaceView.releaseCamera();
				_cameraSurfaceView = null;
				ViewManager vg = (ViewManager)_takePhotoLayout.getParent();
				vg.removeView(_takePhotoLayout);
				_takePhotoLayout = null;
				_takePhotoFrame = null;

				Helper.takePhotoResult(data, isFrontCamera);
			}
			else {
				// Without the camera grant no camera view was made; the layout still closes.
				if(_cameraTextureView != null) _cameraTextureView.close();
				_cameraTextureView = null;
				ViewManager vg = (ViewManager)_takePhotoLayout.getParent();
				vg.removeView(_takePhotoLayout);
				_takePhotoLayout = null;
				_takePhotoFrame = null;

				Helper.takePhotoResultByCamera2(_cameraTextureViewPhotoSaved);
			}
		}
	}

	/**
	 * The view is centred on the given point with integer halving: width 600 at x 570 gives a left
	 * edge of 270. Media-overlay z-order keeps its surface above the game's GL surface.
	 */
	private void createSurfaceView(RelativeLayout rl, String savePath, float cameraViewX, float cameraViewY, int cameraViewWidth, int cameraViewHeight) {
		MsgHandler msgHandler = new MsgHandler(this);
		RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth, cameraViewHeight);
		_cameraSurfaceView = new CameraSurfaceView(this, savePath, msgHandler);
		_cameraSurfaceView.setX(cameraViewX - cameraViewWidth / 2);
		_cameraSurfaceView.setY(cameraViewY - cameraViewHeight / 2);
		_cameraSurfaceView.setLayoutParams(csViewParams);
		_cameraSurfaceView.setZOrderMediaOverlay(true);
		rl.addView(_cameraSurfaceView);
	}

	/**
	 * On M and later, a missing camera permission triggers an asynchronous request and skips
	 * creating the view, so the overlay opens without a preview. Granting the permission does not
	 * create the view in this call.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void createTextureView(RelativeLayout rl, String savePath, float cameraViewX, float cameraViewY, int cameraViewWidth, int cameraViewHeight) {

		int permission = PackageManager.PERMISSION_GRANTED;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//先判断是否有权限。
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				// The rationale case only logs; the request is made either way.
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
					Log.d(LOG_TAG,"need permission to use the camera services");
				}
				requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
				permission = PackageManager.PERMISSION_DENIED;
			}
			else {
				permission = PackageManager.PERMISSION_GRANTED;
			}
		}

		// Below M the initial GRANTED value stands, since the permission is granted at install
		// time.
		if (permission == PackageManager.PERMISSION_GRANTED) {

			MsgHandler msgHandler = new MsgHandler(this);
			RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth, cameraViewHeight);
			_cameraTextureView = new CameraTextureView(this, savePath, msgHandler);
			_cameraTextureView.setX(cameraViewX - cameraViewWidth / 2);
			_cameraTextureView.setY(cameraViewY - cameraViewHeight / 2);
			_cameraTextureView.setLayoutParams(csViewParams);
			_cameraTextureView.bringToFront();
			_cameraTextureView.requestLayout();
			_cameraTextureView.requestFocus();
			rl.addView(_cameraTextureView);
		}
	}

	/**
	 * The flag is set before removal so that the texture branch of removeTakePhotoView reports
	 * true.
	 */
	private void saveImageSuccessCallback() {
		Log.d(LOG_TAG,"saveImageSuccessCallback");
		_cameraTextureViewPhotoSaved = true;
		removeTakePhotoView(null);
	}

	private final static String CLICK_EFFECT_RES_FILE_PATH = "sfx/common/1_menu_item_click.mp3";

	private void playClickBtnSound()
	{
		// A new player is made for each click and released when its sound ends; the descriptor can
		// be closed once setDataSource has it.
		MediaPlayer m  = new MediaPlayer();
		m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		try {
			if(m.isPlaying()) {
				m.stop();
				m.release();
				m = new MediaPlayer();
			}
			// openFd throws for a compressed asset; the catch releases the player, so that click
			// stays silent.
			AssetFileDescriptor descriptor = getAssets().openFd(CLICK_EFFECT_RES_FILE_PATH);
			m.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			m.prepare();
			m.setVolume(1f, 1f);
			m.start();
		} catch (Exception e) {
			m.release();
			e.printStackTrace();
		}
	}

	/**
	 * Bundle keys that are missing read as 0, false or null. Positions are offsets from the screen
	 * centre in design units, scaled by density*scale. Example: width 1080, density 3 and scale
	 * 0.5 give a factor of 1.5, so btnTakeX -100 becomes 540 - 150 = 390.
	 */
	public void showTakePhotoView(Bundle bundle, String savePath) {
		boolean isFullScreen = bundle.getBoolean("isFullScreen");
		boolean isFixPreviewSizeByRatio = bundle.getBoolean("isFixPreviewSizeByRatio");
		float scale = bundle.getFloat("scale");
		int viewWidth = bundle.getInt("viewWidth");
		int viewHeight = bundle.getInt("viewHeight");
		float cameraViewTransformTranslateX = bundle.getFloat("cameraViewTransformTranslateX");
		float cameraViewTransformTranslateY = bundle.getFloat("cameraViewTransformTranslateY");
		String btnTakePath = bundle.getString("btnTakePath");
		int btnTakeX = bundle.getInt("btnTakeX");
		int btnTakeY = bundle.getInt("btnTakeY");
		String btnChangePath = bundle.getString("btnChangePath");
		int btnChangeX = bundle.getInt("btnChangeX");
		int btnChangeY = bundle.getInt("btnChangeY");
		String btnReturnPath = bundle.getString("btnReturnPath");
		int btnReturnX = bundle.getInt("btnReturnX");
		int btnReturnY = bundle.getInt("btnReturnY");
		float bgAlpha = bundle.getFloat("bgAlpha");
		String bgPath = bundle.getString("bgPath");
		int bgX = bundle.getInt("bgX");
		int bgY = bundle.getInt("bgY");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float density = metrics.density;
		float scaleFactor = density * scale;

		// Full screen replaces the requested preview size with the display size in pixels.
		if(true == isFullScreen)
		{
			viewWidth = widthPixels;
			viewHeight = heightPixels;
		}

		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		btnTakeX = (int)((float)widthPixels / 2 + btnTakeX * scaleFactor);
		btnTakeY = (int)((float)heightPixels / 2 + btnTakeY * scaleFactor);
		btnChangeX = (int)((float)widthPixels / 2 + btnChangeX * scaleFactor);
		btnChangeY = (int)((float)heightPixels / 2 + btnChangeY * scaleFactor);
		btnReturnX = (int)((float)widthPixels / 2 + btnReturnX * scaleFactor);
		btnReturnY = (int)((float)heightPixels / 2 + btnReturnY * scaleFactor);
		bgX = (int)((float)widthPixels / 2 + bgX * scaleFactor);
		bgY = (int)((float)heightPixels / 2 + bgY * scaleFactor);
		// The camera offset is divided by density, not multiplied by scaleFactor. For example,
		// width 1080, translate 90 and density 3 give 540 + 30 = 570.
		cameraViewTransformTranslateX = (float)widthPixels / 2 + cameraViewTransformTranslateX / density;
		cameraViewTransformTranslateY = (float)heightPixels / 2 + cameraViewTransformTranslateY / density;

		Log.d(LOG_TAG, "widthPixels:" + widthPixels + ", heightPixels:" + heightPixels + ", density:" + density);

		// The API level alone picks the view type; only the texture path checks the runtime
		// permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// texture view
			Log.d(LOG_TAG, "use Texture view " + scale);
			createTextureView(rl, savePath, cameraViewTransformTranslateX, cameraViewTransformTranslateY, viewWidth, viewHeight);
		}
		else {
			// surface view
			Log.d(LOG_TAG, "use surface view");
			createSurfaceView(rl, savePath, cameraViewTransformTranslateX, cameraViewTransformTranslateY, viewWidth, viewHeight);
		}

		// The frame uses the same centring arithmetic as addBtn. It is kept in _takePhotoFrame so
		// that changeTakePhotoFrame can swap its bitmap later.
		byte[] bdata = Helper.nativeGetImageData(bgPath);
		Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
		ImageView frame = new ImageView(this);
		frame.setImageBitmap(bm);
		frame.setScaleX(scaleFactor);
		frame.setScaleY(scaleFactor);
		frame.setX(bgX - bm.getWidth() / 2 * scaleFactor);
		frame.setY(bgY - bm.getHeight() / 2 * scaleFactor);
		rl.addView(frame);
		_takePhotoFrame = frame;

		// Every button clears the saved flag first, so a closed overlay reports true only after a
		// save message arrives.
		addBtn(rl, btnTakeX, btnTakeY, scaleFactor, btnTakePath, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_cameraTextureViewPhotoSaved = false;
				playClickBtnSound();
				takePhoto();
			}
		});

		addBtn(rl, btnChangeX, btnChangeY, scaleFactor, btnChangePath, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_cameraTextureViewPhotoSaved = false;
				playClickBtnSound();
				changeCamera();
			}
		});

		addBtn(rl, btnReturnX, btnReturnY, scaleFactor, btnReturnPath, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_cameraTextureViewPhotoSaved = false;
				playClickBtnSound();
				actionReturn();
			}
		});

		// The overlay is added above the existing content. _takePhotoLayout is set last, so it
		// stays null until the whole overlay is built.
		addContentView(rl, relLayoutParams);
		_takePhotoLayout = rl;
	}

	/**
	 * Does nothing when the overlay is closed. Only the bitmap changes, while the position and
	 * scale computed for the first image stay as they were.
	 */
	public void changeTakePhotoFrame(String bgPath) {
		if(_takePhotoFrame != null) {
			byte[] bdata = Helper.nativeGetImageData(bgPath);
			Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
			_takePhotoFrame.setImageBitmap(bm);
		}
	}

	/**
	 * Forwards every activity result to Helper after the base class has handled it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(LOG_TAG, "enter MainActivity onActivityResult");
		Helper.onActivityResult(requestCode, resultCode, data);
	}

}
