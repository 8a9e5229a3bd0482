/*
 * Abstract base activity for the augmented-reality camera screen. onCreate stacks a camera
 * Preview, an ARView drawn by the subclass's renderer and an inflated RotateLayout holding the
 * buttons, radar, brief-info view, audio view and menu. Subclasses must set mPOIsContainer and
 * mRenderer and supply the brief-info dialog, because the rest of setup uses them. onStart builds
 * a Handler and a self-rescheduling invalidator which, while running is true, refreshes the
 * focused POI, derives the screen rotation from device roll and redraws the radar. onResume starts
 * that loop, the wake lock and downloads; onPause stops them, releases the camera and always
 * finishes the activity, so every visit to the AR view gets a fresh instance.
 */
package com.norvatix;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norvatix.core.ARRenderer;
import com.norvatix.core.ARView;
import com.norvatix.core.POIsContainer;
import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.AudioView;
import com.norvatix.ui.BriefInfoView;
import com.norvatix.ui.CustomMenu;
import com.norvatix.ui.RotateLayout;
import com.norvatix.ui.RotationChangeInformer;
import com.norvatix.ui.RotationListener;
import com.norvatix.ui.SmartToast;
import com.norvatix.ui.StatusView;
import com.norvatix.ui.compass.RadarView;
import com.norvatix.ui.dialog.AutoTriggerDialog;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.util.DownloadManager;
import com.norvatix.util.MyConfig;
import com.norvatix.util.Util;

import java.util.ArrayList;

/**
 * Serves as a rotation source as well as a rotation listener: the sensor helper calls
 * rotationChanged, while the invalidator pushes its roll-derived rotations to the listeners kept
 * in rotationListeners.
 */
public abstract class Norvatix3DActivity extends DestroyInformerHelper implements RotationListener, RotationChangeInformer, ChannelManager.AudioPlayer, CustomMenu.CustomMenuListener, ChannelManager.AutoTriggerListener {
	/** Volume for beep playback */
	private static final float BEEP_VOLUME = 0.10f;

	/** Duration of vibration in miliseconds */
	private static final long VIBRATE_DURATION = 200L;

	/** Tag string for logs. */
	private static final String TAG = "Senscape3DActivity";

	/** Interval for updating radar view. */
	public static final long VIEW_REFRESH_INTERVAL = 500;
	
	/**
	 * The invalidator re-derives the rotation from roll only while the sensor pitch is below this
	 * value; at a steeper pitch the last applied rotation stays in place.
	 */
	private static final int ROTATION_SENSITIVITY = 60;
	
	/**
	 * Intents given this extra tell the target screen to bring the AR view back; this activity
	 * finishes after launching them, because the AR view is rebuilt on return.
	 */
	public static final String EXTRAS_RESTART_AR_VIEW = "restartARView";
	/**
	 * Read in onStart; it has an effect only when MyConfig.FIX_ZORDER is also set.
	 */
	public static final String EXTRAS_FIX_Z_ORDER = "fixzorder";
	public static final String EXTRAS_SHOWN_ON_STARTUP = "shownOnStartup";

	/** 
	 *  If set, the brief info dialog of a locked focus is shown on resume.
	 */
	public static boolean showDetailBIW;

	protected ChannelManager mChannelManager;
	protected POIsContainer mPOIsContainer;
	protected BriefInfoView mBiw;
	/** Dialog which pops-up when user clicks on BIW on the upper-left corner. */
	private BriefInfoDialog mBiwDialog;
	protected ARRenderer mRenderer;
	protected RadarView mRadar;
	private ARView mARView;
	protected StatusView mStatus;
	protected boolean running = false;
	/**
	 * Created in onStart and set to null in onStop, so onResume and the confirm-dialog path of
	 * launchAutoTrigger can post to it only between those two calls.
	 */
	private Handler handler;
	/**
	 * Refresh loop body. It reschedules itself only while running is true, so clearing running in
	 * onPause ends the loop after at most one more tick.
	 */
	private Runnable invalidator;
	protected RotateLayout mLayout;
	protected CustomMenu mMenu;
	protected Preview preview;
	private String versionName;
	/**
	 * Created in the constructor so that listeners can register before onCreate runs.
	 */
	protected ArrayList <RotationListener> rotationListeners;
	private boolean hasSurface;
	private View statusView, resultView;
	private PowerManager.WakeLock wakelock = null;
	private String characterSet;

