/*
 * Asks the user whether to launch an intent raised automatically for a channel, under a header
 * themed with that channel's colours and logo. onCreate inflates the layout, takes the current
 * channel from the channel handler, paints it through setChannel and adds Launch and Don't Launch
 * buttons. For action types other than "custom", the checkbox decides which preference
 * setAutoTriggerAlwaysAllow stores. A "custom" intent whose URI matches the channel's prefixes
 * applies channel filters instead of being launched. When rotation is allowed, onStart polls the
 * sensor roll every VIEW_REFRESH_INTERVAL ms to turn the layout, and onStop ends the polling.
 */
package com.norvatix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.RotateLayout;

public class AutoTriggerDialog extends Dialog {
	
	private View						titleBar;
	private ImageView 					channelLogo; 
	private TextView					channelTitle;
	private View						poiBlock;
	private TextView					message;
	private LinearLayout				buttonBar;
	private View 						bottomBar;
	private CheckBox					alwaysAllow;
	
	/**
	 * Only stores its arguments and looks up shared managers; the views stay unset until onCreate
	 * inflates the layout.
	 */
	public AutoTriggerDialog(Context context,Intent intent,String actionType, boolean allowRotation, ChannelManager.AudioPlayer audioPlayer) {
		super(context,R.style.BiwDialogTheme);
		mChannelManager=ChannelManager.getChannelManager(context);
		this.intent     = intent;
		this.actionType= actionType;
		this.allowRotation = allowRotation;
		this.audioPlayer = audioPlayer;
		mImageCache = ImageCache.getImageCache(context);
	}
	
	private ImageCache				mImageCache;
	private Intent 					intent;
	private String					actionType;
	private Channel					mChannel;
	private ChannelManager			mChannelManager;
	private RotateLayout 					mLayout;
	/**
	 * Period in milliseconds of the roll poll started in onStart.
	 */
	public static final long VIEW_REFRESH_INTERVAL = 500;
	private boolean	allowRotation;
	/**
	 * When true, a launch through startActivity also finishes the owner activity; set through
	 * setRestartARView.
	 */
	private boolean restartARView;
	/**
	 * handler and invalidator are created only in onStart when allowRotation is true, so every use
	 * of them is guarded by the same flag.
	 */
	private Handler handler;
	private Runnable invalidator;
	private ChannelManager.AudioPlayer audioPlayer;

	private View createButton(String buttonText,int iconResource, android.view.View.OnClickListener cl){
		// Inflated with no parent, so the caller supplies the layout params when it adds the view.
		LinearLayout b = (LinearLayout)getLayoutInflater().inflate(R.layout.biw_action_button, null);
		ImageView icon = (ImageView)b.findViewById(R.id.icon);
		TextView text = (TextView)b.findViewById(R.id.text);
		text.setText(buttonText);
		icon.setImageResource(iconResource);
		b.setOnClickListener(cl);
		return b;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_trigger_dialog);
		mLayout = (RotateLayout)findViewById(R.id.auto_trigger_root);
		titleBar 			= findViewById(R.id.titleBar);
		channelLogo 	= (ImageView)findViewById(R.id.channelLogo);
		channelTitle	= (TextView)findViewById(R.id.channelTitle);
		poiBlock			= findViewById(R.id.poiBlock);
		message		= (TextView)findViewById(R.id.message);
		buttonBar			= (LinearLayout)findViewById(R.id.buttonBar);
		bottomBar = findViewById(R.id.bottomBar);
		alwaysAllow		= (CheckBox)findViewById(R.id.auto_trigger_checkbox);
		// "custom" intents never store a preference, so the checkbox is hidden and the listeners
		// skip it.
		if (actionType.equals("custom")){
			alwaysAllow.setVisibility(View.INVISIBLE);
		}

		// setChannel writes to the views found above, so it must run after setContentView.
		Channel channel = mChannelManager.channelHandler.getCurrentChannel();
		setChannel(channel);

		message.setText(R.string.trigger_available);
		
