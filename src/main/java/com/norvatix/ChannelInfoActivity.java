/*
 * Shows one channel's details: title, publisher, price or ownership label, HTML description, icon
 * and an optional screenshot. The channel comes either from the channel handler's current channel,
 * when the useCurrentChannel extra is set, or from LoadChannelTask fetching it by name. Both paths
 * end in _setChannel, which stores mChannel and fills the views. The action button opens the
 * manager's default view only for free or purchased channels. In current-channel mode, back
 * reports RESULT_CANCELED for an unpurchased premium channel and otherwise RESULT_OK, optionally
 * bringing the 3D view forward.
 */
package com.norvatix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.ChannelManager.ChannelResponse;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.CurrencyUtil;
import com.norvatix.util.Util;

public class ChannelInfoActivity extends Activity {
	public static final String TAG = ChannelInfoActivity.class.getPackage().getName() + "." + ChannelInfoActivity.class.getSimpleName(); 
	public static final String EXTRAS_CHANNEL_NAME = "channelname";
	public static final String EXTRAS_USE_CURRENT_CHANNEL = "useCurrentChannel";
	public static final String EXTRAS_PURCHASE_SUCCESS = "purchase_success";
	/**
	 * Filled from intent extras on every onStart.
	 */
	private boolean restartARView = false;
	private boolean mUseCurrentChannel = false;
	private boolean mCheckUpdate = false;
	private static final int MENU_FAVORITE = Menu.FIRST;
	private static final int MENU_UNFAVORITE = Menu.FIRST+1;
	private static final int MENU_REPORT_PROBLEM = Menu.FIRST+3;
	private ChannelManager mChannelManager;
	private Channel mChannel;
	private TextView channelPublisher, channelTitle;
	private ImageView channelIcon, channelScreenshot;
	private TextView mPriceText;
	private WebView channelDescription;
	private Button mActionButton;
	private ProgressBar progress;

