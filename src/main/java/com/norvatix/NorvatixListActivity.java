/*
 * Shows the current channel's points of interest as a list sorted by distance. It also offers
 * buttons and menus to switch to other views, edit filters, share, refresh and take a screenshot.
 * The activity reads its data from the shared ChannelManager and its ChannelHandler, and is
 * registered with them between onResume and onPause. Data and location callbacks rebuild the list
 * through updateList by posting to a Handler that exists only between onStart and onStop, so
 * updates that arrive while stopped are dropped. A tap or long press stores the row's POI in
 * selectedPOI and opens a context menu built from that POI's actions.
 */
package com.norvatix;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatix.data.Action;
import com.norvatix.data.POI;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.StatusView;
import com.norvatix.ui.dialog.AddFavoritesDialog;
import com.norvatix.ui.dialog.AutoTriggerDialog;
import com.norvatix.util.IOUtilities;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Acts as the list view of a channel. It receives POI data, location, auto-trigger and long-click
 * callbacks through the four interfaces it implements, and each of those paths ends in updateList,
 * a context menu or a started activity.
 */
public class NorvatixListActivity extends ListActivity 
							      implements ChannelHandler.ChannelHandlerListener, SensorHelper.SensorHelperListener, AdapterView.OnItemLongClickListener, ChannelManager.AutoTriggerListener {
	
	public static final String TAG = Util.generateTAG(NorvatixListActivity.class);
	
	/*
	 * Context menu item ids
	 */
	private static final int CTXMENU_CHANNEL_ARVIEW = 0;
	/**
	 * The item ids are compared in onContextItemSelected. They must stay distinct from the lock
	 * ids and from action item ids, which count up from 987.
	 */
	private static final int CTXMENU_CHANNEL_MAPVIEW = 1;
	
	/* 
	 * MENU_FILTER: menu item to show filter settings screen
	 */
	private static final int MENU_FILTER = 2;
	
	/*
	 * MENU_REFRESH: menu item to refresh current channel
	 * MENU_INFO: menu item to show channel info screen
	 * MENU_SETTINGS: menu item to show settings screen
	 */
	private static final int MENU_REFRESH = 3;
	private static final int MENU_SCREENSHOT = 4;
	private static final int MENU_INFO = 5;
	private static final int MENU_SETTINGS = 6;
	/**
	 * Menu.FIRST is 1, so the share id stays apart from the other option ids, which run from 2 to
	 * 6.
	 */
	private static final int MENU_SHARE = Menu.FIRST;
	
	private static final int CTXMENU_CHANNEL_LOCK = 12;
	private static final int CTXMENU_CHANNEL_UNLOCK = 13;
	
	/**
	 * Request code for ChannelInfoActivity; onActivityResult looks for it to decide whether this
	 * activity should close too.
	 */
	private static final int SUBACTIVITY_CHANNEL_INFO = RESULT_FIRST_USER;
	
	/**
	 * Delay in milliseconds between runs of the invalidator, as taken by Handler.postDelayed.
	 */
	private static final int VIEW_REFRESH_INTERVAL = 5000;
	
	private ChannelManager mChannelManager;
	private ChannelHandler mChannelHandler;
	private PoiAdapter mPoiAdapter;
	private AddFavoritesDialog mAddFavDialog;
	
	private StatusView mStatus;
	
	/**
	 * Created in onStart and set to null in onStop; dataChanged and locationChanged post work only
	 * while it is non-null.
	 */
	private Handler handler;
	
	/**
	 * True between onResume and onPause; the invalidator re-posts itself only while this holds, so
	 * the loop ends once the activity pauses.
	 */
	private boolean running = false;
	private Runnable invalidator;

	/**
	 * The POI of the row last tapped or long pressed. onCreateContextMenu and the lock items in
	 * onContextItemSelected read it, so it must be set before openContextMenu is called.
	 */
	private POI selectedPOI;



	/**
	 * Orders POIs by geodistance, nearest first. For example, 120 against 300 gives -180, so the
	 * 120 entry sorts first. A null on either side counts as equal and leaves that pair unordered.
	 */
	protected final Comparator<POI> poiComparator = new Comparator<POI>() {

		public int compare(POI object1, POI object2) {
			if ((object1 == null) || (object2 == null)) {
				return 0;
			}

			return object1.geodistance - object2.geodistance;
		}

	};

	
	/*
	 * Buttons
	 */
	private Button viewRealityButton;
	private Button viewMapButton;
	private Button viewFavoritesButton;
	private Button viewSettingsButton;
	private Button viewUserButton;
	private Button viewGalleryButton;


	/**
	 * Chooses the visibility and background of the filter and user buttons from two facts about
	 * the channel: whether it has a non-empty filters array and whether it has an authURL. With
	 * both, both buttons show and the filter button takes the btn_filter_b_x background. With
	 * filters only, the user button is hidden. Without filters, the filter button is hidden and
	 * the user button switches to btn_user_b_x, showing only when authURL is set.
	 */
	private void _initViews(Channel currentChannel)
	{
		boolean bUserInfo = false;
		boolean bFilters = false;
		if (currentChannel!= null && currentChannel.authURL != null)
		{
			bUserInfo = true;			
		}
		
		if (currentChannel!= null && currentChannel.filters!= null && currentChannel.filters.length>0)
		{
			bFilters = true;			
		}
		if (bFilters)
		{
			viewSettingsButton.setVisibility(View.VISIBLE);
			viewUserButton.setBackgroundResource(R.drawable.btn_user_x);
			if (bUserInfo)
			{
				/* both */
				viewSettingsButton.setBackgroundResource(R.drawable.btn_filter_b_x);	
				viewUserButton.setVisibility(View.VISIBLE);
				
			} else {
				/*only filters*/
				
				viewSettingsButton.setBackgroundResource(R.drawable.btn_filter_x);
				viewUserButton.setVisibility(View.GONE);
			}
		} else {
			/* filters not present*/
			viewSettingsButton.setVisibility(View.GONE);
			viewUserButton.setBackgroundResource(R.drawable.btn_user_b_x);
			if (bUserInfo)
			{
				/* only user info */
				viewUserButton.setVisibility(View.VISIBLE);
				
			} else {
				/*no filters or user info*/
				viewUserButton.setVisibility(View.GONE);
			}
			
		}

	}
	
	
	/**
	 * Draws the list layout at its current size into an ARGB_8888 bitmap and writes it as PNG to a
	 * file named after the current time. The progress dialog is dismissed on each failure path,
	 * and on success it is handed to a MediaScannerNotifier. All of this runs on the calling
	 * thread.
	 */
	private void createScreenshot() {
		// render the list layout into a bitmap
    	final ProgressDialog dlg = new ProgressDialog(NorvatixListActivity.this);    	
    	dlg.setCancelable(false);
    	dlg.setIndeterminate(true);
    	dlg.setMessage(getText(R.string.screenshot_processsing).toString());
    	dlg.show();
    	
    	View layout = findViewById(R.id.norvatix_list_main);
    	// The bitmap takes the layout's measured size on screen, so the image matches what is
    	// shown at that moment.
    	Bitmap bm = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(bm);
    	layout.draw(c);
    	
		// save screenshot to sdcard
		OutputStream out = null;
		// The name uses year, month, day, hour (kk counts 1 to 24), minute and second, so two
		// screenshots taken in the same second map to the same file.
		String filename = String.format("%s.png", DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()));
		File file = new File("/sdcard/smartGEO/" + filename);
		Util.debug(TAG, "file.getName = " + file.getName());
		if (!file.getParentFile().exists()) {
			try {
				file.getParentFile().mkdirs();
			} catch (Exception e) {
				Log.e(TAG, "Could not create image directory", e);
		    	Toast.makeText(NorvatixListActivity.this, R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
		    	dlg.dismiss();
		    	return;
			}
		}
		
    	try {
        	out = new FileOutputStream(file);
        	
        	if ( !bm.compress(Bitmap.CompressFormat.PNG, 90, out) ) {
        		Log.d(TAG, "Failed to write screenshot");
    	    	Toast.makeText(NorvatixListActivity.this, R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
    	    	dlg.dismiss();
    	    	return;
        	}
        } catch (IOException e) {
        	Log.e(TAG, "Could not write screenshot to file", e);
	    	Toast.makeText(NorvatixListActivity.this, R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
	    	dlg.dismiss();
	    	return;        	
        } finally {
        	// The finally block closes the stream on success and on every early return above.
        	IOUtilities.closeStream(out);
        }
        // Reached only once the file is written. From here the scanner client owns dlg and
        // dismisses it when the scan completes.
        new MediaScannerNotifier(dlg, "/sdcard/smartGEO/" + filename, "image/png");
	}

    /**
     * Registers the saved file with the media scanner. The constructor connects, and the connected
     * callback asks for the scan. The completion callback dismisses the progress dialog, opens
     * ScreenshotActivity with the content uri, and disconnects. Each instance handles one file and
     * drops its connection and dialog references once the scan is done.
     */
    class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    	private ProgressDialog mDlg;
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;
		
	    public MediaScannerNotifier(ProgressDialog dlg, String path, String mimeType) {
	    	mDlg = dlg;
	    	mPath = path;
	    	mMimeType = mimeType;
	    	mConnection = new MediaScannerConnection(NorvatixListActivity.this, this);
	    	mConnection.connect();
	    }
	    
		public void onMediaScannerConnected() {
			// The scan can only be requested after this callback, because the connection is not
			// usable before it.
			mConnection.scanFile(mPath, mMimeType);
		}

		public void onScanCompleted(String path, Uri uri) {
			Log.d(TAG, String.format("onScanCompleted(%s,%s)", path, uri));
	    	mDlg.dismiss();
	    	
	    	try {
	    		// A failed scan gives no uri to show.
	    		if (uri == null) {
	    			return;
	    		}
	    		// start activity to show screenshot
	    		Intent intent = new Intent(NorvatixListActivity.this, ScreenshotActivity.class);
	    		intent.setData(uri);
	    		// The current channel's name and title travel with the uri so that
	    		// ScreenshotActivity can label the image.
	    		intent.putExtra("channel", mChannelManager.channelHandler.getCurrentChannel().name);
	    		intent.putExtra("title", mChannelManager.channelHandler.getCurrentChannel().title);
	    		intent.putExtra("path", path);
	    		startActivity(intent);
	    	} finally {
	    		// Runs whether or not a uri came back or the activity start threw, so the scanner
	    		// connection is always released.
	    		mConnection.disconnect();
	    		mConnection = null;
	    		mDlg = null;
	    	}
		}
	}	

	/**
	 * Called from onStart, so it runs on every return to the foreground. Each run re-attaches the
	 * click listeners, may open the filter screen once, then fills the list and sets up the
	 * buttons for the current channel.
	 */
	private void initView()
	{
		mChannelHandler = mChannelManager.channelHandler;
		// The favorites button gets a context menu, while its plain click opens the add-favorites
		// dialog.
		registerForContextMenu(viewFavoritesButton);
		
		if (mChannelManager.channelHandler.mustShowFilters) 
		{
			
			// The flag is cleared before the filter screen starts, so it is shown only on the
			// first start after the flag is set, not on every onStart.
			mChannelManager.channelHandler.mustShowFilters = false;
			Intent intent = new Intent(this, FilterSettingsActivity.class);
			intent.putExtra("shownOnStartup",true);
			startActivity(intent);
		}
			
		viewRealityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// switch to OneChannel 3DActivity
				Intent intent = new Intent(NorvatixListActivity.this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				/*in landscape, fix z axis order */
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Tells OneChannel3DActivity that the device is in landscape; the extra is
					// added only in that orientation.
					intent.putExtra("fixzorder", true);
				} 
				startActivity(intent);
				// The reality and map buttons replace this list with the other view, and
				// REORDER_TO_FRONT brings up an existing instance instead of stacking a new one.
				// The settings, gallery and favorites buttons leave this activity open underneath.
				finish();
			}
		});

		viewMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// switch to OneChannel MapActivity
				Intent intent = new Intent(NorvatixListActivity.this, OneChannelMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		});

		viewSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// switch to OneChannel filter settings
				Intent intent = new Intent(NorvatixListActivity.this, FilterSettingsActivity.class);
				startActivity(intent);
			}
		});

		viewGalleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// switch to channel gallery
				Intent intent = new Intent(NorvatixListActivity.this, ChannelGallery.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("norvatix.channel.tab", "norvatix.channel.type.yours");
				// Tells the gallery which view it was opened from, here the list.
				intent.putExtra("norvatix.channel.previousview", ChannelManager.ChannelView.LIST);
				startActivity(intent);
			}
		});

		viewFavoritesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Show AddFavorites dialog
				showAddFavoritesDialog();
			}
		});
		
		
		viewUserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Channel currentChannel = mChannelHandler.getCurrentChannel();
				// Opens the channel's auth page only when one is set; otherwise the click does
				// nothing.
				if (currentChannel.authURL != null) {
					Intent intent = new Intent(NorvatixListActivity.this, DetailsViewActivity.class);
					intent.putExtra("UrlToOpen", currentChannel.authURL);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		
		// Fills the list before channelChanged adjusts the buttons, using whatever POIs the
		// handler already holds.
		updateList();
		channelChanged();
	}
	
	/**
	 * Uses the same non-empty filters test as _initViews. onPrepareOptionsMenu calls it to decide
	 * whether the filter item appears.
	 */
	private boolean requiresFilterButton() {
		boolean bFilters = false;
		Channel currentChannel = mChannelHandler.getCurrentChannel();
		if ((currentChannel != null) && (currentChannel.filters != null) && (currentChannel.filters.length > 0)) {
			bFilters = true;
		}
		return bFilters;
	}
	
	/**
	 * Keeps at most one dialog open. The dismiss listener clears the field so that the next click
	 * builds a fresh dialog, and a click while a dialog is showing does nothing.
	 */
	private void showAddFavoritesDialog() {
		if (mAddFavDialog == null) {
			mAddFavDialog = new AddFavoritesDialog(NorvatixListActivity.this, false);
			mAddFavDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
				public void onDismiss(DialogInterface dialog) {  
			        // On Dismiss AddFavDialog = null 
			        mAddFavDialog = null; 
			    } 
			});
			mAddFavDialog.show();
		}
	}
	
	/**
	 * Rebuilds the adapter from the handler's POIs. It sorts a copy so the handler's own array
	 * keeps its order, then adds only POIs whose display part for the current scope is zero or
	 * more. The header flag goes to index 0 of the sorted copy, the nearest POI. If that POI is
	 * filtered out by scope, no row shows the channel banner.
	 */
	private void updateList() {
		mPoiAdapter.clear();
		
		POI[] pois = mChannelHandler.getPOIs();
		if (pois != null) {
			POI[] poisCopy = new POI[pois.length];
			System.arraycopy(pois, 0, poisCopy, 0, pois.length);
			Arrays.sort(poisCopy, poiComparator);
		
			int scope = mChannelHandler.getScope();
			if (pois != null) {
				for (int i=0; i<poisCopy.length; i++) {
					POI p = poisCopy[i];
					
					if (p.getDisplayPart(scope) >= 0) {
						mPoiAdapter.add(new PoiEntry(p, i == 0));
					}
				}
			}				
		}
	}
	
	/**
	 * May be called from any thread. Posting to the handler runs updateList on the thread that
	 * created the handler in onStart, the same thread as the adapter's other lifecycle work.
	 */
	public void dataChanged() {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					updateList();
				}
			});
		}		
	}

	/**
	 * With an alert, the intent waits behind an AutoTriggerDialog, which is shown through the
	 * handler. Without one, the intent is started at once from the calling thread.
	 */
	public void launchAutoTrigger(final Intent intent, final String url, boolean hasAlert) {
		if (hasAlert) {
			handler.post(new Runnable() {
				public void run() {
					new AutoTriggerDialog(NorvatixListActivity.this, intent, url, false, null).show();
				}
			});			
		} else {
			startActivity(intent);	
		}
	}
	
	/**
	 * Refreshes the filter and user buttons for the new channel; a null channel leaves them as
	 * they were.
	 */
	public void channelChanged() {
		Channel channel = mChannelHandler.getCurrentChannel(this);
		if (channel != null) {
			_initViews(channel);
		}
	}

	/**
	 * A new location changes the geodistance values, so the list is rebuilt and sorted again
	 * through the same posted updateList as dataChanged.
	 */
	public void locationChanged(Location location) {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					updateList();
				}
			});
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result from the channel info screen closes this list as well.
		if (requestCode==SUBACTIVITY_CHANNEL_INFO && resultCode==RESULT_CANCELED) {
			Util.debug(TAG, "Killed from child activity (ChannelInfoActivity)");
			finish();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = false;
		Intent i = null;

		switch (item.getItemId()) {
		case (CTXMENU_CHANNEL_ARVIEW):
			i = new Intent(this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			res = true;
			break;
		case (CTXMENU_CHANNEL_MAPVIEW):
			i = new Intent(this, OneChannelMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			res = true;
			break;
		case (CTXMENU_CHANNEL_LOCK): {
			// Locks focus on the POI whose row opened the menu. notifyDataSetChanged redraws the
			// rows so the lock icon moves to that POI.
			mChannelHandler.setFocus(selectedPOI);
			mPoiAdapter.notifyDataSetChanged();
			res = true;
			break;
		}
		case (CTXMENU_CHANNEL_UNLOCK): {
			mChannelHandler.clearFocusLock();
			// The same redraw removes the lock icon from the previously focused row.
			mPoiAdapter.notifyDataSetChanged();
			res = true;
			break;
		}
		default:
			// An item's intent is started here, from the activity: the menu would start it from
			// the window's context, which is not an activity.
			if (item.getIntent() != null) {
				startActivity(item.getIntent());
				res = true;
			} else {
				res = super.onContextItemSelected(item);
			}
			break;
		
		}
		
		return res;
	}

	/**
	 * Looks up the views and sets up the list adapter and listeners once. The handler, invalidator
	 * and button listeners are created later in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.debug(TAG,"onCreate");
		
		super.onCreate(savedInstanceState);

		mChannelManager= ChannelManager.getChannelManager(this);
		mChannelHandler = mChannelManager.channelHandler;
		
		setContentView(R.layout.norvatix_list);

		mStatus = (StatusView) findViewById(R.id.status_text);
		// The status view follows the channel handler's status helper; onResume and onPause attach
		// and detach it as the listener.
		mStatus.setStatusHelper(mChannelHandler.mStatus);

		viewRealityButton = ((Button) findViewById(R.id.view_reality));
		viewMapButton = ((Button) findViewById(R.id.view_map));
		viewFavoritesButton = ((Button) findViewById(R.id.view_favorites));
		viewSettingsButton = ((Button) findViewById(R.id.view_settings));
		viewUserButton = ((Button) findViewById(R.id.view_user));
		viewGalleryButton = ((Button) findViewById(R.id.view_gallery));

		mPoiAdapter = new PoiAdapter(this);
		ListView list = getListView();
		list.setFocusable(true);
		list.setAdapter(mPoiAdapter);
		list.setOnItemLongClickListener(this);
		// The list's context menu opens from taps and long presses through openContextMenu, and
		// onCreateContextMenu builds it from selectedPOI.
		registerForContextMenu(list);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Util.debug(TAG,"onCreateContextMenu");
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		//we must have the context menu view, poi object and its actions before we can construct the context menu
		if (v.getId() == android.R.id.list) {
			menu.setHeaderTitle(R.string.action_context_menu_title);
			if (selectedPOI != null) {
				int i=0;
				int ACTION_MENU_IDBASE=987;
				int id = ACTION_MENU_IDBASE;
				
				while (selectedPOI.actions != null && i < selectedPOI.actions.length) {
					Action action = selectedPOI.actions[i];

					//check if the action needs autotriggering within a given range and whether we are within that range or not
					if ((action.autoTriggerOnly) && !(selectedPOI.geodistance <= action.autoTriggerRange)) {
						//skip the action, if needed just for autotriggering we dont show the context menu
					} else {
						try { //try if action is a uri
							// The uri is final because the click listener below uses it after this
							// method has returned.
							final Uri uri = Uri.parse(action.actionUri);
						try {
								String cid = mChannelManager.channelHandler.getCurrentChannel().name;
								// The action targets the current channel when its uri begins with
								// either channel-link prefix followed by the current channel's
								// name. Such actions stay in this activity and change its filters
								// instead of starting an activity.
								if (action.actionUri.startsWith("http://m.trusted.cn/open/" + cid) || action.actionUri.startsWith("norvatix://" + cid)) {
									//action within the current channel: apply its filters
									
									menu.add(0, id, 0, action.actionLabel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {														
										public boolean onMenuItemClick(MenuItem menuItem) {
											// Applies the filters carried by the uri to the
											// current channel. A query parameter action=refresh
											// then forces a POI reload. Returning false lets the
											// click continue to onContextItemSelected, where the
											// item has no intent and falls through to the
											// superclass.
											mChannelManager.setFilters(uri, mChannelManager.channelHandler.getCurrentChannel());
											String action = uri.getQueryParameter("action");
											if ((action != null) && action.equals("refresh")) {
												mChannelManager.channelHandler.forcePOIUpdate(true);
											}
											
											return false;
										}
									});
									
								} else if (action.actionUri.startsWith("http://m.trusted.cn/open/") || action.actionUri.startsWith("norvatix://")) {
									//cross channel action. Let Android resolve the appropriate activity.
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									getText(R.string.share_chooser_title);
									// The same prefixes without the current channel name lead to
									// another channel. The view intent goes through a chooser so
									// the user can pick which app handles it.
									menu.add(0, id, 0, action.actionLabel).setIntent(Intent.createChooser(intent, getText(R.string.share_chooser_title)));
								} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) { 
									//web view to open details of the action
									Intent intent = new Intent(this, DetailsViewActivity.class);
									intent.putExtra("UrlToOpen", action.actionUri);
									intent.putExtra("Title", selectedPOI.title);
									
									menu.add(0, id, 0, action.actionLabel).setIntent(intent);
								} else if ("video".equals(uri.getScheme())) {
									//launch media player to stream the video
									String uriString = uri.toString().replaceFirst("video://", "http://");
									Intent intent = new Intent(this, VideoActivity.class);
									intent.setData(Uri.parse(uriString));
									menu.add(0, id, 0, action.actionLabel).setIntent(intent);
								} else if ("audio".equals(uri.getScheme())) {
									//launch media player to stream the audio
									String uriString = uri.toString().replaceFirst("audio://", "http://");
									Intent intent = new Intent(this, AudioActivity.class);
									intent.setData(Uri.parse(uriString));
									menu.add(0, id, 0, action.actionLabel).setIntent(intent);
								} else {
									// Any other scheme is handed to whichever app can view it.
									// NEW_TASK is added because that app may run outside this
									// task.
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									menu.add(0, id, 0, action.actionLabel).setIntent(Intent.createChooser(intent, getText(R.string.share_chooser_title)));
								}
							} catch (Exception e) {
								Log.e("DetailView-error launching activity for uri-" + action.actionUri, e.getMessage());
							}
						} catch (Exception e) {
							Log.e("DetailView-error launching activity for uri-" + action.actionUri, e.getMessage());
						}
						id++;
					}
					
					i++;
				}
				
				//offer directions to the poi
				String uriString = "geo:0,0?q=" + selectedPOI.latitude + "," + selectedPOI.longitude;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
				menu.add(0, id, 0, R.string.poi_action_directions).setIntent(intent);
				
				// Compares by identity, so unlock is offered only when focus is locked on this
				// exact POI object. Otherwise lock is offered.
				if (mChannelHandler.isFocusLock() && mChannelHandler.getFocus() == selectedPOI) {
					menu.add(0, CTXMENU_CHANNEL_UNLOCK, 0, R.string.poi_action_unlock);
				} else {
					menu.add(0, CTXMENU_CHANNEL_LOCK, 0, R.string.poi_action_lock);
				}
			} else {
				menu.close();
			}
		}
	}
		
	/**
	 * Uses the ViewHolder tag that getView sets on each row to find the POI behind the pressed
	 * row. Returning true consumes the long click, so only the menu opened here appears.
	 */
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		Util.debug(TAG,"onItemLongClick");
		
		ViewHolder holder = (ViewHolder) view.getTag();
		selectedPOI = holder.poi;
		openContextMenu(parent);
		return true;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Util.debug(TAG,"onListItemClick");
		
		ViewHolder holder = (ViewHolder) v.getTag();
		// A plain tap opens the same context menu as a long press.
		selectedPOI = holder.poi;
		openContextMenu(l);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Util.debug(TAG,"onOptionsItemSelected");
		
		Intent intent = null;
		switch (item.getItemId()) {
		case (MENU_FILTER):
			intent = new Intent(this, FilterSettingsActivity.class);
			startActivity(intent);
			return true;
		case (MENU_REFRESH):
			// force channel handler to reload data
			mChannelManager.channelHandler.forcePOIUpdate(true);
			return true; 
		case (MENU_SCREENSHOT):
			createScreenshot();
			return true;
		case (MENU_INFO):
			intent = new Intent(this, ChannelInfoActivity.class);
			intent.putExtra("useCurrentChannel", true);
			intent.putExtra("hideAction", true);			
			// Started for a result so that onActivityResult can close this list when the info
			// screen is cancelled.
			startActivityForResult(intent, SUBACTIVITY_CHANNEL_INFO);
			return true;
		case (MENU_SETTINGS):
			intent = new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		case (MENU_SHARE):
			// Without a current channel there is nothing to share.
			if (mChannelManager.channelHandler.getCurrentChannel() == null) {
				return true;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			String sSmartGeoString = getString(R.string.share_text);
			// The share text template has its %name% marker replaced by the current channel's
			// name.
			intent.putExtra(Intent.EXTRA_TEXT, sSmartGeoString.replace("%name%", mChannelManager.channelHandler.getCurrentChannel().name));
			startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		// Undoes each registration made in onResume, so no channel, sensor, auto-trigger or status
		// callbacks reach the activity while it is paused. Removing the invalidator's callbacks
		// ends its delayed loop.
		super.onPause();
		running = false;
		handler.removeCallbacks(invalidator);
		mChannelManager.unregisterView(ChannelManager.ChannelView.LIST);
		mChannelManager.mSensorHelper.unRegisterLocationListener(this);
		mChannelManager.channelHandler.unregisterListener(this);
		mChannelManager.channelHandler.setAutoTriggerListener(null);
		mChannelHandler.mStatus.setListener(null);
		mStatus.stop();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Rebuilt each time the menu is about to open, so the filter item tracks the current
		// channel. The second argument of add is the ordering, which keeps the items in the listed
		// order.
		menu.clear();
		menu.add(0, MENU_SHARE, 1, R.string.menu_share).setIcon(R.drawable.ic_menu_send);
		if (requiresFilterButton()) {
			menu.add(0, MENU_FILTER, 2, R.string.menu_filter).setIcon(R.drawable.icn_menu_settings2);
		}
		menu.add(0, MENU_REFRESH, 3, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);
		menu.add(0, MENU_SCREENSHOT, 4, R.string.menu_screenshot).setIcon(R.drawable.ic_menu_camera);
		menu.add(0, MENU_INFO, 5, R.string.menu_channel_info).setIcon(R.drawable.ic_menu_info_details);
		menu.add(0, MENU_SETTINGS, 6, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	protected void onResume() {
		Util.debug(TAG,"onResume");
		
		// Registers this list as the visible channel view and as listener for data and
		// auto-triggers. It then pushes fresh status to the status view and resumes the
		// invalidator loop.
		super.onResume();
		running = true;
		mChannelManager.registerView(ChannelManager.ChannelView.LIST);
		mChannelManager.channelHandler.registerListener(this);
		mChannelManager.channelHandler.setAutoTriggerListener(this);
		mChannelHandler.updateStatus();
		mChannelHandler.mStatus.setListener(mStatus);
		mStatus.start();
		
		// With a fixed location set in the manager, device location updates are not requested, so
		// locationChanged does not fire.
		if (!mChannelManager.useFixedLocation) mChannelManager.mSensorHelper.registerLocationListener(this);
		
		handler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);
	}

	@Override
	protected void onStart() {
		Util.debug(TAG,"onStart");
		
		super.onStart();
		
		// The handler is created here on the lifecycle thread. Callbacks posted through it
		// therefore run on that thread until onStop clears it.
		handler = new Handler();
		invalidator = new Runnable() {
			public void run() {
				if (running) {
					handler.postDelayed(this, VIEW_REFRESH_INTERVAL);
				}
			}
		};
		handler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);
		
		// initView needs the handler to be set, because its updateList and channelChanged calls
		// lead to code that uses it.
		initView();
	}

	@Override
	protected void onStop() {
		Util.debug(TAG,"onStop");
		
		super.onStop();
		
		// Clearing the handler makes dataChanged and locationChanged drop their updates until the
		// next onStart.
		handler = null;
		invalidator = null;
		if (mAddFavDialog != null) {
			mAddFavDialog.dismiss();
			mAddFavDialog = null;
		}
	}
	
	/**
	 * One list row: a POI and whether its row shows the channel banner above it.
	 */
	class PoiEntry {
		final POI poi;
		final boolean showHeader;
		
		PoiEntry(POI poi, boolean showHeader) {
			this.poi = poi;
			this.showHeader = showHeader;
		}
	}
	
	/**
	 * Draws each PoiEntry as a row and recycles rows through ViewHolder tags. Because rows are
	 * reused, getView sets the banner and lock visibility in both branches for every row.
	 */
	class PoiAdapter extends ArrayAdapter<PoiEntry> {

		private final LayoutInflater mLayoutInflater;
		
		private LinearLayout.LayoutParams singleLineTitleParams;
		private LinearLayout.LayoutParams multiLineTitleParams;		
		
		/**
		 * A null text becomes an empty string. Otherwise every %distance% marker is replaced with
		 * the long distance text for the POI's geodistance.
		 */
		private CharSequence formatText(String text, int geodistance) {
			String res = text;
			if (res == null) {
				res = "";
			} else {
				res = res.replace("%distance%", Util.getDistanceTextLong(geodistance));
			}
			
			return res;
		}

		/**
		 * Measures the POI title's pixel width with the title view's paint and compares it to a
		 * threshold of 265, or 185 when the POI has an image. For example, a 200-pixel title with
		 * an image exceeds 185, so the lower lines get the multi-line params; without an image it
		 * stays single-line.
		 */
		public void fitLines(ViewHolder holder) {
			TextPaint paint = holder.title.getPaint();
			Rect bounds = new Rect();
			paint.getTextBounds(holder.poi.title, 0, holder.poi.title.length(), bounds);
			int size = bounds.right - bounds.left;
			
			int target = 265;
			
			// less room for the title when an image is shown
			if ((holder.poi.imageURL != null) && !"".equals(holder.poi.imageURL)) {
				target -= 80;
			}
			
			if (size > target) {
				holder.line2.setLayoutParams(multiLineTitleParams);
				holder.line3.setLayoutParams(multiLineTitleParams);
				holder.line4.setLayoutParams(multiLineTitleParams);
				holder.attribution.setLayoutParams(multiLineTitleParams);
			} else {
				holder.line2.setLayoutParams(singleLineTitleParams);
				holder.line3.setLayoutParams(singleLineTitleParams);
				holder.line4.setLayoutParams(singleLineTitleParams);
				holder.attribution.setLayoutParams(singleLineTitleParams);
			}
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder h;
			if (v == null) {

				v = mLayoutInflater.inflate(R.layout.norvatix_list_item, parent, false);
				h = new ViewHolder();
				h.image = (ImageView) v.findViewById(R.id.poiImage);
				h.imageDetail = (ImageView) v.findViewById(R.id.imageDetail);
				h.imageLock = (ImageView) v.findViewById(R.id.focusLock);
				h.title = (TextView) v.findViewById(R.id.poiTitle);
				h.line2 = (TextView) v.findViewById(R.id.poiLine2);
				h.line3 = (TextView) v.findViewById(R.id.poiLine3);
				h.line4 = (TextView) v.findViewById(R.id.poiLine4);
				h.attribution = (TextView) v.findViewById(R.id.poiAttribution);
				h.distance = (TextView) v.findViewById(R.id.poiDistance);
				h.titleBar = v.findViewById(R.id.titlebar);
				h.channelLogo = (ImageView) v.findViewById(R.id.channelLogo);
				h.channelTitle = (TextView) v.findViewById(R.id.channelTitle);
				v.setTag(h);
			} else {
				h = (ViewHolder) v.getTag();
			}
			
			PoiEntry poiEntry = getItem(position);
			
			if ((poiEntry.poi.imageURL != null) && !"".equals(poiEntry.poi.imageURL)) {
				// The image cache loads the bitmap into the row's image view by URL.
				mChannelManager.mImageCache.setImageBitmap(poiEntry.poi.imageURL, h.image, null);
			} else {
				h.image.setVisibility(View.GONE);
			}
			
			if (poiEntry.showHeader) {
				// Only the header row draws the channel banner, with its logo, title and colors
				// taken from the current channel.
				Channel currentChannel = mChannelHandler.getCurrentChannel();
				
				mChannelManager.mImageCache.setChannelImageBitmap(currentChannel.name, 
																  "banner_icon.png",
																  h.channelLogo, 
																  null);

				h.channelTitle.setText(currentChannel.title);
				h.channelTitle.setTextColor(currentChannel.bannerTxtColor);
				h.titleBar.setBackgroundColor(currentChannel.bannerBgColor);
				h.titleBar.setVisibility(View.VISIBLE);
			} else {
				h.titleBar.setVisibility(View.GONE);
			}

			POI focusData = null;
			// Without a focus lock, focusData stays null, so no row shows the lock icon.
			if (mChannelHandler.isFocusLock()) {
				focusData = mChannelHandler.getFocus();
			}
			
			if (poiEntry.poi == focusData) {
				h.imageLock.setVisibility(View.VISIBLE);
			} else {
				h.imageLock.setVisibility(View.GONE);
			}

			// Storing the POI in the holder is what lets onListItemClick and onItemLongClick find
			// which POI a row stands for.
			h.poi = poiEntry.poi;
			h.title.setText(formatText(poiEntry.poi.title, poiEntry.poi.geodistance));
			h.line2.setText(formatText(poiEntry.poi.line2, poiEntry.poi.geodistance));
			h.line3.setText(formatText(poiEntry.poi.line3, poiEntry.poi.geodistance));
			h.line4.setText(formatText(poiEntry.poi.line4, poiEntry.poi.geodistance));
			h.attribution.setText(formatText(poiEntry.poi.attribution, poiEntry.poi.geodistance));
			h.distance.setText(Util.getDistanceTextLong(poiEntry.poi.geodistance));
			
			if ((poiEntry.poi.actions == null) || (poiEntry.poi.actions.length <= 0)) {
				h.imageDetail.setVisibility(View.INVISIBLE);	// INVISIBLE = hidden but still takes its space
			} else {
				h.imageDetail.setVisibility(View.VISIBLE);
			}
				
			fitLines(h);
			
			return v;
		}
		
		/**
		 * Resource id 0 is passed because getView inflates the row layout itself. The multi-line
		 * params differ only by a bottom margin of -1.
		 */
		PoiAdapter(Context context) {
			super(context, 0);
			
			mLayoutInflater = LayoutInflater.from(context);
			
			singleLineTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			singleLineTitleParams.setMargins(0, 0, 0, 0);

			multiLineTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			multiLineTitleParams.setMargins(0, 0, 0, -1);
		}
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById. Its poi field is updated
	 * on every getView call to match the row's current entry.
	 */
	class ViewHolder {
		POI poi;
		ImageView image;
		ImageView imageDetail;
		ImageView imageLock;
		TextView title;
		TextView line2;
		TextView line3;
		TextView line4;
		TextView attribution;
		TextView distance;
		View titleBar;
		ImageView channelLogo;
		TextView channelTitle;
	}

}
