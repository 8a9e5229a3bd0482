/*
 * Shows a themed pop-up that describes one selected POI. setPOI fills in the text lines, the image
 * and a grid of action buttons. When the POI belongs to another channel, setPOI also switches the
 * channel title, logo and styling. Channel records, logos and POI images that are not cached are
 * fetched by three AsyncTasks, and their results are applied on the UI thread only while they
 * still match the shown channel or POI. Flings step through the container's POI array with
 * wrap-around, calling setPOI again each time. Button clicks, Done and Back record events through
 * EventsManager and may start activities, apply channel filters or hand audio to the registered
 * player.
 */
package com.norvatix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvatix.AudioActivity;
import com.norvatix.ChannelInfoActivity;
import com.norvatix.DetailsViewActivity;
import com.norvatix.FindRouteActivity;
import com.norvatix.R;
import com.norvatix.Norvatix3DActivity;
import com.norvatix.VideoActivity;
import com.norvatix.core.POIsContainer;
import com.norvatix.data.Action;
import com.norvatix.data.ImageCache;
import com.norvatix.data.POI;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelDB;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.event.Event;
import com.norvatix.data.event.EventsManager;
import com.norvatix.ui.ChannelStyle;
import com.norvatix.ui.RotateLayout;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

/**
 * This class presents the "Brief Info Window"
 */
public class BriefInfoDialog extends Dialog {
	
	/**
	 * TAG field for using Loggers
	 */
	private static final String TAG = Util.generateTAG(BriefInfoDialog.class);
	
	private Context context = null;
	
	/**
	 * Whether to add a channel info button to the button bar
	 */
	private boolean addChannelInfo= false;
	
	/**
	 * The current channel
	 */
	private Channel mChannel;
	
	/**
	 * The current POI selected
	 */
	private POI mPoi;
	
	/**
	 * The channel handler holds and searches through the different pois/channels
	 */
	private POIsContainer mPoisContainer;
	/**
	 * Used to resolve the current channel when a POI names none, to apply filters from channel
	 * URIs and to reach the image cache in GetLogoTask.
	 */
	private ChannelManager mChannelManager;

	/**
	 * Set by the first setChannel call or by setStyling; applyStyling reads it, so it must be
	 * non-null before styling runs.
	 */
	private ChannelStyle mStyle;

	private ChannelManager.AudioPlayer audioPlayer;
	private GestureDetector gestureDetector;
	/**
	 * The POI image download still in flight, if any; setPOI cancels it before starting another,
	 * and it is cleared when the download finishes.
	 */
	private GetPOIImageTask currentImageTask;

	private ImageCache mImageCache;
	
	private final RotateLayout rotateLayout;

	private View titleBar;

	private View bottomBar;

	private ImageView channelLogo;
	private TextView channelTitle;

	private View poiBlock;
	private TextView poiTitle;
	private TextView poiLine2;
	private TextView poiLine3;
	private TextView poiLine4;
	private TextView poiAttribution;
	private ImageView poiImage;

	private LinearLayout buttonBar;

	private Button doneButton;

	/**
	 * Name used for events, URI prefix matching and stale-result checks; setPOI updates it before
	 * the channel record is known.
	 */
	private String mChannelName;
	
	// whether launching an activity from here should finish the owner activity and show the detail BIW again
	private boolean restartARView;

