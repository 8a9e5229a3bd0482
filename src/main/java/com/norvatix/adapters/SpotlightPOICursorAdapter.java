/*
 * Binds spotlight POI rows from a cursor into recycled list-item views. Each row shows either a
 * load-more placeholder, when its uid is a fake uid, or a details layout with title, attribution,
 * distance and a category icon. Rows can be highlighted with an overlay, and are dimmed when their
 * distance exceeds the filter's range limit by more than 20%. Click listeners share one ItemHolder
 * per view as their tag, so handlers can read the row's data. The listeners must be set before
 * views are first bound, because they are attached only when a view's holder is built.
 */
package com.norvatix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvatix.App;
import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.category.CategoryManager;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.provider.ResolverHelper;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.util.Util;

public class SpotlightPOICursorAdapter extends NorvatixCursorAdapter {
	private static final String TAG = Util.generateTAG(SpotlightPOICursorAdapter.class);

	/**
	 * Each PROJECTION_ constant is a position in the array built by _initProjection, and is used
	 * as an index into mFrom, so the two must keep the same order.
	 */
	public static final int PROJECTION_UID = 0;
	public static final int PROJECTION_CATEGORY_ID = 1;
	public static final int PROJECTION_TITLE = 2;
	public static final int PROJECTION_CHANNEL_NAME = 3;
	public static final int PROJECTION_CHANNEL_TITLE = 4;
	public static final int PROJECTION_LATITUDE = 5;
	public static final int PROJECTION_LONGITUDE = 6;
	public static final int PROJECTION_POI_ID = 7;
	public static final int PROJECTIONS_COUNT = 8;

	private OnClickListener mClickListener;
	private OnLongClickListener mLongClickListener;

	private final ImageCache mImageCache;
	private final CategoryManager mCategoryManager;
	private final SpotlightFilterManager mFilterManager;
	private final int mTextColor;
	private final int mDimmedColor;
	private final int mOutOfRangeColor;

	/**
	 * Passed both to the icon URL lookup and to the image cache, so the requested and cached sizes
	 * match.
	 */
	private final int mIconSize;

	/**
	 * Uid of the row whose overlay is shown; null means no row is highlighted.
	 */
	private String mHighlightedUid;
	