		View.OnClickListener yesListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Non-custom types record the choice and then fall through to cancel and launch;
				// "Launch" plus a ticked checkbox stores "LAUNCH WITHOUT ASKING".
				if (!actionType.equals("custom")){
					if(alwaysAllow.isChecked()){
						mChannelManager.setAutoTriggerAlwaysAllow(actionType,"LAUNCH WITHOUT ASKING");
					} else {
						mChannelManager.setAutoTriggerAlwaysAllow(actionType,"ALWAYS ASK");
					}
				} else {
					String uriString = intent.toURI();
					Uri uri = Uri.parse(uriString);
					

					// Only an intent URI beginning with one of the two prefixes followed by the
					// channel name counts as an in-channel command: filters are applied, a POI
					// update is forced and the dialog closes without launching anything. Any other
					// custom URI is launched like a normal intent.
					if ((uriString.startsWith("http://m.browser.example/open/"+mChannel.name))
							|| (uriString.startsWith("norvatix://"+mChannel.name))) {
						// filters
						mChannelManager.setFilters(uri,mChannel);
					
						// actions
						String action = uri.getQueryParameter("action");
						String authenticate = uri.getQueryParameter("authenticate");
						mChannelManager.channelHandler.forcePOIUpdate(true);
						cancel();
						return;
					}
				}
				
				cancel();

