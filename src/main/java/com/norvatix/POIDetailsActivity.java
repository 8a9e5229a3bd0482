/*
 * Shows the details of one spotlight POI and lets the user flick vertically to its neighbours in a
 * cursor of favorite or filtered rows, starting at the uid passed in EXTRAS_UID. Two identical
 * poi_details layouts sit in a ViewSwitcher: a fling moves the cursor one row, fills the hidden
 * layout, swaps the two layout references and flips the switcher. The channel block comes from the
 * local ChannelDB or from a background GetChannelTask. An expired token on that fetch clears the
 * token, logs in again and fetches again. The viewChannel fields always point into the layout
 * filled most recently, and the cursor is closed in onPause and requested again in onResume.
 */
package com.norvatix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelDB;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightItem;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.spotlight.SpotlightPOI;
import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.util.CurrencyUtil;
import com.norvatix.util.Util;

/**
 * Activity for viewing POI details:
 * 
 * <br>
 * Service category icon, title, description, icon, publisher, distance, channel
 * icon, name, description, and price Launch button and Info button.
 */
public class POIDetailsActivity extends Activity implements
		View.OnClickListener {

	/**
	 * A boolean extras designating the activity to show all spots from favorite
	 * 
	 */
	public static final String EXTRAS_SHOW_FAVORITE_ONLY = "favoriteOnly";
	/**
	 * An intent extra carrying the Spotlight UID
	 * 
	 */
	public static final String EXTRAS_UID = "itemId";
	/**
	 * Minimum vertical distance of a fling to switch to another POI
	 */
	public static final int MAJOR_MOVE = 20;
	/**
	 * Item ids for the options menu that onPrepareOptionsMenu builds and onOptionsItemSelected
	 * dispatches on.
	 */
	private static final int MENU_FAVORITE = 1;
	private static final int MENU_GOTO_AR = 7;
	private static final int MENU_HIDE_CHANNEL = 6;

	private static final int MENU_LAUNCH_CHANNEL = 5;
	private static final int MENU_SHOUT = 4;
	private static final int MENU_UNFAVORITE = 2;
	private static final int MENU_VIEW_ON_MAP = 3;
	/**
	 * Tag passed to every Util.debug call in this activity.
	 */
	private static final String TAG = Util.generateTAG(POIDetailsActivity.class);
	/**
	 * Created at the end of onCreate, once the first POI is filled in; onTouchEvent hands every
	 * touch to it.
	 */
	private GestureDetector gestureDetector;
	/**
	 * Pixel size of the category icon: 90 on high-density screens and 60 otherwise. It is used
	 * both to build the icon URL and to size the cached image.
	 */
	private int mIconSize;
	/**
	 * Shared SpotlightManager instance. It supplies the cursors, distances and favorite state, and
	 * it opens and shouts channels.
	 */
	private SpotlightManager mSpotlight;
	/**
	 * POI on screen. Only onCreate and an accepted switchPoi replace it; the menu, onClick,
	 * onResume and the login retry all read it.
	 */
	private SpotlightPOI mSpotlightItem;

	/**
	 * Push animations: a downward fling (showNextPOI) uses the popDown pair, and an upward fling
	 * uses the popUp pair.
	 */
	private Animation popDownIn, popDownOut, popUpIn, popUpOut;
	/**
	 * Holds the two poi_details layouts and animates between them.
	 */
	private ViewSwitcher switcher;

	/**
	 * The view holding channel block
	 */
	private View viewChannelLayout;
	/**
	 * The wrapper for current items
	 */
	private ViewGroup viewCurrentLayout;
	/**
	 * the wrapper for other items
	 */
	private ViewGroup viewOtherLayout;
	private TextView viewMoreItemsAround = null;

	/**
	 * Channel block views, repointed by each populatePOIData call at the layout it fills, so
	 * updateChannelInfo writes into that layout.
	 */
	private TextView viewChannelTitle = null;
	private TextView viewChannelPublisher = null;
	private TextView viewChannelDescription = null;
	private TextView viewChannelPrice = null;
	private ImageView viewChannelImage = null;
	private ImageView viewChannelActionIcon = null;
	private ProgressBar viewChannelProgress = null;
	private View viewChannelDetailsProgress = null;
	
	
	/**
	 * Last channel passed to updateChannelInfo. onClick does nothing while it is null.
	 */
	private Channel mCurrentChannel = null;
	/**
	 * The channel fetch started for the POI on screen. It is cancelled when another POI is filled
	 * in, so a late result cannot land in that POI's channel block.
	 */
	private GetChannelTask mChannelTask = null;
	

	
	/**
	 * Created on first use by getImageCache.
	 */
	private ImageCache mImageCache = null;

	
	/**
	 * Positioned at the POI on screen. The fling methods move it one row and move it back if
	 * switchPoi rejects that row. onPause closes it and sets it to null, and onResume requests it
	 * again.
	 */
	private Cursor mCursor = null;
	/**
	 * Uid used to request the cursor: the intent extra in onCreate, then the uid of the POI on
	 * screen in onResume.
	 */
	private String mSelectedUid = null;

	/**
	 * Chooses the favorite cursor over the filtered one, in both onCreate and onResume.
	 */
	private boolean mShowFavoriteOnly = false;

	// ------------ TAG INTERNAL CLASS -------------
	class GetChannelTask extends
			AsyncTask<String, Void, ChannelManager.ChannelResponse> {
		/**
		 * Runs off the UI thread and looks the channel up by the single name in params[0]; the
		 * response may be null.
		 */
		@Override
		public ChannelManager.ChannelResponse doInBackground(String... params) {
			String channelname = params[0];
			return ChannelManager.getChannelManager(getApplicationContext())
					.getChannel(channelname);
		}

		@Override
		protected void onPostExecute(final ChannelManager.ChannelResponse channelResponse) {
			super.onPostExecute(channelResponse);
			if (!isCancelled()) {

				if (channelResponse == null) {
					viewChannelDetailsProgress.setVisibility(View.GONE);
					viewChannelLayout.setVisibility(View.GONE);
				} else if (ResponseCode.TOKEN_EXPIRED == channelResponse.responseCode) {
					// The token is cleared before login so the login does not reuse the expired
					// one.
					UserManager um = new UserManager(POIDetailsActivity.this);
					um.setToken(null);
					um.login(loginHandler());

				} else if (channelResponse.channel != null) {
					viewChannelDetailsProgress.setVisibility(View.GONE);
					viewChannelLayout.setVisibility(View.VISIBLE);
					updateChannelInfo(channelResponse.channel);

				} else {
					viewChannelDetailsProgress.setVisibility(View.GONE);
					viewChannelLayout.setVisibility(View.GONE);
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			viewChannelDetailsProgress.setVisibility(View.VISIBLE);
			viewChannelLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the detector whose fling listener turns vertical flings into POI changes and leaves
	 * other flings to the default handling.
	 */
	private GestureDetector gestureDetector() {
		return new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean retValue = false;

                // The two steps together give the vertical distance without sign: e1.y=300 and
                // e2.y=350 give -50, then 50.
                float dY = e1.getY() - e2.getY();

                if (dY < 0) {
                    dY = e2.getY() - e1.getY();
                }

                // The cast truncates, so a distance of 20.9 becomes 20 and does not count as a
                // major move; 21 or more does.
                if ((int) Math.abs(dY) > MAJOR_MOVE) {// There is major move

                    // Equal speeds count as vertical, so only a fling that is clearly more
                    // horizontal goes to the default handler.
                    if (Math.abs(velocityY) < Math.abs(velocityX)) {
                        // don't process horizontal swipes here
                        retValue = super.onFling(e1, e2, velocityX, velocityY);
                    } else {
                        // vertical fling
                        if (e1.getY() < e2.getY()) {
                            // The finger moved down the screen (y grew), so the cursor steps to
                            // the previous row.
                            showNextPOI();
                        } else {
                            showPreviousPOI();
                        }

                        retValue = true;
                    }
                } else {// no major move
                    retValue = super.onFling(e1, e2, velocityX, velocityY);
                }

                return retValue;
            }
        });
    }

	/**
	 * Creates the image cache from the application context on first call and returns the same
	 * instance afterwards.
	 */
	private ImageCache getImageCache() {
		if (mImageCache == null) {
			mImageCache = ImageCache.getImageCache(getApplicationContext());
		}

		return mImageCache;

	}

	/**
	 * Fills one poi_details layout from mSpotlightItem, which must be non-null. It also repoints
	 * the viewChannel fields at this layout's views, so later channel updates land here, and
	 * cancels the channel fetch of the POI filled in before.
	 */
	private void populatePOIData(ViewGroup layout) {

		if (mChannelTask != null) {
			// true also interrupts the worker thread if the fetch is already running.
			mChannelTask.cancel(true);
		}
		// the initial state
		viewChannelDetailsProgress = layout
				.findViewById(R.id.channelDetailsProgress);
		viewChannelDetailsProgress.setVisibility(View.VISIBLE);
		viewChannelLayout = layout.findViewById(R.id.channelDetails);
		viewChannelLayout.setVisibility(View.GONE);
		ImageView categoryImage = (ImageView) layout
				.findViewById(R.id.categoryImage);
		ProgressBar categoryProgress = (ProgressBar) layout
				.findViewById(R.id.categoryImageThrobber);

		ImageView lineImageView = (ImageView) layout
				.findViewById(R.id.poiLinesImage);
		ProgressBar lineProgress = (ProgressBar) layout
				.findViewById(R.id.poiLinesImageThrobber);

		// This one distance value is passed into every formatText call below, as well as into the
		// distance label.
		int distance = mSpotlight.getDistance(mSpotlightItem);
		TextView distanceView = (TextView) layout.findViewById(R.id.poiDistance);
		distanceView.setText(Util.getDistanceTextLong(distance));

		TextView title = (TextView) layout.findViewById(R.id.poiTitle);
		title.setText(Util.formatText(mSpotlightItem.title, distance));

		TextView attribution = (TextView) layout
				.findViewById(R.id.poiAttribution);
		attribution
				.setText(Util.formatText(mSpotlightItem.attribution, distance));
		final View channelInfo = layout.findViewById(R.id.info_area);

		final View channelAction = layout.findViewById(R.id.launch_area);

        // Both areas go to onClick, which acts on mCurrentChannel rather than on the POI.
        channelInfo.setOnClickListener(this);
        channelAction.setOnClickListener(this);

        // set summary view
		viewMoreItemsAround = (TextView) layout
				.findViewById(R.id.moreItemsAround);

		// set channel detail title
		viewChannelTitle = (TextView) layout
				.findViewById(R.id.channel_list_title);
		viewChannelPublisher = (TextView) layout
				.findViewById(R.id.channel_list_publisher);
		viewChannelDescription = (TextView) layout
				.findViewById(R.id.channel_list_desc);
		viewChannelPrice = (TextView) layout
				.findViewById(R.id.channel_list_price);
		viewChannelActionIcon = (ImageView) layout
				.findViewById(R.id.channel_list_action);
		viewChannelImage = (ImageView) layout
				.findViewById(R.id.channel_list_icon);
		viewChannelProgress = (ProgressBar) layout
				.findViewById(android.R.id.progress);

		// Looks up the icon URL for the POI's category at mIconSize, then passes it to the cache
		// with the image view and its throbber.
		String logoURL = App.getInstance().getCategoryManager()
				.iconURLFor(mSpotlightItem.categoryId, mIconSize);
		getImageCache().setCategoryImageBitmap(logoURL,
				mSpotlightItem.categoryId, mIconSize, categoryImage,
				categoryProgress);

		// Detail lines are shown only when the POI is marked displayFull and has details;
		// otherwise the whole lines_screen is hidden.
		if (mSpotlightItem.displayFull && mSpotlightItem.hasDetails()) {
			layout.findViewById(R.id.lines_screen).setVisibility(View.VISIBLE);

			TextView line2 = (TextView) layout.findViewById(R.id.poiLine2);
			TextView line3 = (TextView) layout.findViewById(R.id.poiLine3);
			TextView line4 = (TextView) layout.findViewById(R.id.poiLine4);

			if (mSpotlightItem.hasTextDetails()) {
				line2.setText(Util.formatText(mSpotlightItem.line2, distance));
				line3.setText(Util.formatText(mSpotlightItem.line3, distance));
				line4.setText(Util.formatText(mSpotlightItem.line4, distance));
			} else {
				line2.setText(getString(R.string.no_description));
				line3.setText(null);
				line4.setText(null);
			}

			if (mSpotlightItem.hasImage()) {
				layout.findViewById(R.id.poiLinesImageBox).setVisibility(
						View.VISIBLE);
				getImageCache().setImageBitmap(mSpotlightItem.imageURL,
						lineImageView, lineProgress);

			} else {
				// Hidden explicitly because a layout reused from an earlier POI may have shown its
				// image.
				layout.findViewById(R.id.poiLinesImageBox).setVisibility(View.GONE);
				lineImageView.setVisibility(View.GONE);
				lineProgress.setVisibility(View.GONE);

			}

			// features is a comma-separated list, e.g. "video,3d" shows two icons. Only video,
			// audio and 3d have icons; other entries are ignored. The icons of a POI shown
			// before in this layout are hidden first, so an empty string leaves them all hidden.
			layout.findViewById(R.id.poiFeatureVideo).setVisibility(View.GONE);
			layout.findViewById(R.id.poiFeatureSound).setVisibility(View.GONE);
			layout.findViewById(R.id.poiFeature3D).setVisibility(View.GONE);
			layout.findViewById(R.id.spotlight_features).setVisibility(View.GONE);
			if (mSpotlightItem.features.length() != 0) {
				boolean isHaveIcons = false;
				// Entries are matched exactly, without trimming: "video, audio" shows only the
				// video icon, because the second entry is " audio".
				String[] features = mSpotlightItem.features.split(",");
				for (int i = 0; i < features.length; i++) {
					String feature = features[i];
					if ("video".equals(feature)) {
						layout.findViewById(R.id.poiFeatureVideo)
								.setVisibility(View.VISIBLE);
						isHaveIcons = true;
					}

					if ("audio".equals(feature)) {
						layout.findViewById(R.id.poiFeatureSound)
								.setVisibility(View.VISIBLE);
						isHaveIcons = true;
					}

					if ("3d".equals(feature)) {
						layout.findViewById(R.id.poiFeature3D).setVisibility(
								View.VISIBLE);
						isHaveIcons = true;
					}

				}

				if (isHaveIcons) {
					layout.findViewById(R.id.spotlight_features).setVisibility(
							View.VISIBLE);
				} else {
					layout.findViewById(R.id.spotlight_features).setVisibility(
							View.GONE);
				}
			}

		} else {
			// Hide detail lines:
			layout.findViewById(R.id.lines_screen).setVisibility(View.GONE);
		}

		// With no channel name, the channel block is left as set above and no fetch starts.
		if (mSpotlightItem.channelName != null) {

			// ---------- ADD LOGIC FOR CHANNEL INFO ----------
			ChannelDB db = ChannelDB.getInstance(getApplicationContext());

			// The local DB is tried first. On a hit the block is filled at once and no task is
			// started.
			Channel channel = db.getChannel(mSpotlightItem.channelName);

			String[] param = new String[1];
			param[0] = mSpotlightItem.channelName;
			if (channel == null) {// if there are no channel in android db
				// get channel detail from cloud side
				GetChannelTask task = new GetChannelTask();
				// Kept so the next populatePOIData call can cancel it.
				mChannelTask = task;

				task.execute(param);

			} else {
				updateChannelInfo(channel);
			}
			// ---------- ADD LOGIC FOR CHANNEL INFO ----------
		}

	}

    /**
     * Steps the cursor back one row. At the first row moveToPrevious fails and moveToFirst puts
     * the cursor back. If switchPoi rejects the row, for example a cluster at row 2 when moving
     * from row 3, moveToNext returns to row 3. Only one row is tried per fling.
     */
    private void showNextPOI() {
        if (mCursor.moveToPrevious()) {
            if (switchPoi(popDownIn, popDownOut)) {
                // With two children, showNext and showPrevious both show the other child, which
                // switchPoi has just filled.
                switcher.showPrevious();
            } else {
                mCursor.moveToNext();
            }
        } else {
            mCursor.moveToFirst();
        }

    }

    /**
     * Mirrors showNextPOI: steps forward one row, moves back to the last row when there is none,
     * and steps back when switchPoi rejects the row.
     */
    private void showPreviousPOI() {
        if (mCursor.moveToNext()) {
            if (switchPoi(popUpIn, popUpOut)) {
                switcher.showNext();
            } else {
                mCursor.moveToPrevious();
            }
        } else {
            mCursor.moveToLast();
        }

    }

    /**
     * Called after the hidden layout is filled, so viewCurrentLayout names the layout about to be
     * shown and viewOtherLayout the one the next fling will fill.
     */
    private void swapLayouts() {
        // swap current
        ViewGroup temp = viewOtherLayout;
        viewOtherLayout = viewCurrentLayout;
        viewCurrentLayout = temp;
    }

    /**
     * Fills the channel block last bound by populatePOIData. A null channel hides the block and
     * shows the spinner. Otherwise the price text and action icon depend on premium: no premium
     * gives "free" and launch, purchased gives "yours" and launch, and anything else gives the
     * price and a currency icon. The block is then shown.
     */
    private void updateChannelInfo(final Channel channel) {
        if (channel == null) {
            viewChannelLayout.setVisibility(View.GONE);
            viewChannelDetailsProgress.setVisibility(View.VISIBLE);
        } else {

            mCurrentChannel = channel;
            viewChannelTitle.setText(channel.title);
            viewChannelPublisher.setText(channel.publisher);
            viewChannelDescription.setText(channel.shortDescription);
            if (channel.premium != null) {
                if (channel.premium.purchased) {
                    viewChannelPrice.setText(R.string.gallery_yours);
                    viewChannelActionIcon
                            .setImageResource(R.drawable.action_launch);
                } else {
                    viewChannelPrice.setText(CurrencyUtil
                            .getCurrencyString(channel.premium));
                    viewChannelActionIcon
                            .setImageResource(CurrencyUtil
                                    .getCurrencyActionResource(channel.premium.currency));
                }
            } else {
                viewChannelPrice.setText(R.string.gallery_free);
                viewChannelActionIcon.setImageResource(R.drawable.action_launch);
            }

            // The channel icon is requested under this fixed file name for every channel.
            final String qImg = "icon.png";
            if (!TextUtils.isEmpty(channel.name)) {
                this.getImageCache().setChannelImageBitmap(channel.name, qImg,
                        viewChannelImage, viewChannelProgress);
            } else {
                // A channel without a name gets the default image, and its progress bar is hidden
                // because no load starts.
                viewChannelImage
                        .setImageResource(R.drawable.spotlight_big);
                viewChannelProgress.setVisibility(View.GONE);
            }

            viewChannelDetailsProgress.setVisibility(View.GONE);
            viewChannelLayout.setVisibility(View.VISIBLE);
        }

    }

	/**
	 * Handles the login started on TOKEN_EXPIRED, unless the activity is finishing. OK fetches the
	 * channel of the POI on screen again. USER_LOGGED_IN_OTHER_PHONE opens the login screen. Other
	 * codes do nothing.
	 */
	protected UserManager.LoginHandler loginHandler() {
		return new UserManager.LoginHandler() {

			@Override
			public void handleResponse(final LoginResponse response) {
				if (!isFinishing()) {
					switch (response.getResponseCode()) {
					case ResponseCode.OK:
						final GetChannelTask task = new GetChannelTask();
						// Stored so that a later populatePOIData cancels this retry as well.
						mChannelTask = task;
						String[] params = {mSpotlightItem.channelName};
						task.execute(params);
						break;
					case ResponseCode.USER_LOGGED_IN_OTHER_PHONE:
						Intent intent = new Intent(POIDetailsActivity.this,
								UserLoginActivity.class);

						startActivity(intent);
						break;
					}
				}
			}

		};
	}

	@Override
	public void onClick(View v) {
		if (mCurrentChannel != null) {
			switch (v.getId()) {
			case R.id.info_area: {
				Util.debug(TAG,
						"-- get channel info for: " + mCurrentChannel.name);
				final Intent channelInfoIntent = new Intent(
						POIDetailsActivity.this, ChannelInfoActivity.class);
				channelInfoIntent.putExtra("channelname",
						mCurrentChannel.name);
				startActivity(channelInfoIntent);
			}
				break;
			case R.id.launch_area: {
				mSpotlight.openChannel(this, mCurrentChannel.name,
                        mSpotlightItem.poiId,
						mSpotlightItem.latitude,
						mSpotlightItem.longitude);
			}
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		boolean isHighDensity = Util.isHighDensity(this);
		if (isHighDensity) {
			mIconSize = 90;
		} else {
			mIconSize = 60;
		}

		// CONTENT LOGIC
		switcher = new ViewSwitcher(this);
		// Two copies of the same layout let the switcher animate from the shown POI to the newly
		// filled one.
		viewCurrentLayout = (ViewGroup) View.inflate(this, R.layout.poi_details, null);
		viewOtherLayout = (ViewGroup) View.inflate(this, R.layout.poi_details, null);
		switcher.addView(viewCurrentLayout);
		switcher.addView(viewOtherLayout);

		popUpIn = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		popUpOut = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		popDownIn = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		popDownOut = AnimationUtils.loadAnimation(this, R.anim.push_down_out);

		addContentView(switcher, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// CONTENT LOGIC

		// -------------- Load spotlight item info --------------
		mSelectedUid = getIntent().getStringExtra(EXTRAS_UID);
		if (mSelectedUid == null) {
			// launch activity without Spotlight UID? do not
			// continue:-)
			Util.debug(TAG,
					"WARNING! Details activity does not have "
							+ "Spotlight UID extras. Can't start activity!");
			finish();
		} else {
			mShowFavoriteOnly = getIntent().getBooleanExtra(
					EXTRAS_SHOW_FAVORITE_ONLY, false);

			// Get spotlight item from proper Cursor:
			mSpotlight = SpotlightManager.getInstance();
			if (mShowFavoriteOnly) {
				mCursor = mSpotlight.getFavoriteCursorWithPosition(mSelectedUid);
			} else {
				mCursor = mSpotlight.getFilteredCursorWithPosition(mSelectedUid);
			}
			if (mCursor != null) {
				// Reads the row the returned cursor is on, without moving it.
				SpotlightItem spItem = SpotlightAlias.createObject(mCursor);
				if (SpotlightItem.TYPE_CLUSTER.equals(spItem.getType())) {
					mSpotlightItem = null;
					Util.debug(TAG, "here is the cluster");
					// A cluster has no details to show, so the activity closes as without a uid.
					mCursor.close();
					finish();
					return;
				} else {
					mSpotlightItem = (SpotlightPOI) spItem;
				}

			} else {
				throw new RuntimeException(
						"there isn't current poi in the DB");

			}

			// -------------- Load spotlight item info --------------

			populatePOIData(viewCurrentLayout);
			gestureDetector = gestureDetector();

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result;
		switch (id) {

		case MENU_FAVORITE:
			mSpotlight.setSpotlightFavorite(mSpotlightItem.uid, true);
			result = true;
			break;

		case MENU_UNFAVORITE:
			mSpotlight.setSpotlightFavorite(mSpotlightItem.uid, false);
			result = true;
			break;

		case MENU_VIEW_ON_MAP:
			startActivity(new Intent(this, OnePoiMapActivity.class).putExtra(
					"itemId", mSpotlightItem.uid));
			result = true;
			break;

		case MENU_HIDE_CHANNEL:
			SpotlightFilterManager.getInstance().excludeChannel(
					mSpotlightItem.channelName, mSpotlightItem.channelTitle,
					mSpotlightItem.categoryId);

			finish();

			result = true;
			break;

		case MENU_LAUNCH_CHANNEL:
			mSpotlight.openChannel(this, mSpotlightItem.channelName,
                    mSpotlightItem.poiId,
					mSpotlightItem.latitude,
					mSpotlightItem.longitude);
			result = true;
			break;
			
		case MENU_GOTO_AR:
			Intent i = new Intent(this, Spotlight3DActivity.class);
			// This flag ensures launching with CLEAR_TOP
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			result = true;
			break;

		case MENU_SHOUT:
			mSpotlight.shoutSpotlight(mSpotlightItem.channelName,
                    mSpotlightItem.poiId,
					mSpotlightItem.latitude,
					mSpotlightItem.longitude);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Set to null as well as closed, so onResume knows to request a new cursor.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		Util.debug(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();
		if (mSpotlight.isSpotlightFavorite(mSpotlightItem.uid)) {
			menu.add(0, MENU_UNFAVORITE, 0, R.string.unfavorite_spot)
					.setIcon(R.drawable.menu_save_spot);
		} else {
			menu.add(0, MENU_FAVORITE, 0, R.string.favorite_spot).setIcon(
					R.drawable.menu_save_spot);
		}

		menu.add(0, MENU_HIDE_CHANNEL, 0, R.string.hide_this_channel).setIcon(R.drawable.menu_hide_spot);
        menu.add(0, MENU_LAUNCH_CHANNEL, 0, R.string.open_channel).setIcon(R.drawable.menu_launch);
		
		menu.add(0, MENU_GOTO_AR, 0, R.string.menu_goto_ar).setIcon(
				R.drawable.menu_ar);

		menu.add(0, MENU_VIEW_ON_MAP, 0, R.string.view_map).setIcon(
				R.drawable.menu_view_on_map);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		if (mCursor == null || mCursor.isClosed()) {

			mSelectedUid = mSpotlightItem.uid;
			if (mShowFavoriteOnly) {
				mCursor = mSpotlight
						.getFavoriteCursorWithPosition(mSelectedUid);
			} else {
				mCursor = mSpotlight
						.getFilteredCursorWithPosition(mSelectedUid);
			}
			if (mCursor == null) {
				throw new RuntimeException(
						"there isn't current poi in the DB");

			}


		}

		Util.debug(TAG, "onResume()");
		super.onResume();

	}

	@Override
	public boolean onTouchEvent(final MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}

	/**
	 * Loads the row under the cursor into the hidden layout, swaps the layouts and sets the
	 * animations; the caller then flips the switcher. Returns false for fake uids and clusters,
	 * leaving the views and mSpotlightItem unchanged.
	 */
	public boolean switchPoi(Animation in, Animation out) {
		// Reads the row the fling method has just moved the cursor to.
		SpotlightPOI _spItem = (SpotlightPOI) SpotlightAlias
				.createObject(mCursor);

		if (SpotlightAlias.isFakeUid(_spItem.uid)) {
			return false;
		} else {
			if (!_spItem.getType().equals(SpotlightItem.TYPE_CLUSTER)) {
				// Set before populatePOIData, because that method reads mSpotlightItem.
				mSpotlightItem = _spItem;
				populatePOIData(viewOtherLayout);
				swapLayouts();

				switcher.setInAnimation(in);
				switcher.setOutAnimation(out);
				return true;
			} else {
				Util.debug(TAG, "here is the cluster");
				return false;
			}

		}

	}
}