	public SpotlightPOICursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mImageCache = ImageCache.getImageCache(context.getApplicationContext());
		mCategoryManager = App.getInstance().getCategoryManager();
		mFilterManager = SpotlightFilterManager.getInstance();
		mTextColor = context.getResources().getColor(R.color.default_text_color);
		mDimmedColor = context.getResources().getColor(R.color.details_text_color);
		mOutOfRangeColor = Color.parseColor("#aaffffff"); // semi-transparent white
		mIconSize = Util.isHighDensity(context) ? 90 : 60;
	}

	@Override
	protected String[] _initProjection() {
		return new String[] { SpotlightAlias.UID.column,
							  SpotlightAlias.CATEGORY_ID.column,
							  SpotlightAlias.TITLE.column,
							  SpotlightAlias.CHANNEL_NAME.column,
							  SpotlightAlias.CHANNEL_TITLE.column,
							  SpotlightAlias.LATITUDE.column,
							  SpotlightAlias.LONGITUDE.column,
							  SpotlightAlias.POI_ID.column };
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder;
		// A recycled view already carries its holder, so the view lookups and listener wiring run
		// only once per view.
		if (view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		} else {
			holder = new ViewHolder();
			holder.loadMoreLayout = (RelativeLayout) view.findViewById(R.id.spotlightLoadMoreLayout);
			holder.detailsLayout = (RelativeLayout) view.findViewById(R.id.spotlightDetailsLayout);
			holder.imageBox = (RelativeLayout) view.findViewById(R.id.imageBox);
			holder.spotlightInfo = (RelativeLayout) view.findViewById(R.id.spotlightInfo);
			holder.image = (ImageView) view.findViewById(R.id.categoryImage);
			holder.imageOverlay = (ImageView) view.findViewById(R.id.categoryImageOverlay);
			holder.title = (TextView) view.findViewById(R.id.poiTitle);
			holder.channeltitle = (TextView) view.findViewById(R.id.poiAttribution);
			holder.distance = (TextView) view.findViewById(R.id.poiDistance);
			holder.loading = (ProgressBar) view.findViewById(R.id.imageThrobber);

			// Listeners are attached only here, so setting them after a view is built leaves that
			// view's listeners unchanged.
			if (mClickListener != null) {
				ItemHolder itemHolder = new ItemHolder();
				holder.detailsLayout.setOnClickListener(mClickListener);
				holder.detailsLayout.setTag(itemHolder);
				// Only the details layout takes focus, so keyboard focus stops once per row rather
				// than on each clickable child.
				holder.detailsLayout.setFocusable(true);
				holder.spotlightInfo.setOnClickListener(mClickListener);
				holder.spotlightInfo.setOnLongClickListener(mLongClickListener);
				holder.spotlightInfo.setTag(itemHolder);
				holder.spotlightInfo.setFocusable(false);
				holder.imageBox.setOnClickListener(mClickListener);
				holder.imageBox.setTag(itemHolder);
				holder.imageBox.setFocusable(false);
			}
			view.setTag(holder);
		}

		// One ItemHolder is shared by three clickable views and is overwritten on every bind, so
		// handlers always see the current row.
		ItemHolder itemHolder = (ItemHolder) holder.detailsLayout.getTag();

		itemHolder.uid = cursor.getString(mFrom[PROJECTION_UID]);
		// For a fake-uid row only uid is refreshed; the other ItemHolder fields keep the values
		// from the row this view last showed.
		if (SpotlightAlias.isFakeUid(itemHolder.uid)) {
			holder.setVisibility(holder.loadMoreLayout);
		} else {
			itemHolder.latitude = cursor.getDouble(mFrom[PROJECTION_LATITUDE]);
			itemHolder.longitude = cursor.getDouble(mFrom[PROJECTION_LONGITUDE]);
			itemHolder.distance = SpotlightManager.getInstance().getDistance(itemHolder.latitude, itemHolder.longitude);
			itemHolder.channelName = cursor.getString(mFrom[PROJECTION_CHANNEL_NAME]);
			itemHolder.channelTitle = Util.formatText(cursor.getString(mFrom[PROJECTION_CHANNEL_TITLE]), itemHolder.distance).toString();
			itemHolder.poiId = cursor.getString(mFrom[PROJECTION_POI_ID]);

			holder.setVisibility(holder.detailsLayout);
			holder.title.setText(Util.formatText(cursor.getString(mFrom[PROJECTION_TITLE]), itemHolder.distance));

			itemHolder.categoryId = cursor.getInt(mFrom[PROJECTION_CATEGORY_ID]);
			String imageUrl = mCategoryManager.iconURLFor(itemHolder.categoryId, mIconSize);
			mImageCache.setCategoryImageBitmap(imageUrl, itemHolder.categoryId, mIconSize, holder.image, holder.loading);

			holder.channeltitle.setText(itemHolder.channelTitle);
			holder.distance.setText(Util.getDistanceTextLong(itemHolder.distance));
			// A null mHighlightedUid matches nothing, so every overlay is hidden.
			if (mHighlightedUid != null && mHighlightedUid.equals(itemHolder.uid)) {
				holder.imageOverlay.setVisibility(View.VISIBLE);
			} else {
				holder.imageOverlay.setVisibility(View.GONE);
			}

			// The cutoff is 1.2 times the range limit: with a limit of 1000, a distance of 1200
			// stays normal and 1201 is dimmed.
			if (itemHolder.distance > mFilterManager.getRangeLimit() * 1.2) {
				holder.title.setTextColor(mDimmedColor);
				holder.channeltitle.setTextColor(mDimmedColor);
				holder.image.setColorFilter(mOutOfRangeColor, PorterDuff.Mode.SRC_ATOP);
				holder.imageOverlay.setColorFilter(mOutOfRangeColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				holder.title.setTextColor(mTextColor);
				holder.channeltitle.setTextColor(mTextColor);
				holder.image.setColorFilter(null);
				holder.imageOverlay.setColorFilter(null);	
			}
		}
	}

	public OnClickListener getClickListener() {
		return mClickListener;
	}

	public String getHighlightedUid() {
		return mHighlightedUid;
	}

	public OnLongClickListener getLongClickListener() {
		return mLongClickListener;
	}

	/**
	 * Reports whether the last row is a fake-uid placeholder, which signals that more items are
	 * pending; an empty adapter gives false.
	 */
	public boolean hasPendingItem() {
		boolean fakeUid = false;

		int adapterCount = getCount();
		if (adapterCount != 0) {
			Cursor lastCursor = (Cursor) getItem(adapterCount - 1);
			String uid = ResolverHelper.getColumnString(lastCursor, SpotlightAlias.UID.column);
			fakeUid = SpotlightAlias.isFakeUid(uid);
		}

		return fakeUid;
	}

	/**
	 * Invalidating the data set makes the list rebind its rows, so bindView redraws the overlays
	 * for the new uid.
	 */
	public void highlight(String uid) {
		mHighlightedUid = uid;
		notifyDataSetInvalidated();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; all field setup is left to bindView, which builds the holder
		// on first bind.
		return mInflater.inflate(R.layout.spotlight_list_item, null);
	}

	public void setClickListener(OnClickListener listener) {
		this.mClickListener = listener;
	}

	public void setLongClickListener(OnLongClickListener listener) {
		this.mLongClickListener = listener;
	}

	static class ViewHolder {
		RelativeLayout loadMoreLayout;
		RelativeLayout detailsLayout;
		RelativeLayout imageBox;
		RelativeLayout spotlightInfo;
		ImageView image;
		ImageView imageOverlay;
		TextView title;
		TextView channeltitle;
		TextView distance;
		ProgressBar loading;

		private ViewHolder() {
		}

		/**
		 * Shows exactly one of the two layouts. The other is hidden because a recycled view may
		 * still have it visible.
		 */
		public void setVisibility(View v) {
			if (v != loadMoreLayout) {
				loadMoreLayout.setVisibility(View.GONE);
			}
			if (v != detailsLayout) {
				detailsLayout.setVisibility(View.GONE);
			}
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Per-row data handed to click listeners through the view tags; distance comes from
	 * SpotlightManager and is also used to format the title and channel title.
	 */
	public static class ItemHolder {
		public String uid;
		public String poiId;
		public String channelName;
		public int categoryId;
		public double latitude;
		public double longitude;
		public int distance;
		public String channelTitle;
	}
}
