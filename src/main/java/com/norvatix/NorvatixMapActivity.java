/*
 * Abstract map screen that shows points of interest on a map with a position overlay, a radar, a
 * brief info strip, an audio view and a custom menu, all fed by the shared ChannelManager and its
 * sensor helper. Subclasses supply the POI container, the brief info dialog and a post-create
 * hook. onCreate binds views and the overlay, onStart builds the handler and the refresh runnable
 * and wires listeners, onResume starts the 500 ms refresh loop and centers the map, and onPause
 * stops it. A screenshot is drawn from the root layout, rotated to match the layout rotation,
 * saved as PNG, passed to the media scanner, and then opened in ScreenshotActivity.
 */
package com.norvatix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapActivity;
import com.autonavi.mapapi.MapController;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.Overlay;
import com.norvatix.data.POI;
import com.norvatix.data.POIsContainerHelper;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.AudioView;
import com.norvatix.ui.BriefInfoView;
import com.norvatix.ui.CustomMenu;
import com.norvatix.ui.MapOverlay;
import com.norvatix.ui.OnDestroyInformer;
import com.norvatix.ui.OnDestroyListener;
import com.norvatix.ui.RotateLayout;
import com.norvatix.ui.RotationListener;
import com.norvatix.ui.SmartToast;
import com.norvatix.ui.StatusView;
import com.norvatix.ui.compass.RadarView;
import com.norvatix.ui.dialog.AddFavoritesDialog;
import com.norvatix.ui.dialog.AutoTriggerDialog;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.ui.dialog.ResolverDialog;
import com.norvatix.ui.dialog.SmartDialog;
import com.norvatix.util.IOUtilities;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class NorvatixMapActivity extends MapActivity implements
		 	SensorHelper.SensorHelperListener, ChannelManager.AutoTriggerListener,
			CustomMenu.CustomMenuListener, ChannelManager.AudioPlayer, OnDestroyInformer, RotationListener
{
	/**
	 * Single-use bridge to the media scanner for one file. The constructor connects, the connect
	 * callback requests the scan, and the completion callback dismisses the progress dialog, opens
	 * the result, and releases the connection. The caller keeps no reference, so the connection
	 * callbacks keep the object in use.
	 */
	public class MediaScannerNotifier implements
	 MediaScannerConnection.MediaScannerConnectionClient {
		 private MediaScannerConnection mConnection;
		 private String mPath;
		 private String mMimeType;
		 private SmartDialog mDlg;

		 public MediaScannerNotifier(SmartDialog dlg, String path,
		  String mimeType) {
		  mDlg = dlg;
		  mPath = path;
		  mMimeType = mimeType;
		  // Connecting here starts the scan as soon as the object is built, so no separate start
		  // call is needed.
		  mConnection = new MediaScannerConnection(NorvatixMapActivity.this, this);
		  mConnection.connect();
		 }
		 public void onMediaScannerConnected() {
		  mConnection.scanFile(mPath, mMimeType);
		 }
		 public void onScanCompleted(String path, Uri uri) {
			 Util.debug(TAG, String.format("onScanCompleted(%s,%s)", path, uri));
			 mDlg.dismiss();
			 try {
				 // A failed scan gives no uri to show.
				 if (uri == null) {
					 return;
				 }
				 Intent i = new Intent(NorvatixMapActivity.this, ScreenshotActivity.class);
				 i.setData(uri);
				 // Channel name and title are read when the scan completes, so they reflect the
				 // channel current at that moment, not at capture time.
				 i.putExtra("channel", NorvatixMapActivity.this.mChannelManager.channelHandler.getCurrentChannel().name);
				 i.putExtra("title", NorvatixMapActivity.this.mChannelManager.channelHandler.getCurrentChannel().title);
				 i.putExtra("path", path);
				 startActivity(i);
			 } finally {
				 // Runs on every path, including the early return for a null uri, so the
				 // connection is released exactly once.
				 mConnection.disconnect();
				 mConnection = null;
				 mDlg = null;
			 }
		 }

	}
	/**
	 * Must set mPOIsContainer; onCreate calls it before the views and the overlay, which both read
	 * the container.
	 */
	protected abstract void initPOIsContainer();
	/**
	 * Called in onCreate; the result is used at once, so it must not be null.
	 */
	protected abstract BriefInfoDialog createBIWDialog() ;
	/**
	 * Runs last in onCreate, after every view, the dialog and the initial rotation are in place.
	 */
	protected abstract void onAfterCreate();
	private final static String TAG = Util.generateTAG(NorvatixMapActivity.class);
	/**
	 * Delay in milliseconds between passes of the refresh runnable, as taken by
	 * Handler.postDelayed.
	 */
	public static final long VIEW_REFRESH_INTERVAL = 500;

	protected static final int MENU_INFO = 1;
	protected static final int MENU_FILTER = 2;
	protected static final int MENU_SETTINGS = 3;
	protected static final int MENU_SHARE = 4;
	protected static final int MENU_SCREENSHOT = 5;
	protected static final int MENU_REFRESH = 6;

	/**
	 * Request code checked in onActivityResult, where a cancelled result from that child finishes
	 * this activity as well.
	 */
	protected static final int SUBACTIVITY_CHANNEL_INFO = 1;

	protected RadarView viewRadar;
	protected Button viewRealityButton;
	protected Button viewListButton;
	protected Button viewSettingsButton;
	protected Button viewFavoritesButton;
	protected Button viewUserButton;
	protected Button viewGalleryButton;
	protected View mBottomUI;

	protected Handler handler;
	/**
	 * Gate read by the refresh runnable, so a pass already queued when onPause runs does nothing
	 * and does not repost itself.
	 */
	protected boolean running = false;
	protected Runnable invalidator;

	protected ChannelManager mChannelManager;
	protected POIsContainerHelper mPOIsContainer;
	protected BriefInfoDialog mBiwDialog;
	protected ResolverDialog mResolverDialog;
	protected AddFavoritesDialog mAddFavDialog;
	protected BriefInfoView mBiw;
	protected AudioView audioPlayer;
	protected StatusView mStatus;

	protected View zoomControls;
	protected MapView mMapView;
	protected MapOverlay mapOverlay;
	protected MapController mMapController;
	/**
	 * Current position in microdegrees, seeded with a default in onCreate so centering and
	 * dataChanged have a point before any fix.
	 */
	protected GeoPoint mLocation;
	protected boolean mapCentered;

	protected Drawable mManIcon;
	protected CustomMenu mMenu;
	protected RotateLayout mLayout;

	/**
	 * Notified in registration order from onDestroy, before super.onDestroy; a listener registered
	 * twice is called twice.
	 */
	protected ArrayList<OnDestroyListener> destroyListeners = new ArrayList<OnDestroyListener>();

	private void informDestroyListeners() {
		for(OnDestroyListener listener : destroyListeners)
			listener.destroyingEvent();
	}

	/**
	 * Shows a progress dialog, then draws the R.id.main view into an ARGB_8888 bitmap of the same
	 * size and rotates it to match the layout rotation. The result is written as a PNG named by
	 * the current time to the second. On any failure it shows a toast and dismisses the dialog
	 * here; on success the dialog is handed to MediaScannerNotifier, which dismisses it.
	 */
	protected void createScreenshot() {

		SmartDialog dlg = SmartDialog.createDialog(this, getText(R.string.screenshot_processsing).toString(), mLayout.getLayoutRotation());
		dlg.show();

		int orientation = mLayout.getLayoutRotation();

		// Create the bitmap
		View layout = findViewById(R.id.main);
		Bitmap screenshot =
			Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screenshot);
		layout.draw(canvas);

		// Rotate the bitmap according to the layout orientation
		Bitmap corrected = screenshot;
		// Cases 0 and 2 turn the image a quarter turn into a bitmap with width and height swapped,
		// and case 3 turns it half a turn. Any other value leaves corrected pointing at the
		// unrotated capture. For case 0 with a 480x800 capture, the result is 800x480 and space is
		// -160. Drawing at (-160,-160) and rotating 90 about (240,400) maps the corner (0,0) to
		// (800,0) and (480,800) to (0,480), which exactly fills the new bitmap.
		switch( orientation ) {
			case 0: {
				corrected = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getWidth(), Bitmap.Config.ARGB_8888);
				Canvas corrected_canvas = new Canvas(corrected);
				int space = (screenshot.getWidth() - screenshot.getHeight()) / 2;
				corrected_canvas.rotate(90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
				corrected_canvas.drawBitmap(screenshot, space, space, new Paint());
				// The original is freed only after it has been drawn into the new bitmap; in the
				// default case it is itself the result, so it is kept.
				screenshot.recycle();
			} break;
			case 3: {
				corrected = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas corrected_canvas = new Canvas(corrected);
				corrected_canvas.rotate(180, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
				corrected_canvas.drawBitmap(screenshot, 0, 0, new Paint());
				screenshot.recycle();
			} break;
			case 2: {
				corrected = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getWidth(), Bitmap.Config.ARGB_8888);
				Canvas corrected_canvas = new Canvas(corrected);
				int space = (screenshot.getWidth() - screenshot.getHeight()) / 2;
				corrected_canvas.rotate(-90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
				corrected_canvas.drawBitmap(screenshot, -space, -space, new Paint());
				screenshot.recycle();
			} break;
			default:
				break;
		}

		// Android DateFormat pattern with kk giving the hour as 1 to 24, so file names sort by
		// capture time.
		String filename = String.format("%s.png",DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()));
		File file = new File("/sdcard/norvatix/"+filename);
		Util.debug(TAG, "file.getName = " + file.getName());
		// The directory is created only when missing; an exception from creating it aborts the
		// save with the same no-sdcard toast.
		if(!file.getParentFile().exists())
			try {
			file.getParentFile().mkdirs();
			} catch(Exception e) {
				Util.error(TAG, "Could not create image directory", e);
				SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
				dlg.dismiss();
				return;
			}

		Util.debug("ScreenShot", "8:"+Long.toString(System.currentTimeMillis()));
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			// compress returns false when encoding or writing fails; the quality value is ignored
			// for PNG, which is lossless.
			if(corrected.compress(Bitmap.CompressFormat.PNG, 90, os)) {
				Util.debug("ScreenShot", "9:"+Long.toString(System.currentTimeMillis()));
			}
			else {
				Util.debug(TAG, "Failed to write screenshot");
				SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
				dlg.dismiss();
				return;
			}
		}
		catch(IOException ex)
		{
			Util.error(TAG, "Could not write screenshot to file", ex);
			SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
			dlg.dismiss();
			return;
		}
		finally
		{
			// Closes the stream on every path, including the early returns, and before the scanner
			// starts, so the file is complete when scanned.
			IOUtilities.closeStream( os );
		}

		// Ownership of the dialog passes to the notifier, which dismisses it when the scan
		// completes.
		new MediaScannerNotifier(dlg, "/sdcard/norvatix/"+filename, "image/png");
		Util.debug("ScreenShot", "10:"+Long.toString(System.currentTimeMillis()));
	}

	/**
	 * Builds a bounding box in microdegrees over every POI plus the current location. It then
	 * zooms to twice the larger distance from the location on each axis, so the POIs fit when the
	 * map is centered on the location. For example, with the location at latitude 40036681 and
	 * POIs at 40.040 and 40.030, deltaLat is max(3319, 6681) = 6681 and the latitude span is
	 * 13362. A null or empty list returns before any zoom, and the overlay is not notified.
	 */
	public void dataChanged() {
		POI[] dataList = mPOIsContainer.getPOIs();
		if(dataList == null || dataList.length==0) return;

		// Seeding the box with the location keeps both distances from it zero or positive.
		int lat_min = mLocation.getLatitudeE6();
		int lat_max = mLocation.getLatitudeE6();
		int lon_min = mLocation.getLongitudeE6();
		int lon_max = mLocation.getLongitudeE6();


		for(int i = 0; i < dataList.length; i++) {
			// The comparison is done in double and the stored bound is truncated toward zero by
			// the cast.
			if(dataList[i].latitude * 1e6 < lat_min)
				lat_min = (int)(dataList[i].latitude*1e6);
			if(dataList[i].latitude * 1e6 > lat_max)
				lat_max = (int)(dataList[i].latitude*1e6);

			if(dataList[i].longitude * 1e6 < lon_min)
				lon_min = (int)(dataList[i].longitude*1e6);
			if(dataList[i].longitude * 1e6 > lon_max)
				lon_max = (int)(dataList[i].longitude*1e6);
		}

		int deltaLat = Math.max(lat_max - mLocation.getLatitudeE6(), mLocation.getLatitudeE6() - lat_min);
		int deltaLon = Math.max(lon_max - mLocation.getLongitudeE6(), mLocation.getLongitudeE6() - lon_min);

		mMapController.zoomToSpan(deltaLat*2, deltaLon*2);
		mapOverlay.dataChanged();
	}

	/**
	 * Clears any items and sets this activity as the listener, so menu clicks reach
	 * onMenuItemClick.
	 */
	protected void initMenu() {

		mMenu.clearMenu();
		mMenu.setListener(this);
	}

	/**
	 * Called from every onStart, so click listeners are set again and the radar is re-initialised
	 * on each start.
	 */
	protected void initView() {
		mBiw.setVisibility( View.GONE );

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
						// REORDER_TO_FRONT brings an existing gallery instance forward instead of
						// stacking a new one.
						Intent i = new Intent(NorvatixMapActivity.this, ChannelGallery.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			 			i.putExtra("norvatix.channel.tab", "norvatix.channel.type.yours");
			 			i.putExtra("norvatix.channel.previousview", ChannelManager.ChannelView.MAP);
						startActivity(i);
					}

				}
			);

		viewRadar.initRadar(mPOIsContainer, mChannelManager.mSensorHelper);

		mBiw.setClickable(true);
		mBiw.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The focused POI depends on the current compass direction; the dialog
						// opens only when there is one.
						POI focus = mPOIsContainer.getFocus(mChannelManager.mSensorHelper.getCurrentDirection());
						if(focus != null) {
							mBiwDialog.setPOI(focus);
							mBiwDialog.show();
						}
					}

				});

	}

	/**
	 * With confirm set, the dialog is posted through handler, which exists only between onStart
	 * and onStop. Without confirm, the action runs at once: "audio" plays in the embedded player,
	 * and any other type starts the intent. actionType must not be null on that path, since equals
	 * is called on it.
	 */
	public void launchAutoTrigger(final Intent intent, final String actionType, boolean confirm) {
		if (confirm) {
			handler.post(new Runnable() {
				public void run() {
					AutoTriggerDialog dialog = new AutoTriggerDialog(NorvatixMapActivity.this, intent, actionType, true, NorvatixMapActivity.this);
					dialog.show();
				}
			});
		} else {
			if (actionType.equals("audio"))
				playAudio(intent);
			else
				startActivity(intent);
		}
	}

	/**
	 * A null location is ignored; degrees become microdegrees by a truncating cast, and the map
	 * pans smoothly to the new point.
	 */
	public void locationChanged(Location location) {
		if( location != null) {
			mLocation =
				new GeoPoint( (int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6) );
			mMapController.animateTo( mLocation );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == SUBACTIVITY_CHANNEL_INFO && resultCode == RESULT_CANCELED )
		{
			Util.debug(TAG, "Killed from child activity (ChannelInfoActivity)");
			finish();
			System.out.println("onActivityResult");
		}
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Util.debug(TAG, "onStart()");
		// The manager is shared and obtained with the application context, so it is not tied to
		// this activity instance.
		mChannelManager = ChannelManager.getChannelManager(getApplicationContext());
		initPOIsContainer();

		setContentView(R.layout.norvatix_map);

		mLayout = (RotateLayout)findViewById( R.id.main );
		mMapView = (MapView)findViewById(R.id.norvatix_map_mapview);
		viewRadar = (RadarView)findViewById( R.id.radar );
		mBiw = (BriefInfoView)findViewById( R.id.biw );
		mStatus = (StatusView)findViewById( R.id.status_text );
		mMenu = (CustomMenu)findViewById( R.id.menu_map );


		viewRealityButton = (Button)findViewById( R.id.view_reality );
		viewListButton = (Button)findViewById( R.id.view_list );
		viewFavoritesButton = (Button)findViewById( R.id.view_favorites );
		viewSettingsButton = (Button)findViewById( R.id.view_settings );
		viewUserButton = (Button)findViewById( R.id.view_user );
		viewGalleryButton = (Button)findViewById(R.id.view_gallery);


		audioPlayer = (AudioView)findViewById(R.id.norvatix_map_audio);
		audioPlayer.setVisibility(View.GONE);

		mMapView.setBuiltInZoomControls(false);
    	mMapView.setStreetView(true);
    	mMapView.setEnabled(true);
    	mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Starts close in; dataChanged later changes the zoom to fit the POIs.
		mMapController.setZoom(19);


		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mBiw.setPOIsContainer(mPOIsContainer);
		mBiw.setDensity(metrics.density);

		List<Overlay> overlays = mMapView.getOverlays();
		mapOverlay = new MapOverlay(getApplicationContext(), metrics.density);
		mapOverlay.init(mPOIsContainer, mChannelManager.mSensorHelper);
		overlays.add(mapOverlay);


		// Default location until a real fix arrives
		mLocation = new GeoPoint(40036681, 116310984);

		mManIcon = getResources().getDrawable(R.drawable.man_arrow);

		// The dialog must exist before rotationChanged runs below, because that method rotates it
		// too.
		mBiwDialog = createBIWDialog();
		mBiwDialog.setAudioPlayer(this);
		mBiwDialog.setOwnerActivity(this);
        initMenu();


        mBottomUI = findViewById(R.id.bottomUI);


        // Applies the current sensor rotation immediately, so the layout is oriented correctly
        // before the first rotation event arrives.
        int ro = mChannelManager.mSensorHelper.getRotation();
        rotationChanged(ro);

        onAfterCreate();
        System.out.println("norvatixMapActivity--------oncreate()");
	}


	@Override
	protected void onDestroy()
	{
		informDestroyListeners();
		super.onDestroy();

		System.out.println("norvatixMapActivity--------onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key is consumed on key down, and the toggle happens on key up. Back is consumed
		// while the menu is shown. Otherwise, if the audio view is visible, back stops playback.
		// Volume keys are consumed while the audio view is hidden, so only visible playback lets
		// them through.
		mLayout.invalidate();

		if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			System.out.println("keyCode=======82");
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK && mMenu.isShown() ) {
			System.out.println("keyCode====1===4");
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK && audioPlayer.isShown() ) {
			System.out.println("keyCode====2===4");
			audioPlayer.stop();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			System.out.println("keyCode====2===25");
			if (!audioPlayer.isShown())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			if ( mMenu.isShown() ) mMenu.hideMenu();
			else mMenu.showMenu();
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK && mMenu.isShown() ) {
			mMenu.hideMenu();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (!audioPlayer.isShown())
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Base handling only closes the menu.
	 */
	public void onMenuItemClick(int menuItem)
	{
		mMenu.hideMenu();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Util.debug(TAG, "onPause()");

		// Undoes what onResume set up: the refresh loop is stopped through both the flag and
		// removeCallbacks, and the view registration and status updates are released.
		SmartToast.lockRotation(true);
		running = false;
		handler.removeCallbacks(invalidator);
		mChannelManager.unregisterView(ChannelManager.ChannelView.MAP);
		mChannelManager.mSensorHelper.unRegisterLocationListener(this);
		mStatus.stop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Util.debug(TAG, "onResume()");

        SmartToast.lockRotation(false);
		running = true;
		mChannelManager.registerView(ChannelManager.ChannelView.MAP);
		mStatus.start();
        // Reset on every resume so centering logic can run again for this session.
        mapCentered = false;
        // Relies on handler and invalidator built in onStart, which always runs before onResume.
        handler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);

        // Falls back to the last known mLocation, or the default from onCreate, when the sensor
        // helper has no fix; setCenter jumps without animating.
        Location location = mChannelManager.mSensorHelper.getCurrentLocation();
        if(location != null) {
        	mLocation = new GeoPoint( (int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));
        }
        mMapController.setCenter( mLocation );
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onSettingsButtonClicked()
	{
		Intent i = new Intent(this, FilterSettingsActivity.class);
		startActivity(i);
		// Finishing after the launch removes the map from the back stack.
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Util.debug(TAG, "onStart()");


		mMenu.hideMenu();
		mChannelManager.mSensorHelper.registerRotationListener(this);

		// A new handler and runnable are built on each start, because onStop clears both.
		handler = new Handler();
		invalidator = new Runnable() {
			public void run() {
				if(running) {
					// update the brief info and radar views

					POI focus = mPOIsContainer.getFocus(mChannelManager.mSensorHelper.getCurrentDirection());
					mBiw.setPOI(focus);
					// The strip is shown only when a POI is in focus and the dialog is not already
					// open for it.
					if(focus != null && !mBiwDialog.isShowing())
						mBiw.setVisibility(View.VISIBLE);
					else
						mBiw.setVisibility(View.GONE);

					viewRadar.invalidate();
					mBiw.invalidate();
					// Reposting from inside the runnable keeps the loop going until running is
					// cleared.
					handler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);
				}
			}

		};

		initView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Util.debug(TAG, "onStop()");

		audioPlayer.stop();
		mChannelManager.mSensorHelper.unregisterRotationListener(this);

		// Cleared here; the next onStart creates fresh ones.
		handler = null;
		invalidator = null;
	}

	public void playAudio(Intent intent) {
		audioPlayer.play(intent);
	}

	public void registerOnDestroyListener(OnDestroyListener ondestroylistener) {
		destroyListeners.add(ondestroylistener);
	}

	/**
	 * The layout and dialog receive the raw Surface constant, while the brief info view gets
	 * degrees: a 90 rotation becomes -90 and a 270 rotation becomes 90. Unknown values leave the
	 * view's rotation unchanged.
	 */
	public void rotationChanged(int rotation)
	{
		Util.debug(TAG, "-----------rotationChanged:" + Integer.toString(rotation));
		mLayout.setRotation( rotation );

		mBiwDialog.setRotation( rotation );

		switch(rotation) {
			case Surface.ROTATION_0:
				mBiw.setRotation( 0 );
				break;
			case Surface.ROTATION_90:
				mBiw.setRotation( -90 );
				break;
			case Surface.ROTATION_180:
				mBiw.setRotation( 180 );
				break;
			case Surface.ROTATION_270:
				mBiw.setRotation( 90 );
				break;
			default:
				break;
		}
	}

	/**
	 * Shows or hides the radar, the reality and list buttons, and the bottom bar together; the
	 * other buttons are not affected.
	 */
	protected void setControlVisibility(int visibility) {
		viewRadar.setVisibility(visibility);
		viewRealityButton.setVisibility(visibility);
		viewListButton.setVisibility(visibility);
		mBottomUI.setVisibility(visibility);
	}

	public void unregisterOnDestroyListener(
			OnDestroyListener ondestroylistener) {
		// Removes one matching entry, so a listener registered twice needs two calls.
		destroyListeners.remove(ondestroylistener);

	}
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("norvatixMapActivity--------onrestart()");
	}
}