	private boolean copyToClipboard;
	private static final String PACKAGE_NAME = "com.norvatix";
	private boolean vibrate;
	private boolean playBeep;

	/**
	 * Rewinds the player when playback completes, so the same MediaPlayer instance can be started
	 * again from the beginning.
	 */
	private static class BeepListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new BeepListener();
	private AudioView audioPlayer;
	private MediaPlayer mediaPlayer;

	protected static final int RESTART_ONE_CHANNEL_AR_VIEW = 1;
	protected static final int RESTART_SPOTLIGHT_AR_VIEW = 2;

	/**
	 * Starts the activity not running and with no wake lock; onCreate creates the lock and
	 * onResume sets running.
	 */
	public Norvatix3DActivity() {
		running = false;
		wakelock = null;
		rotationListeners = new ArrayList<RotationListener>();
	}
	
	/**
	 * Assigned in onCreate, but initView attaches click listeners only to the map, settings,
	 * gallery and eye-level buttons.
	 */
	protected Button
		viewActiveCardButton
	,	viewEyeLevelButton
	,	viewFavoritesButton
	,	viewGalleryButton
	,	viewListButton
	,	viewMapButton
	,	viewSettingsButton
	,	viewUserButton
	;
	
	/**
	 * Called from onStart on every start, after onCreate has found the views, so each start
	 * replaces the click listeners. It also initialises the radar with the POI container and the
	 * shared sensor helper.
	 */
	protected void initView() {
		Log.d(TAG, "initView");
		
		// hide briefinfoview initially
		mBiw.setVisibility(View.GONE);
		
		viewMapButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// REORDER_TO_FRONT brings an existing map activity forward instead of stacking
					// a new one; this activity is not finished here, but onPause will finish it.
					Intent mapViewIntent = new Intent(Norvatix3DActivity.this, OneChannelMapActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(mapViewIntent);
				}
			}
		);
		
		viewSettingsButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onSettingsButtonClicked();
				}
			}
		);
		
		viewGalleryButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Norvatix3DActivity.this, ChannelGallery.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Opens the gallery on the channel tab given by this extra and records AR as
					// the previous view; the AR activity then finishes.
					intent.putExtra("norvatix.channel.tab", "norvatix.channel.type.yours");
					intent.putExtra("norvatix.channel.previousview", ChannelManager.ChannelView.AR);
					startActivity(intent);
					finish();
				}
			}
		);
		
		viewEyeLevelButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles the renderer between birdseye and eye level. The button then shows
					// the mode that a further press would switch to: the eye icon while in
					// birdseye, the birdseye icon otherwise.
					boolean bd = mRenderer.isBirdseye();
					if (bd == true) {
						bd = false;
					} else {
						bd = true;
					}
					mRenderer.setBirdseye(bd);
					if (mRenderer.isBirdseye()) {
						viewEyeLevelButton.setBackgroundResource(R.drawable.btn_eye_x);
					} else {
						viewEyeLevelButton.setBackgroundResource(R.drawable.btn_birdseye_x);
					}
				}
			}
		);
		
		// init radar
		mRadar.initRadar(mPOIsContainer, mChannelManager.mSensorHelper);
		
		// A tap on the brief-info view opens the detail dialog for the current focus and does
		// nothing when no POI is focused.
		mBiw.setClickable(true);
		mBiw.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final POI poi = mPOIsContainer.getFocus();
					if (poi != null) {
						mBiwDialog.setPOI(poi);
						mBiwDialog.show();
					}          

				}

		});
	}
	
	protected abstract void initPOIsContainer();

	protected abstract void initChannelRenderer();
	
	/**
	 * Marks the settings intent with the restart extra so settings can return to a freshly built
	 * AR view, then finishes this one.
	 */
	protected void onSettingsButtonClicked() {
		Intent intent = new Intent(this, FilterSettingsActivity.class);
		intent.putExtra(EXTRAS_RESTART_AR_VIEW, true);
		startActivity(intent);
		finish();  
	}

	/**
	 * Any actionType other than "http" gets the restart extra and, when launched directly,
	 * finishes this activity; "http" leaves the AR view alive. Example: actionType "audio" with no
	 * confirmation plays through the inline AudioView, with no activity started and no finish.
	 * actionType must not be null, because equals is called on it.
	 */
	@Override
	public void launchAutoTrigger(Intent intent, String actionType, boolean showConfirmDialog) {
		final boolean restartARView;

		if (actionType.equals("http")) {
			restartARView = false;
		} else {
			restartARView = true;
		}
		if (restartARView) {
			intent.putExtra(EXTRAS_RESTART_AR_VIEW, true);
		} 
		if (showConfirmDialog) {
			// The confirmation dialog is built inside a Runnable posted to handler, which runs on
			// the looper of the thread that created handler in onStart; handler must therefore be
			// non-null, that is, the call must come between onStart and onStop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AutoTriggerDialog autoTriggerDialog = new AutoTriggerDialog(Norvatix3DActivity.this, intent, actionType, true, Norvatix3DActivity.this);
					autoTriggerDialog.setOwnerActivity(Norvatix3DActivity.this);
					autoTriggerDialog.setRestartARView(restartARView);
					autoTriggerDialog.show();
				}
			});          
		} else {
			if (actionType.equals("audio")) {
				playAudio(intent);
			} else {
				startActivity(intent);
				if (restartARView) {
					finish();
				}
			}
		}
	}	

	@Override
	protected void onStart() {
		super.onStart();
		// Raising the ARView and then the layout puts the overlay above the preview again on paths
		// that set this extra.
		if (MyConfig.FIX_ZORDER && getIntent().getBooleanExtra(EXTRAS_FIX_Z_ORDER, false)) {
		    mARView.bringToFront();
		    mLayout.bringToFront();
		}
		Util.debug(TAG, "onStart()");
		
		// Paired with the unregister call in onStop.
		mChannelManager.mSensorHelper.registerRotationListener(this);

		mMenu.hideMenu();
		
		// Initialise reloading of information
		handler = new Handler();

		// Runs every VIEW_REFRESH_INTERVAL ms once onResume posts it.
		invalidator = new Runnable() {
			public void run() {
				if (running) {
					// force refreshing of GUI
					float d = mChannelManager.mSensorHelper.getCurrentDirection();
					// Chooses the focus from the current compass direction, so turning the device
					// changes which POI the brief-info view shows.
					POI poi = mPOIsContainer.getFocus(d);
					mBiw.setPOI(poi);
					
					// While the detail dialog is showing, the arrow and the brief-info view stay
					// hidden even if a POI is focused.
					if ((poi != null) && !mBiwDialog.isShowing()) {
						// if focused POI, let the arrow visible.
						mRenderer.setArrowVisible(true);
						mBiw.setVisibility(View.VISIBLE);						
					} else {
						mRenderer.setArrowVisible(false);
						mBiw.setVisibility(View.GONE);
         
					}

					// Roll is truncated to int, then shifted so that each 90-degree band is
					// centred on a multiple of 90. Example: roll -30 gives (-30+360+45)%360 = 15,
					// band 0, ROTATION_90; roll 90 gives 495%360 = 135, band 1, ROTATION_0. Band 0
					// covers roll -45 to 44.
					if (mChannelManager.mSensorHelper.pitch < ROTATION_SENSITIVITY) {
						// map the roll angle to one of four screen rotations
						int compassXY = (int)mChannelManager.mSensorHelper.roll;
						compassXY = (compassXY + 360 + 45) % 360;
						switch (compassXY / 90) {
						case 0:
							setRotation(Surface.ROTATION_90);
							// Listeners are told on every qualifying tick, even when the rotation
							// has not changed.
							informRotationChanged(Surface.ROTATION_90);
							break;
						case 1:
							setRotation(Surface.ROTATION_0);
							informRotationChanged(Surface.ROTATION_0);
							break;
						case 2:
							setRotation(Surface.ROTATION_270);
							informRotationChanged(Surface.ROTATION_270);
							break;
						case 3:
							setRotation(Surface.ROTATION_180);
							informRotationChanged(Surface.ROTATION_180);
							break;
						}
					}
					mRadar.invalidate();
					// Re-posting at the end keeps a single chain of ticks; onResume starts that
					// chain.
					handler.postDelayed(this, VIEW_REFRESH_INTERVAL);
				}
			}
		};
		// initView runs after the invalidator exists and after every view field was filled in
		// onCreate.
		initView();

	      
		// The GPS warning is shown on every start while GPS is off.
		if (!mChannelManager.mSensorHelper.isGPSEnabled()) {
			SmartToast toast = SmartToast.makeText(getApplicationContext(), R.string.toast_gps_disabled, Toast.LENGTH_LONG);
			toast.show();
		}
	}


	/**
	 * The order matters: the subclass hooks must create the POI container and renderer before
	 * ARView is built, and the views must be found before onAfterCreate.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Uses the application context, so the shared ChannelManager does not hold this
		// short-lived activity.
		mChannelManager = ChannelManager.getChannelManager(getApplicationContext());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initPOIsContainer();
		initChannelRenderer();
		
		// onBeforeCreate may finish the activity. In that case creation stops here and the view
		// fields stay null.
		onBeforeCreate();

		if (isFinishing()) {
			return;
		}
		
		mARView = new ARView(this, mRenderer);

	    LinearLayout linearLayout = new LinearLayout(Norvatix3DActivity.this);

	    preview = new Preview(this);
		// On devices matched by these checks, the preview becomes the content view and the ARView
		// goes into the overlay layout; on all others the two roles are swapped.
		if (MyConfig.checkForOphone() || MyConfig.checkForGalaxy()) {
			setContentView(preview);
		    linearLayout.addView(mARView);
    	} else {
		    setContentView(mARView);
		    linearLayout.addView(preview);
    	}
	    this.addContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    // Create our Layout
	    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    ViewGroup ar_main = (ViewGroup)findViewById(R.id.norvatix_ar_main);
	    // The inflated 3D layout is cast to RotateLayout and added as a full-size layer above both
	    // the preview and the ARView.
	    mLayout = (RotateLayout) (layoutInflater.inflate(R.layout.norvatix_3d, ar_main));
	    addContentView(mLayout, 
	    		new ViewGroup.LayoutParams(
	    				ViewGroup.LayoutParams.FILL_PARENT
	    			,	ViewGroup.LayoutParams.FILL_PARENT
	    		)
	    	);

	    viewMapButton = (Button)findViewById(R.id.view_map);
		viewListButton = (Button)findViewById(R.id.view_list);
		viewFavoritesButton = (Button)findViewById(R.id.view_favorites);
		viewSettingsButton = (Button)findViewById(R.id.view_settings);
		viewUserButton = (Button)findViewById(R.id.view_user);
		viewEyeLevelButton = (Button)findViewById(R.id.view_eyelevel);
		viewGalleryButton = (Button)findViewById(R.id.view_gallery);
		

		
	    mRadar = (RadarView)findViewById(R.id.radar);
	    
		mStatus = (StatusView) findViewById(R.id.status_text);
		
		// Setup briefinfoview
		mBiwDialog = createBIWDialog();
		mBiwDialog.setOwnerActivity(this);
		mBiwDialog.setRestartARView(true);
		mBiwDialog.setAudioPlayer(this);

		mBiw = (BriefInfoView) findViewById(R.id.biw);

		// Setup menu
		mMenu = (CustomMenu)findViewById(R.id.menu_3d);

		// Hidden until playAudio shows it; onKeyDown and onKeyUp use its visibility to decide what
		// the volume keys do.
		audioPlayer = (AudioView) findViewById(R.id.norvatix_3d_audio);
		audioPlayer.setVisibility(View.GONE);
		
		initMenu();

		// Setup image parameters
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mBiw.setPOIsContainer(mPOIsContainer);
		// Screen density is passed on so the brief-info view can scale its content to the display.
		mBiw.setDensity(metrics.density);
		
		// Applies the sensor helper's current rotation straight away, before the first invalidator
		// tick.
		int rotation = mChannelManager.mSensorHelper.getRotation();
		rotationChanged(rotation);

		// Get instance of the powermanager system service
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Create wake lock to prevent penetration into standby mode
		wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Senscape3DActivity");
		// Acquired in onResume and released in onPause, which keeps the wake lock's count balanced
		// across pause and resume.
		hasSurface = false;
		
		// Runs last, after every view and the dialog exist.
		onAfterCreate();
	}
	
	protected abstract BriefInfoDialog createBIWDialog();
	protected abstract void onBeforeCreate();
	protected abstract void onAfterCreate();
	
	/**
	 * Clears any items and makes this activity the menu listener; subclasses add their own items.
	 */
	protected void initMenu() {
		mMenu.clearMenu();
		mMenu.setListener(this);
	}
	
	/**
	 * The base handling only closes the menu.
	 */
	@Override
	public void onMenuItemClick(int id) {
		mMenu.hideMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Matched by the release in onPause.
        wakelock.acquire();

		Util.debug(TAG, "onResume()");
		SmartToast.lockRotation(false);
		// Must be set before the invalidator is posted, or its first run would not reschedule and
		// the loop would stop at once.
		running = true;
		ChannelManager.ChannelView currentView = ChannelManager.ChannelView.AR;
		mChannelManager.registerView(currentView);
		mStatus.start();
		handler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);
		mARView.onResume();

		// POIs are prepared before the textures are reset; onPause resets the textures again.
		mRenderer.preparePOIs();
		mRenderer.resetTextures();

		// Start download
		DownloadManager.getInstance().start();
		
		// The detail dialog reopens only when the static flag is set and the focus is both present
		// and locked.
		if ((showDetailBIW) && (mPOIsContainer.getFocus() != null) && mPOIsContainer.isFocusLock()) {
			mBiwDialog.setPOI(mPOIsContainer.getFocus());
			mBiwDialog.show();
		}  

	}

	@Override
	protected void onPause() {
		super.onPause();
        wakelock.release();

		Util.debug(TAG, "onPause()");
		
		// Toast rotation is locked while the AR view is not in front and unlocked again in
		// onResume.
		SmartToast.lockRotation(true);
		running = false;
		ChannelManager.ChannelView currentView = ChannelManager.ChannelView.AR;
		mChannelManager.unregisterView(currentView);

		mStatus.stop();
		
		
		mARView.onPause();
		mRenderer.resetTextures();
		
		DownloadManager.getInstance().pause();

		// The dialog is dismissed and dropped only when it is showing.
		if (mBiwDialog != null) {
			if (mBiwDialog.isShowing()) {
				// Dismiss  dialog if user ends the AR View
				mBiwDialog.dismiss();
				mBiwDialog=null;
			}
		}

		// The camera is stopped and released here, and the field is cleared so no later check
		// finds a released camera.
		if (preview != null) {
			if (preview.mCamera != null) {
				preview.mCamera.stopPreview(); 
				preview.mCamera.release(); 
				preview.mCamera = null;
			}
		}
        
        // force that the activity will be destroyed
        finish(); 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Util.debug(TAG, "onStop()");
		
		// Audio stops whenever the activity leaves the screen.
		audioPlayer.stop();

		// Dropped here; onStart creates a new Handler.
		handler = null;

		// The preview is stopped again here, after onPause has already released its camera.
		preview.forceStop();
		mChannelManager.mSensorHelper.unregisterRotationListener(this);
		
		// Clean download manager
		DownloadManager.clearInstance();
	}

	/**
	 * The renderer sees a touch only when the default handling did not consume it. A renderer
	 * result of true is treated as a tap on the focused POI and opens its detail dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		if (!ret) {
			if (mRenderer.onTouchEvent(event) == true) {
				final POI poi = mPOIsContainer.getFocus();
				if (poi != null) {
					mBiwDialog.setPOI(poi);
					mBiwDialog.show();
				}          
				ret = true;          
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Both the ChannelManager auto-trigger path and the brief-info dialog send audio here, to the
	 * inline AudioView.
	 */
	@Override
	public void playAudio(Intent intent) {
		audioPlayer.play(intent);
	}
	
	/**
	 * The menu key is only consumed on key-down; the menu is toggled in onKeyUp. Back is swallowed
	 * while the menu is shown so that key-up can close it. Volume keys stop audio when the audio
	 * view is visible.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
        mLayout.invalidate();

		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Prevent default menu from being shown
			ret = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			if (mMenu.isShown()) {
				ret = true;
				break;
			}
			ret = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (audioPlayer.isShown()) {
				// Consume the keys used to play sound
				audioPlayer.stop();
				ret = true;
				break;
			}
			// we don't break here in purpose, so it can goes in default
		default:
		// Pass all the other keys on
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Toggle the ui when the menu key is pressed
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret;
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (mMenu.isShown()) {
				mMenu.hideMenu();
				ret = true;
			} else {
				mMenu.showMenu();
				ret = true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (mMenu.isShown()) {
				mMenu.hideMenu();
				return super.onKeyUp(keyCode, event);
			}
			ret = super.onKeyUp(keyCode, event);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (audioPlayer.isShown()) {
				return super.onKeyUp(keyCode, event);
			}
			return true;
		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Rotation here follows sensor roll in the invalidator, not configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Applies the rotation to the layout, dialog and renderer and turns the brief-info view
	 * against it, for example ROTATION_90 gives -90 degrees. It performs the same steps as
	 * rotationChanged but is called from the invalidator.
	 */
	private void setRotation(int rotation) {
		mLayout.setRotation(rotation);
		mBiwDialog.setRotation(rotation);
		mRenderer.setRotation(rotation);
		
		switch (rotation) {
		case Surface.ROTATION_0:
			mBiw.setRotation(0);
			break;
		case Surface.ROTATION_90:
			mBiw.setRotation(-90);
			break;
		case Surface.ROTATION_180:
			mBiw.setRotation(180);
			break;
		case Surface.ROTATION_270:
			mBiw.setRotation(90);
			break;
		}
	}
	

	/**
	 * Entry point for the sensor helper and for the first rotation applied in onCreate.
	 */
	@Override
	public void rotationChanged(int rotation) {
		mLayout.setRotation(rotation);
		mBiwDialog.setRotation(rotation);
		mRenderer.setRotation(rotation);
		
		switch (rotation) {
		case Surface.ROTATION_0:
			mBiw.setRotation(0);
			break;
		case Surface.ROTATION_90:
			mBiw.setRotation(-90);
			break;
		case Surface.ROTATION_180:
			mBiw.setRotation(180);
			break;
		case Surface.ROTATION_270:
			mBiw.setRotation(90);
			break;
		}
	}

	@Override
	public int getRotation() {
		// Reports the rotation last applied to the layout.
		return mLayout.getLayoutRotation();
	}

	@Override
	public void registerRotationListener(RotationListener rotationListener) {
		// The list is an ArrayList, so registering the same listener twice makes it receive every
		// change twice.
		rotationListeners.add(rotationListener);
	}
	
	private void informRotationChanged(int rotation) {
		// Iterates the shared list directly, calling every listener on the looper thread that runs
		// the invalidator.
		for (RotationListener l : rotationListeners) {
			l.rotationChanged(rotation);
		}	
	}
	
	@Override
	public void unregisterRotationListener(RotationListener rotationListener) {
		// Removes one occurrence of the listener.
		rotationListeners.remove(rotationListener);		
	}

}
