/*
 * A grid cell that shows a channel's icon and acts as both drag source and drop target. setChannel
 * shows a supplied icon, or a cached one composed by prepareIcon, or starts GetIconTask to
 * download it. A download result is dropped if the spot no longer holds that channel. A touch
 * cancel on a filled spot starts a drag through the DragController. On a successful drop,
 * onDropCompleted hands the channel and icon to the target spot and clears this one unless its
 * content is mandatory.
 */
package com.norvatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.ui.drag.DragController;
import com.norvatix.ui.drag.DragSource;
import com.norvatix.ui.drag.DropTarget;
import com.norvatix.util.Util;

/**
 * Grid cell which shows a channel icon and can be dragged onto other cells.
 * When contentMandatory is TRUE the cell keeps its channel after a successful drop,
 * otherwise the cell is cleared.
 */
public class ChannelSpot extends LinearLayout implements DragSource, DropTarget {
	private static final String TAG = Util.generateTAG(ChannelSpot.class);

	private final ImageView mIconView;
	private Channel channel;
	private boolean contentMandatory = false;
	private DragController mDragger;
	private final ImageCache mImageCache;
    private GetIconTask iconTask;
    /**
     * The composed icon now shown, handed to the target spot on a successful drop; it is null
     * while a download is pending.
     */
    private Bitmap icon;
	
	/**
	 * Downloads the channel icon and shows it if this spot still holds that channel.
	 */
	class GetIconTask extends AsyncTask<String, Bitmap, Void> {
	    
	    private String channelname;
	    
	    @Override
        protected Void doInBackground(String... args) {
	        channelname = args[0];
	        // Runs in the background; the bitmap reaches the UI thread as progress, so
	        // onProgressUpdate may touch the views.
	        publishProgress(mImageCache.downloadChannelImage(channelname, "icon.png"));
	        
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result){

	        // Clears the reference once finished, so setChannel does not cancel a task that has
	        // already completed.
	        iconTask = null;
	    }
	    
	    @Override
	    public void onProgressUpdate(Bitmap... icons){
            // The spot may have been given another channel, or cleared, during the download, so a
            // result for any other channel name is dropped.
            if (channel != null && channel.name.equals(channelname)) {
                icon = prepareIcon(icons[0]);
                mIconView.setImageBitmap(icon);
                mIconView.setVisibility(VISIBLE);
            }


	    }
	}
	public ChannelSpot(Context context) {
		this(context, null);
	}

	public ChannelSpot(Context context, AttributeSet attrs) {
		super(context, attrs);

		mImageCache = ImageCache.getImageCache(context);

		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.btn_grid_x);

		// not focusable until a channel is set
		setFocusable(false);
		setFocusableInTouchMode(false);

		mIconView = new ImageView(context);
		addView(mIconView);

		// icon stays hidden until a channel is set
		mIconView.setVisibility(INVISIBLE);

		Util.debug(TAG, "ChannelSpot created");

		setOnTouchListener(new OnTouchListener() {
        
        public boolean onTouch(View view, MotionEvent event) {
        
            // Empty spots do not consume touches, so they can never start a drag.
            if (channel == null) { return false; }
        
            if (event.getAction() == MotionEvent.ACTION_UP) {
                requestFocus();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A drag starts on ACTION_CANCEL.
                if (mDragger != null) {
                    // A copy leaves this spot's channel in place after the drop; a move lets
                    // onDropCompleted clear it.
                    if (contentMandatory) {
                        mDragger.startDrag(mIconView, ChannelSpot.this, null, DragController.DRAG_ACTION_COPY);
                    } else {
                        mDragger.startDrag(mIconView, ChannelSpot.this, null, DragController.DRAG_ACTION_MOVE);
                    }
                }
        
            }
        
            // Consumes every other event on a filled spot.
            return true;
        }

        
        });

	}
	
    /**
     * Composes the grid background with the icon scaled to 49 by 49 and centered; on a 64 pixel
     * background the icon lands at (64 - 49) / 2 = 7. SRC_ATOP draws icon pixels only where the
     * background is opaque. The passed bitmap is recycled, so callers must not use it afterwards.
     * A null icon yields the bare background.
     */
    private Bitmap prepareIcon(Bitmap icon) {
        Bitmap gridBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_grid_white);
        Bitmap favIcon = Bitmap.createBitmap(gridBitmap.getWidth(), gridBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(favIcon);
        Paint paint = new Paint();
        canvas.drawBitmap(gridBitmap, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        if (icon != null) {
            Bitmap bm = Bitmap.createScaledBitmap(icon, 49, 49, true);
            icon.recycle();
            canvas.drawBitmap(bm, (favIcon.getWidth() - 49) / 2, (favIcon.getHeight() - 49) / 2, paint);
            bm.recycle();
        }
        return favIcon;
    }

	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// Any spot except the one being dragged accepts the drop.
		return (source != ChannelSpot.this);
	}

	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo,
	        Rect recycle) {

		return null;
	}

	public Channel getChannel() {
		return channel;
	}

	public boolean isContentMandatory() {
		return contentMandatory;
	}

	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {

		// Taking focus highlights the spot under the dragged icon.
		requestFocus();
	}

	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {}

	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {}

	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {}

	public void onDropCompleted(View target, boolean success) {

		Util.debug(TAG, "onDropCompleted(" + target + ", " + success + ")");

		if (success) {

			if (target instanceof ChannelSpot) {
				ChannelSpot spot = ((ChannelSpot) target);
				// Handing over the composed icon lets the target skip its cache lookup; if the
				// icon is still null, the target loads it itself.
				spot.setChannel(channel, icon);
			}

			if (!contentMandatory) {
				setChannel(null, null);
			}
		}
	}

	public void setContentMandatory(boolean contentMandatory) {
		this.contentMandatory = contentMandatory;
	}

	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	public void setChannel(Channel channel, Bitmap icon) {

		this.channel = channel;
		
        // Cancels a pending download for the previous channel; the name check in onProgressUpdate
        // covers a result that still arrives.
        if (iconTask != null) iconTask.cancel(true);

        // An empty spot cannot take focus and hides its icon.
        if (channel == null) {
            setFocusable(false);
            setFocusableInTouchMode(false);
            mIconView.setVisibility(INVISIBLE);
        } else {
            // A supplied icon is used as is, without prepareIcon, so it must already be composed.
            if (icon != null) {
                this.icon = icon;
                mIconView.setImageBitmap(icon);
                mIconView.setVisibility(View.VISIBLE);
            } else {
                Bitmap iconImage = mImageCache.readChannelImage(channel.name, "icon.png");
                // Not cached yet: the icon stays hidden until GetIconTask downloads it, and the
                // previous channel's icon is dropped so a drag hands on none.
                if (iconImage == null) { 
                    this.icon = null;
                    mIconView.setVisibility(INVISIBLE);
                    iconTask = new GetIconTask();
                    iconTask.execute(channel.name);
                } else {
                    this.icon = prepareIcon(iconImage);
                    mIconView.setImageBitmap(this.icon);
                    mIconView.setVisibility(VISIBLE);
                }
            }
        
            // Only a spot that holds a channel can take focus.
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

	}
}
