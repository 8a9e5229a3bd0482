/*
 * Asks whether the current channel should be bookmarked or un-bookmarked, styled in that channel's
 * colors. The constructor loads the layout, sets the rotation lock and hides the checkbox. It then
 * calls setChannel, which records whether the channel is already bookmarked and builds the tinted
 * backgrounds, before choosing the message and adding Yes and No buttons. Yes closes the dialog
 * and either removes or adds the bookmark, based on the state recorded by the last setChannel.
 * Volume keys are swallowed, and onStop clears the channel handler's showing flag. The logo comes
 * from the image cache or, failing that, from a background download.
 */
package com.norvatix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.RotateLayout;

/**
 * Dialog asking whether the current channel should be added to or removed from
 * the favorites. It has its own layout with a title-bar at the top and another
 * region at the bottom.
 */
public class AddFavoritesDialog extends Dialog {
	
    private ChannelManager mChannelManager;
    private ChannelHandler mChannelHandler;
    private ImageCache mImageCache;         
    private RotateLayout mLayout;
	
	private View titleBar;
	private ImageView channelLogo;
	private TextView channelTitle;
	
	private View poiBlock;
	private TextView message;
	private LinearLayout buttonBar;
	
	private View bottomBar;
	
    private Channel mChannel;
    private boolean channelInFavorites;
	
    
	/**
	 * When allowRotation is true the layout's rotation is unlocked; otherwise it is locked.
	 */
	public AddFavoritesDialog(Context context, boolean allowRotation) {
		super(context, R.style.BiwDialogTheme);

		mChannelManager = ChannelManager.getChannelManager(context);
	    mChannelHandler = mChannelManager.channelHandler;
	    mImageCache = ImageCache.getImageCache(context);
		
		setContentView(R.layout.auto_trigger_dialog);
		
		mLayout = (RotateLayout) findViewById(R.id.auto_trigger_root);
          
        mLayout.useNewImplementation(true);
		
		if (allowRotation) {
			mLayout.lockRotation(false);
		}
		else {
			mLayout.lockRotation(true);
		}
		
		titleBar = findViewById(R.id.titleBar);
		channelLogo = (ImageView) findViewById(R.id.channelLogo);
		channelTitle = (TextView) findViewById(R.id.channelTitle);
		
		poiBlock = findViewById(R.id.poiBlock);
		message = (TextView) findViewById(R.id.message);
		buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
		
		bottomBar = findViewById(R.id.bottomBar);
		
		// Checkbox can be hidden on this dialog
		findViewById(R.id.auto_trigger_checkbox).setVisibility(View.GONE);
		
		// Show the current channel
		Channel current = mChannelHandler.getCurrentChannel();
		// Must run before the message is chosen, because it sets channelInFavorites.
		setChannel(current);
		
		if (channelInFavorites) {
			message.setText(getContext().getText(R.string.favorites_dialog_remove));
		}
		else {
			message.setText(message.getContext().getText(R.string.favorites_dialog_add));
		}
		
        View.OnClickListener yesListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Close the dialog
                AddFavoritesDialog.this.cancel();
                
                // channelInFavorites is read at click time, so it reflects the channel passed to
                // the latest setChannel.
                if (channelInFavorites) {
                	mChannelManager.removeBookmark(mChannel);
                }
                else {
                	mChannelManager.addBookmark(mChannel);
                }
            }
        };
        
        View.OnClickListener noListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Close the dialog
                AddFavoritesDialog.this.cancel();
            }
        };
		
      //Prepare items for the panel
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT);
         
        // One set of params with a margin of 5 on each side, shared by both buttons.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.WRAP_CONTENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(5,  5,  5,  5);
          
     //Create the button panel
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.HORIZONTAL);
          
        View button = createButton(getContext().getText(R.string.yes), yesListener);
        panel.addView(button, buttonParams);
        
        button = createButton(getContext().getText(R.string.no), noListener);
        panel.addView(button, buttonParams);
     
     //Add the buttons panel
        buttonBar.addView(panel, panelParams);
	}
	
	
    /**
     * Inflates without a parent, so the layout's root must be a Button or the cast fails.
     */
    private View createButton(CharSequence title, View.OnClickListener listener){
         View button = getLayoutInflater().inflate(R.layout.dialog_button, null);
         ((Button) button).setText(title); // TODO refactor out casting
         button.setOnClickListener(listener);
         return button;
    }
	
    
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Returning true marks volume key presses as handled, so super's default handling is
        // skipped; onKeyUp does the same for releases.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyDown(keyCode, event); 
    } 
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }  
    
	@Override
	protected void onStop() {
		super.onStop();
		// Ask the channel manager to mark this popup as 'not showing'
		mChannelManager.channelHandler.setShowingAutoTrigger(false);
	}
	
    /**
     * Records the bookmark state, sets text colors and builds three backgrounds. Each is built the
     * same way: a mask is drawn through an SRC_ATOP filter, so its opaque pixels take the channel
     * color and transparent ones stay transparent. Then a border is drawn through a DST filter,
     * which leaves its pixels unchanged, so the border keeps its own colors on top of the tint.
     */
    public void setChannel(Channel channel) {
        mChannel = channel;
        
        channelInFavorites = mChannelManager.isBookmarked(channel);
        
        // Set the text colors of the title and the message
        channelTitle.setTextColor(channel.bannerTxtColor);
        channelTitle.setText(channel.title);
        message.setTextColor(channel.titleColor);
        
        // Create the title bar with the correct color
        Bitmap shape = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_mask);
        // Mutable ARGB bitmap the size of the mask, so the tinted result keeps the mask's
        // transparency.
        Bitmap bitmap = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        final ColorFilter filter = new PorterDuffColorFilter(channel.bannerBgColor, PorterDuff.Mode.SRC_ATOP); 
        paint.setColorFilter(filter);
        canvas.drawBitmap(shape, 0, 0, paint);        
        // The decoded resource is no longer needed once drawn onto the new bitmap.
        shape.recycle();
        
        shape = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_border);
        paint.setColorFilter(new PorterDuffColorFilter(0x00000000, PorterDuff.Mode.DST));
        canvas.drawBitmap(shape, 0, 0, paint);
        shape.recycle();
        
        titleBar.setBackgroundDrawable(new BitmapDrawable(bitmap));
        
        
        // Create the message block with the correct color
        shape = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_mask);
        bitmap = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // The middle block and the bottom bar use biwBgColor, while the title bar uses
        // bannerBgColor.
        paint.setColorFilter(new PorterDuffColorFilter(channel.biwBgColor, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(shape, 0, 0, paint);        
        shape.recycle();
        
        shape = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_border);
        paint.setColorFilter(new PorterDuffColorFilter(0x00000000, PorterDuff.Mode.DST));
        canvas.drawBitmap(shape, 0, 0, paint);
        shape.recycle();
        
        poiBlock.setBackgroundDrawable(new BitmapDrawable(bitmap));
        
        // Create the bottom bar with the correct color
        shape = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_mask);
        bitmap = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint.setColorFilter(new PorterDuffColorFilter(channel.biwBgColor, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(shape, 0, 0, paint);        
        shape.recycle();
        
        shape = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_border);
        paint.setColorFilter(new PorterDuffColorFilter(0x00000000, PorterDuff.Mode.DST));
        canvas.drawBitmap(shape, 0, 0, paint);
        shape.recycle();
        
        bottomBar.setBackgroundDrawable(new BitmapDrawable(bitmap));
        
        // On a cache miss the logo is hidden until GetLogoTask delivers one.
        Bitmap logo = mImageCache.readChannelImage(channel.name, "banner_icon.png");

        if (logo != null) {
        	setLogo(logo);
        }
        else {
        	setLogo(null);
        	new GetLogoTask().execute(channel.name);
        }
    }
    
    public void setLogo(Bitmap image) {
    	
    	if (image != null) {
    		channelLogo.setImageBitmap(image);
    		channelLogo.setVisibility(View.VISIBLE);
    	}
    	else {
    		channelLogo.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Reads the cache again in the background and downloads the image only if that read is also
     * empty; publishProgress hands the result to the UI thread.
     */
    class GetLogoTask extends AsyncTask<String, Bitmap, Void> {

        private String channelname;

        /**
         * Private, but still reachable from the enclosing dialog.
         */
        private GetLogoTask() { }

        @Override
       protected Void doInBackground(String... params) {

          channelname = params[0];

          Bitmap bitmap = mChannelManager.mImageCache.readChannelImage(channelname, "banner_icon.png");

          if (bitmap != null) {
        	  publishProgress(new Bitmap[]{bitmap});
          }
          else {
              bitmap = mChannelManager.mImageCache.downloadChannelImage(channelname, "banner_icon.png");
              // A null download result is published as well, so setLogo(null) keeps the logo
              // hidden.
              publishProgress(new Bitmap[]{bitmap});
          }

          return null;
       }

       @Override
       public void onProgressUpdate(Bitmap... values) {
          
          // only refresh if this data is still actual
          if (mChannel.name.equals(channelname)) {
                    setLogo(values[0]);
          }
       }
    }
}