	// Max size of a screenshot in bytes
	public static final int MAX_SCREENSHOT_SIZE = 256000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_info);
		mChannelManager = ChannelManager.getChannelManager(getApplicationContext());
	    	    
	    progress = (ProgressBar) findViewById(R.id.throbber);
	    channelPublisher = (TextView) findViewById(R.id.channel_list_publisher);
	    channelTitle = (TextView) findViewById(R.id.channel_list_title);
	    channelIcon = (ImageView) findViewById(R.id.channel_list_icon);
	    channelScreenshot = (ImageView) findViewById(R.id.channel_screenshot);
	    channelDescription = (WebView) findViewById(R.id.channel_description);
	    channelDescription.setBackgroundColor(Color.TRANSPARENT);
	    mPriceText = (TextView) findViewById(R.id.channel_list_price);
	    mActionButton = (Button) findViewById(R.id.action_button);
		mActionButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
              // Launch the channel only if it is free or already purchased
            	if(mChannel != null) {
					// Free channels (premium == null) and purchased ones launch. For an
					// unpurchased premium channel, which carries the purchase label, the click
					// does nothing here.
					if (mChannel.premium == null || mChannel.premium.purchased) {
						mChannelManager.channelHandler.setCurrentChannel(mChannel);
						Intent intent = new Intent(ChannelGallery.OPEN_MAP);
						Util.debug("ChannelInfoActivity.onCreate::", "switch is :" + mChannelManager.defaultView.ordinal());
						// The target screen follows the manager's defaultView: AR opens the 3D
						// view, MAP the map view and LIST the list view.
						switch (mChannelManager.defaultView) {
						case AR:
							intent.setClass(ChannelInfoActivity.this, OneChannel3DActivity.class);
							break;
						case MAP:
							intent.setClass(ChannelInfoActivity.this, OneChannelMapActivity.class);
							break;
						case LIST:
							intent.setClass(ChannelInfoActivity.this, NorvatixListActivity.class);
							break;
						}
						startActivity(intent);
					}
            	}
            } 
        }); 

	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Outside current-channel mode, back just finishes without setting a result.
			if(mUseCurrentChannel) {				
				// Back is swallowed while the channel has not been set yet, so the screen stays
				// open.
				if(mChannel == null) {
					return true;   // Do not close Channel view if mChannel is still not loaded
				}
				if(mChannel.premium != null) {
					// An unpurchased premium channel finishes with RESULT_CANCELED and skips the
					// 3D-view restart.
					if(!mChannel.premium.purchased) {
						Util.debug(TAG, "CAUTION!! Channel is PAID! Cloasing Channel view");
						setResult(RESULT_CANCELED);
						finish();
						return true;
					}
					Util.debug(TAG, "All right!! Channel is PURCHASED");
				}else {
					Util.debug(TAG, "All right!! Channel is FREE");
				}
			
				// REORDER_TO_FRONT reuses an existing 3D view. In landscape the extra "fixzorder"
				// is added before starting it.
				if(restartARView) {
					Intent arView = new Intent(this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    	Configuration config = getResources().getConfiguration();
			    	if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			    		arView.putExtra("fixzorder", true);
			    	}
				    startActivity(arView);
			    }
				setResult(RESULT_OK);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mCheckUpdate) {
			if(mChannelManager.cachedChannelsNeedUpdate()) {
				Util.debug(TAG, "User details were changed!! Needs reload channel information...");
				LoadChannelTask loadTask = new LoadChannelTask();
				loadTask.execute(mChannel.name);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	    Intent i = 	getIntent();
	    restartARView = i.getBooleanExtra("restartARView", false);
	    mUseCurrentChannel = i.getBooleanExtra(EXTRAS_USE_CURRENT_CHANNEL, false);
	    boolean doNotShowAction = i.getBooleanExtra("hideAction", false);
	    if (doNotShowAction) {
	    	findViewById(R.id.launch_area).setVisibility(View.GONE);
	    }
	    boolean purchaseSuccess = i.getBooleanExtra(EXTRAS_PURCHASE_SUCCESS, false);
	    
	    if(mUseCurrentChannel) {
	    	// _setChannel ignores null, so mChannel stays null here only if the handler has no
	    	// current channel, and then the screen closes at once.
	    	_setChannel(mChannelManager.channelHandler.getCurrentChannel());   
			if(mChannel == null) {
			    finish();
			    return;
			}
		} else {
		    String channelname = i.getStringExtra(EXTRAS_CHANNEL_NAME);
		    // By name, a fetch happens only when nothing is loaded yet or a purchase has just
		    // succeeded. That refetch picks up the channel's new purchased state.
		    if(mChannel == null || purchaseSuccess) {
		    	LoadChannelTask loadTask = new LoadChannelTask();
		    	loadTask.execute(channelname);
		    }
	    }
	    if (purchaseSuccess) {
	    	SmartToast.makeText(getApplicationContext(), R.string.purchase_succeeded_description, Toast.LENGTH_SHORT).show();
	    }
	}
	
	private void _setChannel(Channel channel) {
		// A null channel is ignored and the previous mChannel and views are kept.
		if(channel != null) {
	    mChannel = channel;
	    
		    channelTitle.setText(channel.title);
		    channelPublisher.setText(channel.publisher);
		    // Price label: purchased premium shows "yours" and no premium shows "free", both in
		    // black with a launch label. Unpurchased premium shows the formatted price in the
		    // premium colour with a purchase label.
		    if (channel.premium == null || channel.premium.purchased) {
		    	mActionButton.setText(R.string.channel_action_launch);
		    	if (channel.premium != null) {
		    		mPriceText.setText(R.string.gallery_yours);
		    	} else {
		    		mPriceText.setText(R.string.gallery_free);
		    	}
		    	mPriceText.setTextColor(Color.BLACK);
		    } else {
		    	mActionButton.setText(R.string.channel_action_purchase);
		    	mPriceText.setText(CurrencyUtil.getCurrencyString(channel.premium));
		    	mPriceText.setTextColor(getResources().getColor(R.color.channel_details_premium_price_color));
		    }
		  
		    findViewById(R.id.channel_header).setVisibility(View.VISIBLE);
		    findViewById(R.id.divider).setVisibility(View.VISIBLE);
		    // The description is wrapped in a minimal XHTML page and loaded with a fixed base URL,
		    // so relative links and images in it resolve against that host.
		    channelDescription.loadDataWithBaseURL(
		    		"http://couchdb.example:5984",
		    		"<?xml version='1.0' encoding='utf-8'?><html><body>" +
		    		channel.detailDescription +
		    		"</body></html>",
		    		"text/html", "utf-8", null);
		    ImageCache imagecache = ImageCache.getImageCache(getApplicationContext());
		    imagecache.setChannelImageBitmap(channel.name, "icon.png", channelIcon, progress);
		    
		    // The screenshot is fetched asynchronously only when a URL exists; otherwise its view
		    // is hidden.
		    if (channel.screenshotURL != null) {
		    	LoadScreenshotTask screenshot = new LoadScreenshotTask();
		    	screenshot.execute(channel);
		    } else {
		    	channelScreenshot.setVisibility(View.GONE);
		    }
		}
	}
	    

	/**
	 * Fetches a channel by name off the UI thread behind a cancellable progress dialog. Cancelling
	 * the dialog cancels the task with interruption, and AsyncTask then skips onPostExecute.
	 */
	class LoadChannelTask extends AsyncTask<String,  Void, ChannelResponse> implements DialogInterface.OnCancelListener {
		ProgressDialog dialog;
		@Override
		protected ChannelResponse doInBackground(String... params) {
			return mChannelManager.getChannel(params[0]);
		}

		@Override
		public void onCancel(DialogInterface arg0) {
			cancel(true);
		}

		@Override
		protected void onPostExecute(ChannelResponse result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// On failure, a missing channel gets a long "deleted" toast and anything else a short
			// "no connection" toast. Either way the screen closes, because there is nothing to
			// show.
			if(!result.isSuccessful()) {
				if(result.responseCode == ResponseCode.CHANNEL_MISSING)
					Toast.makeText(ChannelInfoActivity.this, R.string.error_channel_deleted, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(ChannelInfoActivity.this, R.string.error_no_connection, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				_setChannel(result.channel);
			}
		}

		@Override
		protected void onPreExecute() {
			// Show the progress dialog
			dialog = new ProgressDialog(ChannelInfoActivity.this);
			dialog.setMessage(getResources().getText(R.string.details_loading));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(this);
			dialog.show();
		}		
	}
	
	
	/**
	 * Downloads the screenshot with MAX_SCREENSHOT_SIZE as the cap. The view is hidden before the
	 * download and shown only if a bitmap comes back, so a null result leaves it hidden.
	 */
	class LoadScreenshotTask extends AsyncTask<Channel, Void, Bitmap> {

		@Override
		protected Bitmap  doInBackground(Channel... params) {
			Log.d(TAG, "Loading screenshot: " + params[0].screenshotURL);
			Bitmap bitmap = null;
			if (params[0].screenshotURL != null) {
				ImageCache cache = ImageCache.getImageCache(ChannelInfoActivity.this);
				bitmap = cache.downloadPoiImage(params[0].screenshotURL, MAX_SCREENSHOT_SIZE);
			}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				channelScreenshot.setImageBitmap(result);
				channelScreenshot.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			channelScreenshot.setVisibility(View.GONE);
			super.onPreExecute();
		}
		

	}
	
}
