/*
 * Shows a banner card for the current point of interest, with a title, three text lines,
 * attribution, distance, channel logo, lock marker and an optional image. setRotation inflates the
 * portrait or landscape layout, rebinds the child view fields, reapplies styling and then redraws
 * the POI it held. Styling comes from a ChannelStyle, which initView builds from the channel when
 * none is set; it tints the card's mask bitmaps with the style colors. setPOI fills the texts,
 * replacing the distance placeholder, and skips redraws when the same POI's distance changes only
 * slightly. For a non-null POI it relies on setPOIsContainer having been called first.
 */
package com.norvatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.core.POIsContainer;
import com.norvatix.data.ImageCache;
import com.norvatix.data.POI;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.MyConfig;
import com.norvatix.util.Util;

/**
 * Displays information about current POI.
 */
public class BriefInfoView extends LinearLayout {

	private static final String TAG = Util.generateTAG(BriefInfoView.class);
	/**
	 * Distance change, in the units of POI.geodistance, below which the same POI is not redrawn.
	 */
	private static final int MIN_DISTANCE_TO_UPDATE = 3;

	private LinearLayout.LayoutParams lineLayoutParams;

	private Channel mCurrentChannel;

	public View biwLeft;
	public View biwRight;
	public TextView distanceText;
	public ImageView imageDetail;
	public ImageView imageLock;
	public ImageView logo;
	public TextView mAttribution;
	private String mChannelName;
	public TextView mLine2;
	public TextView mLine3;
	public TextView mLine4;
	private ChannelStyle mStyle;
	public TextView mTitle;

	public ImageView poiImage;
	public View biwContainer;
	private int currentDistance = -100;

	private POI currentPOI;

	private boolean minimized = false;

	private POIsContainer mPOIsContainer;

	private ChannelHandler mChannelHandler;

	private ImageCache mImageCache;

	/**
	 * Values that are multiples of 180 select the portrait layout; -1 marks that no layout has
	 * been inflated yet.
	 */
	int rotation;

	public BriefInfoView(Context context) {
		this(context, null);
	}