				// Audio is handed to the player only when one was supplied; otherwise, like every
				// other type, it goes to startActivity.
				if ((actionType.equals("audio")) && (audioPlayer != null)){
					audioPlayer.playAudio(intent);
				} else {
					getContext().startActivity(intent);
					if (restartARView == true){
						getOwnerActivity().finish();
					}
				}
			}
		};

		
		View.OnClickListener noListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining a non-custom type with the checkbox ticked stores "NEVER LAUNCH",
				// otherwise "ALWAYS ASK"; nothing is launched either way.
				if (!actionType.equals("custom")){
					if(alwaysAllow.isChecked()){
						mChannelManager.setAutoTriggerAlwaysAllow(actionType,"NEVER LAUNCH");
					} else {
						mChannelManager.setAutoTriggerAlwaysAllow(actionType,"ALWAYS ASK");
					}
				}
				cancel();
			}
		};
		
		// Both buttons share one icon chosen by action type; "http" and any unlisted type keep the
		// info icon.
		int iconRes = R.drawable.icon_info;
		if (actionType.equals("tel")) iconRes = R.drawable.icon_phone;
		else if (actionType.equals("sms")) iconRes = R.drawable.icon_phone;
		else if (actionType.equals("mailto")) iconRes = R.drawable.icon_email;
		else if (actionType.equals("http")) iconRes = R.drawable.icon_info;
		else if (actionType.equals("audio")) iconRes = R.drawable.icon_audio;
		else if (actionType.equals("video")) iconRes = R.drawable.icon_video;
		LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		panelParams.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(5, 5, 5, 5);
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.addView(createButton("Launch", iconRes, yesListener),buttonParams);
		panel.addView(createButton("Don't Launch", iconRes, noListener),buttonParams);
		buttonBar.addView(panel,panelParams);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Volume keys are consumed on both key down and key up, so they do nothing while the
		// dialog has focus.
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Without rotation the layout stays fixed in landscape and no handler is created.
		if (!allowRotation){
			mLayout.setRotation(RotateLayout.LANDSCAPE);
		} else {
    		handler = new Handler();
    		invalidator = new Runnable() {

    			@Override
    			public void run() {
    				final int roll = (int)mChannelManager.mSensorHelper.roll;
    				// map the roll angle to one of four quadrants, centered on each axis
    				final int rotation = ((roll + 360 + 45) % 360) / 90;
    				switch (rotation){
    					case 0:
    					mLayout.setRotation(RotateLayout.LANDSCAPE);
    					break;
					case 1:
    					mLayout.setRotation(RotateLayout.PORTRAIT);
    					break;
					case 2:
    					mLayout.setRotation(RotateLayout.LANDSCAPE_REVERSE);
    					break;
					case 3:
    					mLayout.setRotation(RotateLayout.PORTRAIT_REVERSE);
    					break;
    				}
    				// Reposts itself, so polling runs until onStop removes the callback.
    				handler.postDelayed(this, VIEW_REFRESH_INTERVAL);
    			}};
    			handler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clears the channel handler's flag that an auto-trigger dialog is on screen.
		mChannelManager.channelHandler.setShowingAutoTrigger(false);
		if (allowRotation){
			handler.removeCallbacks(invalidator);
		}
	}
	
	
	public void setAudioPlayer(ChannelManager.AudioPlayer audioPlayer){
		this.audioPlayer = audioPlayer;
	}
	
	/**
	 * Each of the three bands is built the same way: the mask bitmap is drawn with a SRC_ATOP
	 * colour filter, which paints the channel colour into its opaque pixels while keeping its
	 * alpha. The border bitmap is then drawn on top with a DST filter, which leaves its own pixels
	 * untinted. Source bitmaps are recycled once drawn; only the composed result is kept as the
	 * background.
	 */
	public void setChannel(Channel channel) {
		mChannel		= channel;
		
		channelTitle.setTextColor(channel.bannerTxtColor);
		channelTitle.setText(channel.title);
		message.setTextColor(channel.titleColor);

		// Set title background image
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_mask);
		Bitmap bmResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmResult);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(channel.bannerBgColor, PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_border);
		paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		
		titleBar.setBackgroundDrawable(new BitmapDrawable(bmResult));
		
		// Set poiBlock background image
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_mask);
		bmResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmResult);
		paint.setColorFilter(new PorterDuffColorFilter(channel.biwBgColor, PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_border);
		paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		
		poiBlock.setBackgroundDrawable(new BitmapDrawable(bmResult));

		// Set bottomBar background image
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_mask);
		bmResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmResult);
		paint.setColorFilter(new PorterDuffColorFilter(channel.biwBgColor, PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_border);
		paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		
		bottomBar.setBackgroundDrawable(new BitmapDrawable(bmResult));
		
		// On a cache hit the logo is shown at once; otherwise it is hidden and GetLogoTask reads
		// the cache again and then downloads it.
		bitmap = mImageCache.readChannelImage(channel.name, "banner_icon.png");
		if (bitmap != null){
			setLogo(bitmap);
		}
		else {
			setLogo(null);
			new GetLogoTask().execute(channel.name);
		}
	}
	
	public void setLogo(Bitmap logo){
		if (logo == null){
			channelLogo.setVisibility(View.INVISIBLE);
		}
		else {
			channelLogo.setImageBitmap(logo);
			channelLogo.setVisibility(View.VISIBLE);
		}
	}

	public void setRestartARView(boolean restart){
		restartARView = restart;
	}
    
    /**
     * Runs off the UI thread and hands its single bitmap to onProgressUpdate on the UI thread.
     */
    class GetLogoTask extends AsyncTask <String, Bitmap, Void>{

    	private String channelname;
		
		@Override
		protected Void doInBackground(String... channelNames) {
			
			channelname = channelNames[0];
			
			Bitmap img = mChannelManager.mImageCache.readChannelImage(channelname, "banner_icon.png");
		
			if (img != null ){
				publishProgress(img);
			}
			// icon not cached yet
			else {
				  img = mChannelManager.mImageCache.downloadChannelImage(channelname, "banner_icon.png");
				  // A failed download yields null, and setLogo(null) keeps the logo hidden.
				  publishProgress(img);
			}
			return null;
		}
		
	    @Override
	    public void onProgressUpdate(Bitmap... values) {
	    	// Only set the icon if this update is for the current channel
	    	if (mChannel.name.equals(channelname)){
	    		// Because setChannel may be called again before the task finishes, a logo for any
	    		// other channel name is dropped.
	    		setLogo(values[0]);
	    	}
	    }
	    
		
	}
	    
}
