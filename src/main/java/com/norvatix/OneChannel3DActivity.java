/*
 * Shows the augmented-reality view for a single channel, using the channel manager's channel
 * handler both as the POI source and as the renderer's data. The filter and user buttons, the
 * radar and the menu change with whether the current channel has filters and an auth URL.
 * Listeners are attached in pairs: the handler listener from onStart to onStop, and the
 * auto-trigger and status listeners from onResume to onPause. A screenshot joins a camera preview
 * frame (unless the preference turns it off), the GL frame and the drawn layout on a worker looper
 * thread. It then saves the image and has the media scanner index it before a viewer opens.
 */
package com.norvatix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.norvatix.core.ARRenderer;
import com.norvatix.core.ChannelRenderer;
import com.norvatix.data.POI;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.ui.CustomMenu;
import com.norvatix.ui.SmartToast;
import com.norvatix.ui.dialog.AddFavoritesDialog;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.ui.dialog.ResolverDialog;
import com.norvatix.ui.dialog.SmartDialog;
import com.norvatix.util.IOUtilities;
import com.norvatix.util.Util;
import com.norvatix.util.YUVUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives channel and data change callbacks from the channel handler while registered between
 * onStart and onStop.
 */
public class OneChannel3DActivity extends Norvatix3DActivity implements
		ChannelHandler.ChannelHandlerListener {

	protected static final String TAG = Util.generateTAG(OneChannel3DActivity.class);
	
	/**
	 * Same object as mPOIsContainer, set in initPOIsContainer; the renderer and the brief info
	 * dialog are handed this handler too.
	 */
	protected ChannelHandler mChannelHandler;
	/**
	 * Also stored as the base mRenderer, so screenshot requests and base rendering go to this
	 * renderer.
	 */
	protected ChannelRenderer mChannelRenderer;

	/** intent field for POI */
	public static final String EXTRAS_POI_ID = "poiId";

	/** intent field for don't open filter dialog */
	public static final String EXTRAS_DONT_OPEN_FILTERS = "dontOpenFilters";

	/**
	 * Sets the button state from two facts, filters and auth URL. With both, the filter button
	 * uses btn_filter_b_x and the user button shows. With filters only, the user button is gone.
	 * With auth only, the filter button is gone, the user button shows btn_user_b_x and the radar
	 * cannot be clicked. The menu is rebuilt through initMenu first, so the filter item follows
	 * the same check.
	 */
	private void _initViews(Channel currentChannel) {
		boolean hasRegInfo = false;
		boolean hasFilters = false;

		this.initMenu();
		
		if (currentChannel != null && currentChannel.authURL != null) {
			hasRegInfo = true;
		}

		// hasFilters reads the handler's current channel again rather than the channel passed in.
		if (this.hasFilters()) {
			hasFilters = true;
		}

		if (hasFilters) {
			viewSettingsButton.setVisibility(View.VISIBLE);
			viewUserButton.setBackgroundResource(R.drawable.btn_user_x);
			// The radar is only clickable with filters, since its click opens the filter settings.
			mRadar.setClickable(true);
			if (hasRegInfo) {
				viewSettingsButton
						.setBackgroundResource(R.drawable.btn_filter_b_x);
				viewUserButton.setVisibility(View.VISIBLE);
			} else {
				viewSettingsButton.setBackgroundResource(R.drawable.btn_filter_x);
				viewUserButton.setVisibility(View.GONE);
			}
		} else {
			viewSettingsButton.setVisibility(View.GONE);
			viewUserButton.setBackgroundResource(R.drawable.btn_user_b_x);
			mRadar.setClickable(false);
			if (hasRegInfo) {
				viewUserButton.setVisibility(View.VISIBLE);
			} else {
				viewUserButton.setVisibility(View.GONE);
			}
		}
	}

	// -----------------------------------------
	// menu related stuff
	// -----------------------------------------
	
	// menu item IDs, one channel only
	protected static final int MENU_SHARE = 10;
	/**
	 * Distinct IDs that onMenuItemClick switches on after the base class has handled the click.
	 */
	protected static final int MENU_FILTER = 20;
	protected static final int MENU_REFRESH = 30;
	protected static final int MENU_SCREENSHOT = 40;
	protected static final int MENU_INFO = 50;
	protected static final int MENU_SETTINGS = 60;
	
	// dialogs
	private ResolverDialog mResolverDialog;
	/**
	 * Both dialog fields are set back to null by their dismiss listeners, so a non-null value
	 * means the dialog is showing.
	 */
	private AddFavoritesDialog mAddFavDialog;

	/**
	 * Passes the current mChannelHandler, so initPOIsContainer must already have set it or the
	 * renderer gets null.
	 */
	@Override
	protected void initChannelRenderer() {
		mChannelRenderer = new ChannelRenderer(this);
		mRenderer = mChannelRenderer;
		mChannelRenderer.setChannelHandler(mChannelHandler);
	}

	/**
	 * Item order here is the menu order; the filter item is only added when the current channel
	 * has at least one filter.
	 */
	@Override
	protected void initMenu() {
		super.initMenu();

		// add menu items
		mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_SHARE, R.drawable.ic_menu_send, getText(R.string.menu_share)));

		// show filter menu only when there are filters
		if (this.hasFilters()) {
			mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_FILTER, R.drawable.icn_menu_settings2, getText(R.string.menu_filter)));
		}
		
		mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh, getText(R.string.menu_refresh)));
		mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_SCREENSHOT, R.drawable.ic_menu_camera, getText(R.string.menu_screenshot)));
		mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_INFO, R.drawable.ic_menu_info_details, getText(R.string.menu_channel_info)));
		mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_SETTINGS, R.drawable.ic_menu_preferences, getText(R.string.menu_settings)));
	}

	/**
	 * One handler serves both roles, so a refresh through mPOIsContainer and calls through
	 * mChannelHandler reach the same object.
	 */
	@Override
	protected void initPOIsContainer() {
		mChannelHandler = mChannelManager.channelHandler;
		mPOIsContainer = mChannelHandler;
	}

	@Override
	protected void initView() {
		super.initView();

		// Add click listeners
		viewListButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reorder-to-front brings an existing list activity forward instead of stacking a
				// new one; this view then finishes.
				Intent intent = new Intent(OneChannel3DActivity.this, NorvatixListActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		});

		viewFavoritesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mAddFavDialog = new AddFavoritesDialog(OneChannel3DActivity.this, true);
				mAddFavDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialgo) {
						mAddFavDialog = null;
					}
				});
				mAddFavDialog.show();
			}
		});

		// Set true here, but channelChanged at the end of this method may set it back to false
		// through _initViews.
		mRadar.setClickable(true);
		mRadar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(OneChannel3DActivity.this, FilterSettingsActivity.class);
				intent.putExtra("restartARView", true);
				startActivity(intent);
				finish();
			}
		});
		
		viewUserButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The user button only shows when authURL is set, and the click checks it again
				// before opening the auth page.
				Channel currentChannel = mChannelHandler.getCurrentChannel();
				if (currentChannel.authURL != null) {
					Intent intent = new Intent(OneChannel3DActivity.this, DetailsViewActivity.class);
					intent.putExtra("UrlToOpen", currentChannel.authURL);
					intent.putExtra("Title", "OAuth test");
					intent.putExtra("restartARView", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					OneChannel3DActivity.this.startActivity(intent);
					OneChannel3DActivity.this.finish();
				}
			}
		});

		// Applies the channel-dependent button and menu state once all listeners are in place.
		this.channelChanged();
	}

	/**
	 * The renderer is told first, then the buttons are refreshed; with no current channel the
	 * buttons keep their previous state.
	 */
	public void channelChanged() {
		mChannelRenderer.channelChanged();
		
		Channel currentChannel = mChannelHandler.getCurrentChannel(this);

		if (null != currentChannel) {
			this._initViews(currentChannel);
		}
	}

	@Override
	protected BriefInfoDialog createBIWDialog() {
		return (new BriefInfoDialog(this, mChannelHandler));
	}

	/**
	 * A POI id passed in the intent is focused only once the handler can find it and only if
	 * nothing is focused yet. If the POI has not loaded, the extra stays for a later call to
	 * retry.
	 */
	@Override
	public void dataChanged() {
		// data has changed
		mChannelRenderer.dataChanged();

		// check for POI from Intent
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			String poiId;
			POI poi;
			poiId = extras.getString(EXTRAS_POI_ID);
			if (null == mChannelHandler.getFocus() && null != poiId) {
				poi = mChannelHandler.getPOI(poiId);
				if (null != poi) {
					Util.debug(TAG, "-- lock POI from extras [" + poi.id + "]: " + poi.title);
					mChannelHandler.setFocus(poi);
					// remove POI from the intent; extras is only a copy of its extras
					getIntent().removeExtra(EXTRAS_POI_ID);
				}
			}
		}
	}

	/**
	 * Binds the status view to the handler's status helper so handler status shows in this view.
	 */
	@Override
	protected void onAfterCreate() {
		mStatus.setStatusHelper(mChannelHandler.mStatus);
	}

	/**
	 * On creation, filter settings open first when the handler asks for them, unless the intent
	 * says not to. The flag is cleared in every case, so the next creation of this view does not
	 * redirect again.
	 */
	@Override
	protected void onBeforeCreate() {
		// check if we should show filters
		if (mChannelHandler.mustShowFilters && !this.getIntent().getBooleanExtra(EXTRAS_DONT_OPEN_FILTERS, false)) {
			// show filter settings
			Intent intent = new Intent(this, FilterSettingsActivity.class);
			intent.putExtra("shownOnStartup", true);
			intent.putExtra("restartARView", true);
			this.startActivity(intent);
			this.finish();
		}
		mChannelHandler.mustShowFilters = false;
	}

	/**
	 * The base class handles the click first; IDs not listed here are ignored by this switch.
	 */
	@Override
	public void onMenuItemClick(int id) {
		super.onMenuItemClick(id);
		
		switch (id) {
		case MENU_SHARE: // SHARE
			// Without a current channel there is nothing to share.
			if (null == mChannelHandler.getCurrentChannel()) {
				break;
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.share_subject));
			
			String shareText = this.getString(R.string.share_text);
			// The %name% placeholder takes the channel name; for a share text "Look at %name%" and
			// a channel named Bikes the text becomes "Look at Bikes".
			shareText = shareText.replace("%name%", mChannelHandler.getCurrentChannel().name);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			// create the resolver dialog with the intent
			mResolverDialog = new ResolverDialog(this, shareIntent);
			mResolverDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					mResolverDialog = null;
				}
			});
			mResolverDialog.show();
			break;
		case MENU_FILTER: // FILTER
			Intent intent = new Intent(this, FilterSettingsActivity.class);
			intent.putExtra("restartARView", true);
			this.startActivity(intent);
			this.finish();
			break;
		case MENU_REFRESH: // REFRESH
			// Passes true to the handler's forcePOIUpdate for a manual reload.
			mPOIsContainer.forcePOIUpdate(true);
			break;
		case MENU_SCREENSHOT: // SCREENSHOT
			this.createScreenshot();
			break;
		case MENU_INFO: // INFO
			// The info screen is told to use the current channel and hide its action; this view
			// finishes behind it.
			Intent i = new Intent(this, ChannelInfoActivity.class);
			i.putExtra("useCurrentChannel", true);
			i.putExtra("hideAction", true);
			i.putExtra("restartARView", true);
			this.startActivity(i);
			this.finish();
			break;
		case MENU_SETTINGS: // SETTINGS
			Intent iSettings = new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Settings gets the base class constant instead of the plain true passed by the other
			// screens.
			iSettings.putExtra("restartARView", RESTART_ONE_CHANNEL_AR_VIEW);
			this.startActivity(iSettings);
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Detaches the handler's callbacks so a paused activity gets no auto triggers or status
	 * updates; onResume attaches them again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mChannelHandler.setAutoTriggerListener(null);
		mChannelHandler.mStatus.setListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Status is refreshed before the status view is attached as listener.
		mChannelHandler.setAutoTriggerListener(this);
		mChannelHandler.updateStatus();
		mChannelHandler.mStatus.setListener(mStatus);

		// check if we should show filters
		if (mChannelHandler.mustShowFilters
				&& this.getIntent().getBooleanExtra(EXTRAS_DONT_OPEN_FILTERS, false)) {
			mChannelHandler.forcePOIUpdate(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with unregisterListener in onStop so the handler only calls back a started
		// activity.
		mChannelHandler.registerListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		mChannelHandler.unregisterListener(this);
	}

	/**
	 * False for no current channel, null filters or an empty filter array.
	 */
	private boolean hasFilters() {
		boolean hasFilters = false;

		Channel currentChannel = mChannelHandler.getCurrentChannel();
		if (currentChannel != null && currentChannel.filters != null
				&& currentChannel.filters.length > 0) {
			hasFilters = true;
		}
		return hasFilters;
	}

	// //////////
	// SCREENSHOT UTILITIES
	// //////////
	private void createScreenshot() {
		// When the preference is on, the camera counts as ready from the start, so the image has
		// only the GL frame and the layout.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean ignoreCamera = prefs.getBoolean("prefs.screenshot.nocamera", false);

		// The handler starts all its work in its constructor; the local reference is not used
		// after that.
		@SuppressWarnings("unused")
		ScreenshotHandler screenshotHandler = new ScreenshotHandler(
				ignoreCamera);
	}

	/**
	 * Connects to the media scanner when built. It scans one file once connected, then dismisses
	 * the progress dialog, opens the viewer and releases the connection.
	 */
	class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;
		private SmartDialog mDlg;

		public MediaScannerNotifier(SmartDialog dlg, String path, String mimeType) {
			mDlg = dlg;
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(OneChannel3DActivity.this, this);
			mConnection.connect();
		}

		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, mMimeType);
		}

		/**
		 * Called by the scanner when the scan finishes.
		 */
		public void onScanCompleted(String path, Uri uri) {
			Log.d(TAG, String.format("onScanCompleted(%s,%s)", path, uri));
			
			mDlg.dismiss();
			
			try {
				// The viewer is opened only while the activity is still running and the scan gave a
				// uri. The connection is released in either case.
				if (running && uri != null) {
					Intent intent = new Intent(OneChannel3DActivity.this, ScreenshotActivity.class);
					intent.setData(uri);
					// The viewer gets the current channel's name and title for its display.
					intent.putExtra("channel", mChannelHandler.getCurrentChannel().name);
					intent.putExtra("title", mChannelHandler.getCurrentChannel().title);
					intent.putExtra("path", path);
					intent.putExtra("restartARView", true);
					
					// start the screenshot activity
					startActivity(intent);
					finish();
				}
			} finally {
				mConnection.disconnect();
				mConnection = null;
				mDlg = null;
			}
		}
	}

	/**
	 * Waits for two inputs that can arrive in either order: a camera preview frame and the GL
	 * screenshot. Whichever finishes second composes the image while holding this object's lock.
	 * The composition, the rotation and the file write run on a worker looper thread.
	 */
	class ScreenshotHandler implements Camera.PreviewCallback, ARRenderer.ScreenshotListener {
		/**
		 * Layout rotation; 0, 2 and 3 are rotated before saving, and any other value is saved as
		 * drawn.
		 */
		int orientation;
		/**
		 * Layout-sized target: the camera frame is drawn first, the GL frame over it, then the
		 * layout views on top.
		 */
		final Bitmap screenshot;
		final Canvas canvas;
		SmartDialog dlg;
		/**
		 * True when the camera is skipped or once a preview frame has been processed, whether or
		 * not it decoded.
		 */
		boolean cameraReady;
		byte[] rawPreview;
		Bitmap openGLScreenshot;
		boolean layoutReady;
		/**
		 * The worker thread and the handler bound to its looper, so processing and saving stay off
		 * the UI thread.
		 */
		private Thread thread;
		private Handler handler;

		public ScreenshotHandler(boolean ignoreCamera) {
			Util.debug(TAG, "ScreenshotHandler(ignoreCamera=" + ignoreCamera + ")");
			cameraReady = ignoreCamera;
			dlg = SmartDialog.createDialog(
					OneChannel3DActivity.this,
					OneChannel3DActivity.this.getText(R.string.screenshot_hold_steady).toString());
			dlg.show();

			// are we in landscape mode?
			orientation = mLayout.getLayoutRotation();

			Util.debug("hold", "1:" + System.currentTimeMillis());
			
			// prepare canvas and screenshot
			screenshot = Bitmap.createBitmap(mLayout.getWidth(), mLayout.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(screenshot);
			
			Util.debug("hold", "2:" + System.currentTimeMillis());

			// now spawn a thread that will do our bidding :)
			thread = new Thread(new Runnable() {

				public void run() {
					// A Handler built without a looper needs one on its thread, so prepare must
					// come before new Handler().
					Looper.prepare();

					handler = new Handler();

					// The preview callback is registered only when a camera frame is wanted.
					if (!cameraReady) {
						// register to camera preview
						preview.mCamera.setPreviewCallback(ScreenshotHandler.this);
					}
					// request screenshot from GL renderer
					mRenderer.requestScreenshot(ScreenshotHandler.this);

					// Runs queued work on this thread until the save step quits the looper.
					Looper.loop();
				}
			});
			thread.start();
		}

		/**
		 * Runs on the worker thread. It decodes the copied frame into one int per pixel (640x480
		 * gives 307,200 ints) and scales it onto the whole screenshot, so the aspect ratio follows
		 * the layout.
		 */
		private Runnable processRawPreview = new Runnable() {

			public void run() {
				if (rawPreview != null) {
					Util.debug(TAG, "processing YUV image");
					Camera.Size previewSize = preview.mCamera.getParameters().getPreviewSize();
					int previewFormat = preview.mCamera.getParameters().getPreviewFormat();
					try {
						int[] intArray = new int[previewSize.width * previewSize.height];
						boolean decoded = YUVUtil.decodeYUV(previewFormat, intArray, rawPreview, previewSize.width, previewSize.height);
						if (decoded) {
							Bitmap.Config configPreview = Bitmap.Config.ARGB_8888;
							Bitmap bitmap = Bitmap.createBitmap(intArray, previewSize.width, previewSize.height, configPreview);
							Rect rectPreview = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
							Rect rectCamera = new Rect(0, 0, screenshot.getWidth(), screenshot.getHeight());
							canvas.save();
							Paint paint = new Paint();
							canvas.drawBitmap(bitmap, rectPreview, rectCamera, paint);
							canvas.restore();
							bitmap.recycle();
						} else {
							// Toasts are posted to the UI thread because this code runs on the
							// worker.
							Log.e(TAG, "Unsupported camera format: " + previewFormat);
							Runnable r = new Runnable() {

								public void run() {
									SmartToast t = SmartToast.makeText(getApplicationContext(), R.string.screenshot_camera_format, SmartToast.LENGTH_LONG);
									t.show();
								}
							};
							runOnUiThread(r);
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception caught during YUV decoding for preview type: " + previewFormat, e);
						Log.e(TAG, "--- additional information");
						Log.e(TAG, "------- preview width=" + previewSize.width + " height=" + previewSize.height);
						Log.e(TAG, "------- rawPreview data length=" + rawPreview.length);
						
						Runnable r = new Runnable() {

							public void run() {
								SmartToast t = SmartToast.makeText(getApplicationContext(), R.string.screenshot_camera_format, SmartToast.LENGTH_LONG);
								t.show();
							}
						};
						runOnUiThread(r);
					}
				}

				// Set even when decoding fails or throws, so a failed camera frame still lets the
				// screenshot finish without a camera background. Both flags are set and read under
				// the handler's lock, so only the later of the two sources composes the image.
				synchronized (ScreenshotHandler.this) {
					cameraReady = true;
					if (openGLScreenshot != null) {
						constructScreenshot();
					}
				}
			}
		};

		/**
		 * Called while holding the handler's lock. It moves the work to the worker thread, draws
		 * the GL frame over the camera image and has the UI thread draw the layout. A save step
		 * polls each second until the layout is drawn.
		 */
		private void constructScreenshot() {
			handler.post(new Runnable() {

				public void run() {
					Paint paintOverlay = new Paint();
					canvas.drawBitmap(openGLScreenshot, 0, 0, paintOverlay);
					openGLScreenshot.recycle();

					Runnable r = new Runnable() {

						public void run() {
							// Views are drawn on the UI thread; layoutReady tells the worker that
							// the canvas is complete.
							mLayout.draw(canvas);
							layoutReady = true;
						}
					};
					runOnUiThread(r);

					dlg.setMessage(OneChannel3DActivity.this.getText(R.string.screenshot_processsing).toString());
					
					Util.debug("ScreenShot", "1:" + Long.toString(System.currentTimeMillis()));
					
					// now save everything, delay by one second
					handler.postDelayed(new Runnable() {

						public void run() {
							Util.debug("ScreenShot2", Long.toString(System.currentTimeMillis()));
							if (layoutReady) {
								Bitmap generatedImage = screenshot;
								// Case 0 draws into a height-by-width bitmap rotated 90 degrees
								// about the centre. For an 800x480 screenshot the target is
								// 480x800 and the offset is (800-480)/2 = 160. Case 2 turns -90
								// degrees with the offset negated, and case 3 turns 180 degrees at
								// the same size.
								switch (orientation) {
								case 0:
									Util.debug(TAG, "CASE 0");
									generatedImage = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getWidth(), Bitmap.Config.ARGB_8888);
									Canvas tmpCanvas = new Canvas(generatedImage);
									int offset = (screenshot.getWidth() - screenshot.getHeight()) / 2;
									tmpCanvas.rotate(90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
									tmpCanvas.drawBitmap(screenshot, offset, offset, new Paint());
									screenshot.recycle();
									break;
								case 2:
									generatedImage = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getWidth(), Bitmap.Config.ARGB_8888);
									Canvas tmpCanvas2 = new Canvas(generatedImage);
									int offset2 = (screenshot.getWidth() - screenshot.getHeight()) / 2;
									tmpCanvas2.rotate(-90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
									tmpCanvas2.drawBitmap(screenshot, -offset2, -offset2, new Paint());
									screenshot.recycle();
									break;
								case 3:
									generatedImage = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
									Canvas tmpCanvas3 = new Canvas(generatedImage);
									tmpCanvas3.rotate(180, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
									tmpCanvas3.drawBitmap(screenshot, 0, 0, new Paint());
									screenshot.recycle();
									break;
								}
								
								Util.debug("ScreenShot3", Long.toString(System.currentTimeMillis()));

								// Names come from the time down to the second, so a second
								// screenshot in the same second overwrites the first file.
								String fileName = String.format("%s.png", DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()));
								File file = new File(Environment.getExternalStorageDirectory() + "/smartGEO/" + fileName);
								if (!file.getParentFile().exists()) {
									try {
										file.getParentFile().mkdirs();
									} catch (Exception e) {
										Log.e(TAG, "Could not create image directory");
										SmartToast t = SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, SmartToast.LENGTH_LONG);
										t.show();
										dlg.dismiss();
										return;
									}
								}
								
								Util.debug("ScreenShot", "4:" + Long.toString(System.currentTimeMillis()));

								// write screenshot to good old file
								OutputStream os = null;
								try {
									os = new FileOutputStream(file);
									// Quality 90 of 100 for the compressed image.
									boolean success = generatedImage.compress(Bitmap.CompressFormat.JPEG, 90, os);
									if (!success) {
										Log.e(TAG, "Failed to write screenshot");
										SmartToast t = SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, SmartToast.LENGTH_LONG);
										t.show();
										dlg.dismiss();
										return;
									}
									
									Util.debug("ScreenShot", "4.5:" + Long.toString(System.currentTimeMillis()));

									// The stream is closed before the scan so the scanner reads a
									// complete file.
									IOUtilities.closeStream(os);
									generatedImage.recycle();

									Util.debug("ScreenShot", "5:" + Long.toString(System.currentTimeMillis()));

									// add it to media gallery
									@SuppressWarnings("unused")
									MediaScannerNotifier notifier = new MediaScannerNotifier(dlg, "/sdcard/smartGEO/" + fileName, "image/png");

									// Ends the loop started at the top of the worker thread so the
									// thread can finish.
									Looper.myLooper().quit();

									Util.debug("ScreenShot", "6:" + Long.toString(System.currentTimeMillis()));
								} catch (IOException e) {
									Log.e(TAG, "Could not write screenshot to file", e);
									SmartToast t = SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, SmartToast.LENGTH_LONG);
									t.show();
									dlg.dismiss();
								} finally {
									IOUtilities.closeStream(os);
									generatedImage.recycle();
									
									Util.debug("ScreenShot7", Long.toString(System.currentTimeMillis()));
								}
							} else {
								// The layout is not drawn yet, so this step runs again one second
								// later.
								handler.postDelayed(this, 1000);
							}
						}
					}, 1000);
					Util.debug("ScreenShot", "7.1" + Long.toString(System.currentTimeMillis()));
				}
			});
			Util.debug("ScreenShot", "7.2" + Long.toString(System.currentTimeMillis()));
		}

		/**
		 * Only the first frame is used: it is copied into the handler's own array and the callback
		 * is removed after any frame.
		 */
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (!cameraReady) {
				rawPreview = new byte[data.length];
				System.arraycopy(data, 0, rawPreview, 0, data.length);
				handler.post(processRawPreview);
			}
			preview.mCamera.setPreviewCallback(null);
		}

		/**
		 * Holds the same lock as the end of processRawPreview; if the camera is not ready, the
		 * frame waits there for that step to compose it.
		 */
		public synchronized void screenshotReady(Bitmap screenshot) {
			openGLScreenshot = screenshot;
			if (cameraReady) {
				this.constructScreenshot();
			}
		}
	}
}