	public BriefInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// -1 differs from any value setRotation receives here, even the 1 forced for landscape.
		// The call below therefore always inflates a layout and binds the child views before
		// anything else uses them.
		rotation = -1;
		lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setOrientation(VERTICAL);
		setRotation(0);
		currentPOI = null;
		mChannelHandler = ChannelManager.getChannelManager(context).channelHandler;
        mImageCache = ImageCache.getImageCache(context);
	}

	private void applyStyling() {

		// The child views must already be bound by setRotation; with no style, nothing is changed.
		if (mStyle != null) {

			Util.debug(TAG, "applyStyling()");

			biwLeft.setBackgroundColor(mStyle.bannerBackgroundColor);
			biwRight.setBackgroundColor(mStyle.biwBackgroundColor);
			mTitle.setTextColor(mStyle.titleColor);
			mLine2.setTextColor(mStyle.textColor);
			mLine3.setTextColor(mStyle.textColor);
			mLine4.setTextColor(mStyle.textColor);
			mAttribution.setTextColor(mStyle.textColor);
			distanceText.setTextColor(mStyle.bannerTextColor);

			imageDetail.setVisibility(View.VISIBLE);
			poiImage.setVisibility(View.GONE);

			mLine2.setLayoutParams(lineLayoutParams);
			mLine3.setLayoutParams(lineLayoutParams);
			mLine4.setLayoutParams(lineLayoutParams);
			mAttribution.setLayoutParams(lineLayoutParams);

			int leftMask = R.drawable.biw_land_left_mask;
			int leftBorder = R.drawable.biw_land_left_border;
			int rightMask = R.drawable.biw_land_right_mask;
			int rightBorder = R.drawable.biw_land_right_border;
			// Uses the same orientation test as setRotation, so the mask drawables match the
			// inflated layout.
			if (rotation % 180 == 0) {
				leftMask = R.drawable.biw_port_left_mask;
				leftBorder = R.drawable.biw_port_left_border;
				rightMask = R.drawable.biw_port_right_mask;
				rightBorder = R.drawable.biw_port_right_border;
			}

			Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), leftMask);
			Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmResult);
			Paint paint = new Paint();
			// SRC_IN keeps the mask's alpha but replaces its color with the banner color, which
			// gives a tinted shape.
			paint.setColorFilter(new PorterDuffColorFilter(mStyle.bannerBackgroundColor, PorterDuff.Mode.SRC_IN));
			c.drawBitmap(bm, 0, 0, paint);
			bm.recycle();
			bm = BitmapFactory.decodeResource(getContext().getResources(), leftBorder);
			// A DST color filter leaves the source pixels unchanged, so the border is drawn in its
			// own colors on top of the tinted mask.
			paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
			c.drawBitmap(bm, 0, 0, paint);
			bm.recycle();
			biwLeft.setBackgroundDrawable(new BitmapDrawable(bmResult));

			bm = BitmapFactory.decodeResource(getContext().getResources(), rightMask);
			bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c1 = new Canvas(bmResult);
			paint.setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor, PorterDuff.Mode.SRC_IN));
			c1.drawBitmap(bm, 0, 0, paint);
			bm.recycle();
			bm = BitmapFactory.decodeResource(getContext().getResources(), rightBorder);
			paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
			c1.drawBitmap(bm, 0, 0, paint);
			bm.recycle();
			biwRight.setBackgroundDrawable(new BitmapDrawable(bmResult));
			
			// Forgetting the last POI and distance makes the next setPOI redraw fully instead of
			// skipping it as an unchanged POI.
			currentPOI = null;
			currentDistance = -100;

            mImageCache.setChannelImageBitmap(mChannelName, "banner_icon.png", logo, null);
            
		}

	}

	private CharSequence formatText(String text, int distance) {
		if (text == null) return "";
		// Null text becomes empty, and each %distance% placeholder is replaced with the long
		// distance text.
		return text.replace("%distance%", Util.getDistanceTextLong(distance));
	}

	public void fitLines(String line) {}

	public void initView(Channel channel) {

		Util.debug(TAG, "in initView, setting channel - " + channel.name);
		mCurrentChannel = channel;
		mChannelName = channel.name;

		// A style is derived from the channel only while none is set; later channel changes keep
		// the existing style unless setStyle replaces it.
		if (mStyle == null) {
			mStyle = ChannelStyle.fromChannel(channel);
			applyStyling();
		}
	}

	public boolean isMinimized() {
		return minimized;
	}

	public void setDensity(float density) {
		lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The margin is in pixels, rounded up, with a floor of 3. Density 1.5 gives (int) 6.25 =
		// 6, and density 0.3 gives 2, which is raised to 3. The negative bottom margin pulls the
		// text lines closer together.
		int margin = (int) ((3 * density) + 1.75);
		if (margin < 3) margin = 3;
		lineLayoutParams.setMargins(0, 0, 0, -margin);
		// This must run after setRotation has bound the views; applyStyling reapplies the shared
		// params after each re-inflation.
		mLine2.setLayoutParams(lineLayoutParams);
		mLine3.setLayoutParams(lineLayoutParams);
		mLine4.setLayoutParams(lineLayoutParams);
		mAttribution.setLayoutParams(lineLayoutParams);
	}

	public void setLogo(Bitmap logoBitmap) {
		if (logoBitmap == null) {
			// INVISIBLE rather than GONE keeps the logo's space in the layout.
			logo.setVisibility(View.INVISIBLE);
		} else {
			logo.setImageBitmap(logoBitmap);
			logo.setVisibility(View.VISIBLE);
		}
	}

	public void setMinimized(boolean minimized) {

		// Acts only on a real change. Minimizing only hides the image, so restoring asks the cache
		// to load the current POI's image again.
		if (this.minimized != minimized) {
			this.minimized = minimized;
			if (minimized) {
				poiImage.setVisibility(View.GONE);
			} else {
				if (currentPOI != null) {
					if (!TextUtils.isEmpty(currentPOI.imageURL))
					    mImageCache.setImageBitmap(currentPOI.imageURL, poiImage, null);
				}
			}
		}
	}

	public void setPOI(POI poi) {

		if (poi == null) {
			// Nothing scanned, nothing to display
			currentPOI = null;
			currentDistance = -64;
			mTitle.setText("");
			mLine2.setText("");
			mLine3.setText("");
			mLine4.setText("");
			mAttribution.setText("");
			poiImage.setVisibility(View.GONE);
		} else {

			// if the POI differs from the current one, load its channel banner icon
			if (poi.channelName != null) {
                mChannelName = poi.channelName;
                // The banner logo is reloaded only when a different POI arrives, using that POI's
                // channel name.
                if (currentPOI == null || !currentPOI.equals(poi)) {
                    mImageCache.setChannelImageBitmap(mChannelName, "banner_icon.png", logo, null);
                }
            }

			// Check if POI is locked
			if (mPOIsContainer.isFocusLock())
				imageLock.setVisibility(View.VISIBLE);
			else
				imageLock.setVisibility(View.GONE);

			// Compared by reference; when the handler's current channel changes, this view is
			// rebound to it.
			if (mChannelHandler.getCurrentChannel() != mCurrentChannel) {
				initView(mChannelHandler.getCurrentChannel());
			}

			// Skip the update if it is the same POI and the distance
			// changed only slightly
			if ((currentPOI != null) && (currentPOI.equals(poi))) {
				// Absolute difference: with 120 drawn, an arrival of 122 gives a diff of 2 and
				// nothing is redrawn, while 123 gives 3 and triggers a redraw. The lock marker and
				// logo above are still updated on a skipped redraw.
				int diff;
				if (poi.geodistance > currentDistance)
					diff = poi.geodistance - currentDistance;
				else
					diff = currentDistance - poi.geodistance;

				if (diff < MIN_DISTANCE_TO_UPDATE) {
					return;
				}
			}

			currentPOI = poi;
			currentDistance = poi.geodistance;

			mTitle.setText(formatText(poi.title, poi.geodistance));
			mLine2.setText(formatText(poi.line2, poi.geodistance));
			mLine3.setText(formatText(poi.line3, poi.geodistance));
			mLine4.setText(formatText(poi.line4, poi.geodistance));
			mAttribution.setText(formatText(poi.attribution, poi.geodistance));
			distanceText.setText(getContext().getText(R.string.distance_label) + ":\n"
					+ Util.getDistanceTextLong(poi.geodistance));
			// The image is hidden first; when not minimized, the cache is then asked to load the
			// new POI's image into it.
			poiImage.setVisibility(View.GONE);
			if (!minimized) {
				if (!TextUtils.isEmpty(poi.imageURL))
				    mImageCache.setImageBitmap(poi.imageURL, poiImage, null);
			}
		}
	}

	public void setPOIsContainer(POIsContainer POIsContainer) {
		mPOIsContainer = POIsContainer;
	}

	public void setRotation(int rotation) {

		// Forced landscape overrides the caller's value with 1, which is not a multiple of 180.
		if (MyConfig.FORCE_LANDSCAPE) rotation = 1;

		if (this.rotation != rotation) {
			Util.debug(TAG, "setting rotation to " + rotation);
			this.rotation = rotation;
			// The view tree is rebuilt, so every child view field is reassigned below.
			removeAllViews();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (rotation % 180 == 0) {
				inflater.inflate(R.layout.biw_portrait, this, true);
			} else {
				inflater.inflate(R.layout.biw_landscape, this, true);
			}

			mTitle = (TextView) findViewById(R.id.briefTitle);
			mLine2 = (TextView) findViewById(R.id.briefLine2);
			mLine3 = (TextView) findViewById(R.id.briefLine3);
			mLine4 = (TextView) findViewById(R.id.briefLine4);
			mAttribution = (TextView) findViewById(R.id.attribution);
			poiImage = (ImageView) findViewById(R.id.poiImage);
			biwLeft = findViewById(R.id.biwLeft);
			biwRight = findViewById(R.id.biwRight);
			imageDetail = (ImageView) findViewById(R.id.imageDetail);
			imageLock = (ImageView) findViewById(R.id.focusLock);
			logo = (ImageView) findViewById(R.id.logo);
			distanceText = (TextView) findViewById(R.id.distance);
			biwContainer = findViewById(R.id.biwContainer);
			// applyStyling clears currentPOI, so the POI is saved first and redrawn afterwards
			// into the new views.
			POI poi = currentPOI;
			applyStyling();
            if (poi != null) {
                setPOI(poi);
            }
		}
	}

	public void setStyle(ChannelStyle style) {
		mStyle = style;
		// Needs views bound by setRotation; replacing the style also resets the last POI, so the
		// next setPOI redraws.
		applyStyling();
	}

}