	/**
	 * Creates the dialog
	 * @param context where the dialog belongs to
	 * @param pois holding and searching for the different POIs from channels
	 */
	public BriefInfoDialog (Context context, POIsContainer pois) {
		// The content view must be set before the findViewById calls below, because
		// Dialog.findViewById searches only the installed layout.
		super(context, R.style.BiwDialogTheme);
		mPoisContainer = pois;
		setContentView(R.layout.biw_dialog);
		
		mChannelManager = ChannelManager.getChannelManager(context);

		rotateLayout = (RotateLayout) findViewById(R.id.rotateLayout);
		titleBar = findViewById(R.id.titleBar);
		channelLogo = (ImageView) findViewById(R.id.channelLogo);
		channelTitle = (TextView) findViewById(R.id.channelTitle);
		doneButton = (Button) findViewById(R.id.done);
		poiBlock = findViewById(R.id.poiBlock);
		poiTitle = (TextView) findViewById(R.id.poiTitle);
		poiLine2 = (TextView) findViewById(R.id.poiLine2);
		poiLine3 = (TextView) findViewById(R.id.poiLine3);
		poiLine4 = (TextView) findViewById(R.id.poiLine4);
		poiAttribution = (TextView) findViewById(R.id.poiAttribution);
		poiImage = (ImageView) findViewById(R.id.poiImage);
		buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
		bottomBar = findViewById(R.id.bottomBar);
		
		mImageCache = ImageCache.getImageCache(context);
		
		// Clears the container's focus lock, closes the dialog and records an event; it reads
		// mPoi, so setPOI must have run before Done can be pressed.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPoisContainer.clearFocusLock();
				BriefInfoDialog.this.dismiss();
				EventsManager.getInstance().add(new Event((short) 45, mChannelName, mPoi.id, mPoi.geodistance));
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float referenceVelocityX,
								   float referenceVelocityY) {
				// X is negated so a right-to-left swipe, which reports negative X velocity, counts
				// as forward; the axis with the larger magnitude decides, e.g. vx=-800, vy=300
				// gives velocity 800, which selects the next POI.
				float velocityX = -referenceVelocityX;
				float velocityY = referenceVelocityY;

				float velocity = velocityX;
				if (Math.abs(velocityY) > Math.abs(velocityX)) {
					velocity = velocityY;
				}
				// Velocities are in pixels per second; if the chosen axis is below 500, the fling
				// is left unconsumed.
				if (Math.abs(velocity) < 500) return false;
				if (mChannel == null) return false;
				if (mPoisContainer.getPOIs() == null) return false;

				POI[] pois = mPoisContainer.getPOIs();

				// POIs are matched by reference, not equality; forward from the last index wraps
				// to 0 and backward from 0 wraps to the last, e.g. with 3 POIs a backward fling at
				// index 0 selects index 2.
				for (int i = 0; i < pois.length; i++) {
					if (pois[i] == mPoi) {
						if (velocity > 0) {
							if (i + 1 < pois.length) {
								setPOI(pois[i + 1]);
							} else {
								setPOI(pois[0]);
							}
						} else {
							if (i - 1 < 0) {
								setPOI(pois[pois.length - 1]);
							} else {
								setPOI(pois[i - 1]);
							}
						}
						return true;
					}
				}
				// Reached when the shown POI is no longer in the array, such as after the
				// container replaced its POI list.
				Util.debug(TAG, "Could not find POI");
				return false;
			}
		});
	}

	/**
	 * Builds the three background bitmaps for title bar, body and bottom bar from mask drawables,
	 * and sets text colours from mStyle.
	 */
	private void applyStyling() {
		poiTitle.setTextColor(mStyle.textColor);
		poiLine2.setTextColor(mStyle.textColor);
		poiLine3.setTextColor(mStyle.textColor);
		poiLine4.setTextColor(mStyle.textColor);
		poiAttribution.setTextColor(mStyle.textColor);


		Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_mask);

		Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas topCanvas = new Canvas(bmResult);
		Paint paint = new Paint();
		// SRC_IN keeps the mask's alpha but replaces its colour, so the title bar gets the mask's
		// shape filled with the banner colour.
		paint.setColorFilter(new PorterDuffColorFilter(mStyle.bannerBackgroundColor, PorterDuff.Mode.SRC_IN));
		topCanvas.drawBitmap(bm, 0, 0, paint);
		// Each decoded source bitmap is recycled right after drawing; only bmResult is kept, as
		// the view background.
		bm.recycle();

		bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_border);
		paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST));
		topCanvas.drawBitmap(bm, 0, 0, paint);
		bm.recycle();

		titleBar.setBackgroundDrawable(new BitmapDrawable(bmResult));

		// The body and bottom bar use the body background colour, not the banner colour.
		bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_mask);
		bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas centerCanvas = new Canvas(bmResult);
		paint.setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor, PorterDuff.Mode.SRC_IN));
		centerCanvas.drawBitmap(bm, 0, 0, paint);
		bm.recycle();

		bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_border);
		paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST));

		centerCanvas.drawBitmap(bm, 0, 0, paint);
		bm.recycle();

		poiBlock.setBackgroundDrawable(new BitmapDrawable(bmResult));

		bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_mask);
		bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bottomCanvas = new Canvas(bmResult);
		paint.setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor, PorterDuff.Mode.SRC_IN));
		bottomCanvas.drawBitmap(bm, 0, 0, paint);
		bm.recycle();

		bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_border);
		paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST));
		bottomCanvas.drawBitmap(bm, 0, 0, paint);
		bm.recycle();

		bottomBar.setBackgroundDrawable(new BitmapDrawable(bmResult));

		channelTitle.setTextColor(mStyle.textColor);
	}

	/**
	 * Returns one inflated button for an action, or null when the action should not show; the
	 * label, icon and click behaviour are chosen by the action and its URI.
	 */
	private View createButton(final Action action) {
		LinearLayout button = (LinearLayout) getLayoutInflater().inflate(R.layout.biw_action_button, null);
		final ImageView icon = (ImageView) button.findViewById(R.id.icon);
		final TextView text = (TextView) button.findViewById(R.id.text);

		// A null action is the directions button, which starts FindRouteActivity with the POI's
		// latitude and longitude in a new task.
		if (action == null) {
			text.setText(R.string.poi_action_directions);
			icon.setImageResource(R.drawable.icon_navigation);
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EventsManager.getInstance().add(new Event((short) 42, mChannelName, mPoi.id, mPoi.geodistance));
					Intent i = new Intent();
					i.setClass(BriefInfoDialog.this.getContext(), FindRouteActivity.class);
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", mPoi.latitude);
					bundle.putDouble("longitude", mPoi.longitude);
					i.putExtras(bundle);
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        BriefInfoDialog.this.getContext().startActivity(i);
				}
			});
		} else if("info".equals(action.actionUri)){
			// The "info" pseudo-action opens channel information for the shown channel.
			text.setText(R.string.menu_channel_info);
			icon.setImageResource(R.drawable.icon_info);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), ChannelInfoActivity.class);
					i.putExtra("channelname", mChannelName);
					i.putExtra("restartARView", restartARView);
					getContext().startActivity(i);
					if(restartARView){
						Norvatix3DActivity.showDetailBIW = true;
						getOwnerActivity().finish();
					}
				}
			});
		} else if (action.autoTriggerOnly && mPoi.geodistance > action.autoTriggerRange) {
			// Auto-trigger-only actions are hidden while the POI is outside their range, e.g.
			// range 100 and distance 150 yields null; setPOI skips null so no slot is used.
			button = null;
		} else {
			text.setText(action.actionLabel);

			try {
				// The current-channel prefixes are tested before the generic ones because the
				// generic prefixes also match them.
				final Uri uri = Uri.parse(action.actionUri);
				if (action.actionUri.startsWith("http://m.channels.example/open/" + mChannelName)
						|| action.actionUri.startsWith("norvatix://" + mChannelName)){
					icon.setImageResource(R.drawable.icon_info);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// URI of the current channel: apply its filters instead of opening it
							EventsManager.getInstance().add(new Event((short) 43, mChannelName, mPoi.id, mPoi.geodistance, uri.getScheme()));
							// Instead of opening a link, this applies the URI's filters to the
							// current channel, forces the container to reload POIs and closes the
							// dialog.
							mChannelManager.setFilters(uri, mChannel);
							mPoisContainer.forcePOIUpdate(true);
							cancel();
						}
					});
				}else if(action.actionUri.startsWith("http://m.channels.example/open/") || action.actionUri.startsWith("norvatix://")){
					icon.setImageResource(R.drawable.icon_info);
					button.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							EventsManager.getInstance().add(new Event((short) 43, mChannelName, mPoi.id, mPoi.geodistance, uri.getScheme()));
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							getContext().startActivity(Intent.createChooser(i, "Choose application"));
						}
					});
				} else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					icon.setImageResource(R.drawable.icon_info);
					button.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							EventsManager.getInstance().add(new Event((short) 43, mChannelName, mPoi.id, mPoi.geodistance, uri.getScheme()));
							Intent i = new Intent(getContext(), DetailsViewActivity.class);
							
							SensorHelper sh = SensorHelper.getInstance(context);
							Location location = sh.getCurrentLocation();
							
							// Appends the location with '&' if the URI already has a query, else
							// with '?', e.g. "x?a=1" becomes
							// "x?a=1&lat=..&lon=..&clientType=Android".
							String url = action.actionUri + (action.actionUri.indexOf('?') < 0 ? "?" : "&") + "lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&clientType=Android"; 
							i.putExtra("UrlToOpen", url);
							System.out.println("*****" + url + "*****");
							i.putExtra("Title", mPoi.title);	
							i.putExtra("restartARView", restartARView);
							getContext().startActivity(i);
							// With restartARView set, the static flag asks the AR activity to
							// reopen the detail window, and the owner activity is finished;
							// getOwnerActivity must be set for this.
							if(restartARView){
								Norvatix3DActivity.showDetailBIW = true; 
								getOwnerActivity().finish();
							}
						}
					});

				} else if ("video".equals(uri.getScheme())) {
					icon.setImageResource(R.drawable.icon_video);
					button.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							EventsManager.getInstance().add(new Event((short) 43, mChannelName, mPoi.id, mPoi.geodistance, uri.getScheme()));
							String video = uri.toString().replaceFirst("video://", "http://");
							Intent i = new Intent(getContext(), VideoActivity.class);
							i.putExtra("restartARView", restartARView);
							i.setData(Uri.parse(video));
							getContext().startActivity(i);
							if (restartARView) {
								Norvatix3DActivity.showDetailBIW = true;
								getOwnerActivity().finish();
							}
						}
					});
				} else if ("audio".equals(uri.getScheme())) {
					icon.setImageResource(R.drawable.icon_audio);
					button.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							EventsManager.getInstance().add(new Event((short) 43, mChannelName, mPoi.id, mPoi.geodistance, uri.getScheme()));
							String video = uri.toString().replaceFirst("audio://", "http://");
							Intent i = new Intent(getContext(), AudioActivity.class);
							i.setData(Uri.parse(video));
							// Audio goes to the registered player rather than starting
							// AudioActivity directly; the dialog closes whether or not a player is
							// set.
							if (audioPlayer != null) {
								audioPlayer.playAudio(i);
							}
							cancel();
						}
					});
				} else {
					// The icon is picked by URI prefix, with sms sharing the phone icon; the click
					// opens any other scheme through a chooser.
					String uriString = uri.toString();
					if (uriString.startsWith("tel:")) icon.setImageResource(R.drawable.icon_phone);
					else if (uriString.startsWith("mailto:")) icon.setImageResource(R.drawable.icon_email);
					else if (uriString.startsWith("sms:")) icon.setImageResource(R.drawable.icon_phone);
					else icon.setImageResource(R.drawable.icon_info);

					button.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							EventsManager.getInstance().add(new Event((short) 43, mChannelName, mPoi.id, mPoi.geodistance, uri.getScheme()));
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(Intent.createChooser(i, getContext().getText(R.string.action_chooser_title)));
						}
					});
				}
			}
			catch (Exception e) {
				// Any exception while parsing or wiring the URI is logged, and the button is still
				// returned with its label but possibly without an icon or listener.
				Util.error(TAG, "DetailView-error launching activity for uri-"+action.actionUri, e);
			}
		}

		return button;
	}

	/**
	 * Replaces every "%distance%" with the long distance text, e.g. "%distance% away" with 1200
	 * becomes Util.getDistanceTextLong(1200) + " away"; null text shows as empty.
	 */
	private CharSequence formatText(String rawText, int distance) {
		if (rawText == null) return "";
		return rawText.replace("%distance%", Util.getDistanceTextLong(distance));
	}

	private void resetChannelNameAndLogo() {
		channelTitle.setText("");
		setLogo(null);
	}

	/**
	 * A cached banner icon is shown at once; otherwise the logo is hidden until GetLogoTask
	 * delivers one.
	 */
	private void setChannelNameAndLogo(Channel channel) {
		channelTitle.setText(channel.title);

		Bitmap icon = mImageCache.readChannelImage(channel.name, "banner_icon.png");
		if (icon != null) {
			setLogo(icon);
		} else {
			setLogo(null);
			new GetLogoTask().execute(channel.name);
		}
	}
	
	/**
	 * The flag is read only in setPOI, so it takes effect on the next setPOI call.
	 */
	public void addLyerInfo(boolean addInfo){
		this.addChannelInfo= addInfo;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Volume keys are consumed on both down and up, so they do not reach default handling
		// while the dialog has focus.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			return true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back records the same event as Done, then falls through to default handling.
			EventsManager.getInstance().add(new Event((short) 45, mChannelName, mPoi.id, mPoi.geodistance));
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			return true;
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// All touches go to the gesture detector, so only flings are consumed.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Optional; without a player, audio buttons just close the dialog.
	 */
	public void setAudioPlayer(ChannelManager.AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	/**
	 * Sets current channel information
	 * @param channel
	 */
	public void setChannel(Channel channel){
		// The style comes from the first channel set; later channels keep it unless setStyling is
		// called.
		mChannel = channel;
		if (mStyle == null) {
			mStyle = ChannelStyle.fromChannel(channel);
			applyStyling();
		}
		mChannelName = channel.name;
		setChannelNameAndLogo(channel);
	}
	
	/**
	 * INVISIBLE keeps the logo's space in the title bar, so the title does not shift when a logo
	 * arrives.
	 */
	public void setLogo(Bitmap logo) {
		if (logo == null) {
			channelLogo.setVisibility(View.INVISIBLE);
		} else {
			channelLogo.setImageBitmap(logo);
			channelLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Load the POI fields to be shown in the brief info window
	 * @param poi
	 */
	public void setPOI(POI poi){
		// Resolves the POI's channel, fills texts and image, rebuilds the button grid and records
		// an event; mPoi is replaced here, which the click handlers and async checks rely on.
		Util.debug(TAG, "setPOI");

		// A POI naming its own channel resets the title and logo, then loads the channel from the
		// database or fetches it in the background; otherwise the manager's current channel is
		// used if it differs.
		if (poi.channelName != null) {
			resetChannelNameAndLogo();
			mChannelName = poi.channelName;
			Channel channel = ChannelDB.getInstance(getContext()).getChannel(mChannelName);
			if (channel == null) {
				new GetChannelTask().execute(mChannelName);
			} else {
				setChannel(channel);
			}
		} else if (mChannelManager.channelHandler.getCurrentChannel() != mChannel) {
			setChannel(mChannelManager.channelHandler.getCurrentChannel());
		}
		Util.debug(TAG, "channelName: " + poi.channelName + " title: " + poi.title + " line2: " + poi.line2);
		// The container's focus follows the shown POI, so flings and external callers keep both in
		// step.
		mPoisContainer.setFocus(poi);
		mPoi = poi;
		poiTitle.setText(formatText(poi.title, poi.geodistance));

		poiLine2.setText(formatText(poi.line2, poi.geodistance));

		poiLine3.setText(formatText(poi.line3, poi.geodistance));

		poiLine4.setText(formatText(poi.line4, poi.geodistance));

		poiAttribution.setText(formatText(poi.attribution, poi.geodistance));

		if (poi.imageURL != null && poi.imageURL.length() > 0) {

			// An unfinished download for the previous POI is cancelled so its late result cannot
			// replace this image.
			if (currentImageTask != null && currentImageTask.getStatus() != AsyncTask.Status.FINISHED) {
				currentImageTask.cancel(true);
			}

			Bitmap cached = mImageCache.readPoiImage(poi.imageURL);
			if (cached == null) {
				poiImage.setVisibility(View.INVISIBLE);

				currentImageTask = new GetPOIImageTask();
				currentImageTask.execute(poi);
			} else {
				poiImage.setImageBitmap(cached);
				poiImage.setVisibility(View.VISIBLE);
			}
		} else {
			// With no image URL the view is GONE and takes no space, unlike the INVISIBLE
			// placeholder during a download.
			poiImage.setVisibility(View.GONE);
		}

		// Buttons are laid out two per horizontal row, centred; a new row starts whenever the
		// count of added buttons is even.
		buttonBar.removeAllViews();
		LinearLayout currentPanel = null;
		int buttonCount = 0;
		LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		panelParams.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(5, 5, 5, 5);

		for (Action action : poi.actions) {
			View button = createButton(action);

			if (button != null) {
				if (buttonCount % 2 == 0) {
					currentPanel = new LinearLayout(getContext());
					currentPanel.setOrientation(LinearLayout.HORIZONTAL);
					buttonBar.addView(currentPanel, panelParams);
				}
				
				buttonCount++;
				currentPanel.addView(button, buttonParams);
			}
		}

		View button = createButton(null); // directions button
		// Directions, and the info button when enabled, join the last row if it holds one button,
		// e.g. 3 action buttons give rows [1,2] and [3, info, directions].
		if (buttonCount % 2 == 0) {
			currentPanel = new LinearLayout(getContext());
			currentPanel.setOrientation(LinearLayout.HORIZONTAL);
			buttonBar.addView(currentPanel, panelParams);
		}
		
		if(addChannelInfo){
			View infoButton = createButton(Action.getInfoAction());
			currentPanel.addView(infoButton, buttonParams);
		}
		//Add directions button
		currentPanel.addView(button, buttonParams);
		// Recorded on every setPOI, including each fling step.
		EventsManager.getInstance().add(new Event((short) 44, mChannelName, mPoi.id, mPoi.geodistance));
	}

	public void setRestartARView(boolean restartARView) {
		this.restartARView = restartARView;
	}

	public void setRotation(int angle) {
		// Rotation is applied to the layout inside the dialog, not to the dialog window.
		rotateLayout.setRotation(angle);
	}

	/**
	 * Sets channel UI styling
	 * @param style
	 */
	public void setStyling(ChannelStyle style){
		// Replaces the style and repaints the backgrounds at once; a later setChannel keeps this
		// style because mStyle is non-null.
		mStyle = style;
		applyStyling();
	}

	/**
	 * Loads a channel record off the UI thread when the local database has none.
	 */
	class GetChannelTask extends AsyncTask<String, Void, Channel> {
		private String channelname;

		@Override
		public Channel doInBackground(String... params) {
			channelname = params[0];

			return ChannelManager.getChannelManager(getContext()).getChannel(channelname).channel;
		}

		@Override
		protected void onPostExecute(Channel result) {
			super.onPostExecute(result);
			// The result is ignored if the task was cancelled, no channel was found, or a fling
			// has moved on to another channel's POI meanwhile.
			if (!isCancelled() && result != null && channelname.equals(mChannelName)) {
				// setChannel runs on the UI thread and may also trigger styling and a logo
				// download.
				setChannel(result);
			}
		}
	}

	/**
	 * Returns the logo through publishProgress so the bitmap reaches the UI thread; the download
	 * may yield null, which hides the logo.
	 */
	class GetLogoTask extends AsyncTask<String, Bitmap, Void> {
		private String channelname;

		@Override
		protected Void doInBackground(String... params) {
			channelname = params[0];

			Bitmap cached = mChannelManager.mImageCache.readChannelImage(channelname, "banner_icon.png");
			if (cached != null) {
				publishProgress(cached);
			} else {
				publishProgress(mChannelManager.mImageCache.downloadChannelImage(channelname, "banner_icon.png"));
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Bitmap... values) {
			// Drops the logo if the shown channel changed while it was loading.
			if (mChannelName.equals(channelname)) {
				setLogo(values[0]);
			}
		}
	}

	class GetPOIImageTask extends AsyncTask<POI, Void, Bitmap> {
		/**
		 * Kept to compare by reference with mPoi when the download completes.
		 */
		private POI poi = null;

		@Override
		public Bitmap doInBackground(final POI... params) {
			poi = params[0];

			return mImageCache.downloadPoiImage(poi.imageURL);
		}

		// This is called on the UI thread when the image is downloaded
		@Override
		public void onPostExecute(Bitmap image) {
			// The image is applied only if this task's POI is still the shown one, so a late
			// download never shows on another POI.
			if (image != null && mPoi != null && poi == mPoi) {
				poiImage.setImageBitmap(image);
				poiImage.setVisibility(View.VISIBLE);
			}
			// Clearing the field lets setPOI skip cancelling a finished task.
			currentImageTask = null;
		}
	}
}
