/*
 * Keeps the points of interest (POIs) of one selected channel current around the device's
 * location, and tells registered listeners when the channel or its POIs change. A runnable on the
 * handler reschedules itself and uses elapsed time and distance moved to decide when to start a
 * background GetPOITask. That task fetches pages from the channel manager, filters and sorts them
 * by geodistance, and publishes each page into dataList. Location updates re-sort dataList, and
 * after fetches and moves checkAutoTrigger may launch one nearby POI action through the
 * auto-trigger listener. The chosen channel's name is saved in default shared preferences, and the
 * constructor starts a RestoreTask that reloads it.
 */
package com.norvatix.data.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norvatix.AudioActivity;
import com.norvatix.DetailsViewActivity;
import com.norvatix.R;
import com.norvatix.ResponseCode;
import com.norvatix.VideoActivity;
import com.norvatix.data.Action;
import com.norvatix.data.ImageCache;
import com.norvatix.data.POI;
import com.norvatix.data.POIsContainerHelper;
import com.norvatix.data.event.Event;
import com.norvatix.data.event.EventsCodes;
import com.norvatix.data.event.EventsManager;
import com.norvatix.util.CookieStore;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.StatusHelper;
import com.norvatix.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Handles the current channel and the fetching of its POIs.
 */
public class ChannelHandler extends POIsContainerHelper implements SensorHelper.SensorHelperListener {
	private static final String TAG = Util.generateTAG(ChannelHandler.class);

	/**
	 * Delay in milliseconds before auto triggers are checked again after a listener is set or a
	 * prompt is closed.
	 */
	private static final long AUTO_TRIGGER_WAIT_INTERVAL = 2000L;
	/**
	 * Retry delay in milliseconds of the refresh loop while the sensor helper reports no location.
	 */
	private static final long LOCATION_WAIT_INTERVAL = 3000L;

	/**
	 * Upper bound on the number of pages a single GetPOITask run will request.
	 */
	protected static final int MAX_PAGES = 10;

	/**
	 * Meters; locationChanged ignores a move shorter than this from the last fetch location,
	 * skipping the status update and re-sort as well.
	 */
	protected static final long MIN_DISTANCE_TO_RECOMPUTE = 3;

	/**
	 * Cap on the POIs kept from one fetch run, also used as the starting capacity of its two list
	 * buffers.
	 */
	protected static final int POI_MAX = 90;

	/**
	 * Meters moved since the last fetch that allow an early refetch, in both the refresh runnable
	 * and locationChanged.
	 */
	private static final long POI_REFRESH_DISTANCE = 100;
	private static final long POI_REFRESH_INTERVAL = 5 * 60 * 1000; // re-fetch
																	// every 5
																	// minutes
																	// (if we
																	// don't
																	// move from
																	// where we
																	// are)

	private static final long POI_REFRESH_MINTIME = 30 * 1000; // re-fetch every
																// 30 seconds if
																// we move at
																// least
																// POI_REFRESH_DISTANCE
																// meters

	private Location lastFetchLocation;

	/**
	 * Wall-clock milliseconds of the last completed fetch; set to -1 on a channel change or forced
	 * update so the elapsed time exceeds every refresh interval.
	 */
	private long lastFetchTime;

	/**
	 * Null until a channel is set or restored; the getters then return 0 or null.
	 */
	Channel mChannel;

	public final StatusHelper mStatus = new StatusHelper();

	protected final Context mContext;// in order for classes that
	// extends ChannelHandler to access
	protected final ChannelManager mChannelManager;

	/**
	 * Bound to the looper of the thread that builds this handler, so the refresh loop and every
	 * auto-trigger check run on that thread.
	 */
	protected final Handler mHandler = new Handler();

	protected final ImageCache mImageCache;

	/**
	 * At most one fetch runs at a time; the refresh runnable starts a new task only when this is
	 * null or finished.
	 */
	private GetPOITask mGetPOITask;

	/**
	 * Reset to null by every setCurrentChannel(channel) call, and set only by the two-argument
	 * overload.
	 */
	String mPoiId;

	/**
	 * Replaced whole by each published page, emptied on a channel change or a forced clear, and
	 * sorted in place by locationChanged.
	 */
	public POI[] dataList = null;

	/**
	 * Copied from the channel's showFilterOnLaunch; while true, start does not post the refresh
	 * runnable.
	 */
	public boolean mustShowFilters = false;

	/**
	 * Comparator for sorting the POIs by their geodistance from the current
	 * position
	 */
	protected final Comparator<POI> poiComparator;

	/**
	 * Runnable that periodically starts the GetPOITask when the data needs to
	 * be updated
	 */
	private Runnable checkPOIRunnable;

	/**
	 * Keys are the channel name, "_" and the POI id, so each POI auto-triggers at most once until
	 * setCurrentChannel clears the set.
	 */
	protected HashSet<String> autoTriggerHistory = new HashSet<String>(); // to
																			// keep
																			// track
																			// of
																			// the
																			// autotrigger
																			// history

	private ArrayList<ChannelHandlerListener> mListeners = new ArrayList<ChannelHandlerListener>();

	/**
	 * Read and replaced only while holding mRestoreTaskSync.
	 */
	private RestoreTask mRestoreTask;

	/**
	 * True while an auto-trigger prompt is open; checkAutoTrigger does nothing until
	 * setShowingAutoTrigger(false) is called.
	 */
	private boolean isShowingAutoTrigger = false;

	/**
	 * While null, checkAutoTrigger returns before launching anything, so no POI is recorded in the
	 * history.
	 */
	private ChannelManager.AutoTriggerListener mAutoTriggerListener = null;

	private Object mRestoreTaskSync = new Object();

	/**
	 * Constructor
	 * 
	 * @param channelManager
	 *            the ChannelManager of which this handler is a child
	 * @param context
	 *            the context
	 */
	public ChannelHandler(final ChannelManager channelManager, final Context context) {
		Util.debug(TAG, "---------------------Enter ChannelHandler!");

		// The image cache is the channel manager's own instance, so the clears in
		// setCurrentChannel act on that shared cache.
		mContext = context;
		mChannelManager = channelManager;
		mImageCache = channelManager.mImageCache;

		poiComparator = new Comparator<POI>() {
			@Override
			public int compare(final POI object1, final POI object2) {
				// Nearest first, by integer subtraction; if either side is null the two compare as
				// equal. For example, 120 against 45 gives 75, so the 45 m POI sorts first.
				return (object1 != null) && (object2 != null) ? object1.geodistance - object2.geodistance : 0;
			}
		};

		checkPOIRunnable = new Runnable() {
			@Override
			public void run() {
				Util.debug(TAG, "checkPOIRunnable");
				final Location curLoc = mChannelManager.mSensorHelper.getCurrentLocation();

				// With no location there is nothing to fetch around, so it shows a waiting status
				// and polls again every 3 seconds.
				if (curLoc == null) {
					mStatus.setStatus((mContext.getText(R.string.status_waiting_location)));
					mHandler.postDelayed(this, LOCATION_WAIT_INTERVAL);
				} else {
					final long elapsed = System.currentTimeMillis() - lastFetchTime;
					// An early refetch needs more than 30 s elapsed and, if a previous fetch
					// location exists, more than 100 m moved; with none, time alone decides. For
					// example, 45 s and 150 m gives true, while 45 s and 20 m gives false and
					// waits for the 5-minute mark.
					boolean forceRefetch = elapsed > POI_REFRESH_MINTIME;
					if (forceRefetch) {
						if (lastFetchLocation != null) {
							final float distance = curLoc.distanceTo(lastFetchLocation);
							forceRefetch = distance > POI_REFRESH_DISTANCE;
						}
					}

					// After a channel change or forced update, lastFetchTime is -1, so elapsed is
					// huge and this branch is always taken.
					if (forceRefetch || (elapsed >= POI_REFRESH_INTERVAL)) {
						// While a fetch is still running no second task starts, but the loop is
						// still rescheduled below.
						if ((mGetPOITask == null) || (mGetPOITask.getStatus() == AsyncTask.Status.FINISHED)) {

							final Channel currentChannel = getCurrentChannel();

							if ((currentChannel != null) && currentChannel.authRequired) {
								final CookieStore cs = CookieStore.get();
								final String cookies = cs.getCookie(currentChannel.poiDomainURL);

								// An auth-required channel without a cookie for its POI domain
								// gets its auth page opened once; after that, fetching goes on and
								// the status shows that authentication is required.
								if ((cookies == null) || (cookies.length() == 0)) { // no
																					// cookie
																					// So
																					// we
																					// load
																					// the
																					// auth
																					// page
																					// and
																					// after
									// that, we will be a bit smarter (and try
									// fetching POIs instead of erroring)

									if (!currentChannel.triedAuthOnce) {
										Util.debug(TAG, "authRequired is true and no cookie found, opening authURL");
										// Set before launching so that the next pass falls through
										// to a normal fetch instead of reopening the page.
										currentChannel.triedAuthOnce = true;
										final Intent sendIntent = new Intent(mContext, DetailsViewActivity.class);
										sendIntent.putExtra("UrlToOpen", currentChannel.authURL);
										sendIntent.putExtra("Title", currentChannel.title + " - Home");

										// swapping to the details view kills the
										// camera, so ask for the AR view to be
										// restarted
										if (mChannelManager.activeViews.contains(ChannelManager.ChannelView.AR)) {
											sendIntent.putExtra("restartARView", true);
										}

										// Needed because starting an activity from a context that
										// is not an activity requires a new task.
										sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mContext.startActivity(sendIntent);
										// This return skips rescheduling, so the loop starts again
										// only when start, forcePOIUpdate or locationChanged posts
										// it.
										return; /* bail! */
									} else {
										Util.debug(TAG,
												"authRequired is true, no cookie found, already tried auth once");
										mStatus.setStatus((mContext
												.getText(R.string.status_authentication_required)));
									}
								}// otherwise mark us for refresh and continue
							}

							// A new task each time, since an AsyncTask instance can execute only
							// once.
							mGetPOITask = new GetPOITask();
							mGetPOITask.execute();
						}

						// Removing first keeps a single pending check, even if other code posted
						// the runnable meanwhile.
						mHandler.removeCallbacks(this);
						mHandler.postDelayed(this, POI_REFRESH_INTERVAL);
					} else { // not going to do refresh
						// Waits out the rest of the 5-minute interval; for example, after 60 s
						// elapsed the next check comes in 240 s, unless locationChanged posts one
						// sooner.
						final long wait = POI_REFRESH_INTERVAL - elapsed;
						mHandler.postDelayed(this, wait);
					}
				}
			}
		};

		// The restore runs at construction, so a channel can become current without any caller
		// setting it.
		_doRestore();
	}

	private void _doRestore() {
		final String channelName = _getChannelRestorePoint();

		if (null != channelName) {
			synchronized (mRestoreTaskSync) {
				// A pending restore is cancelled so that only the newest one can set the channel.
				if ((null != mRestoreTask) && !mRestoreTask.isCancelled()) {
					mRestoreTask.cancel(true);
				}
				mRestoreTask = new RestoreTask(channelName);
				mRestoreTask.execute();
			}
		}
	}

	private String _getChannelRestorePoint() {
		// Same key as _saveRestorePoint; null when no channel has been saved yet, and then no
		// restore task runs.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("restorepoint.channelname", null);
	}

	private void _saveRestorePoint(final String channelName) {
		final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEditor.putString("restorepoint.channelname", channelName);
		// commit writes synchronously before returning.
		prefsEditor.commit();

		Util.debug(TAG, "Restore point was saved: " + channelName);
	}

	/**
	 * Checks if any POI has autoTrigger action - if it does, launch it
	 */
	protected void checkAutoTrigger() {
		final POI[] allPOIs = getPOIs();
		// Skipped while a prompt is showing; getPOIs may be null before any data exists.
		if ((allPOIs != null) && !isShowingAutoTrigger) {

			for (final POI thisPOI : allPOIs) {

				// Uses getCurrentChannel, so the history is kept per channel name.
				final String thisPOIHistoryId = getCurrentChannel().name + "_" + thisPOI.id;

				for (final Action action : thisPOI.actions) {
					// An action fires only when it is flagged, the POI lies within its trigger
					// range in meters, and the POI has not yet triggered.
					if (action.autoTrigger && (thisPOI.geodistance <= action.autoTriggerRange)
							&& !autoTriggerHistory.contains(thisPOIHistoryId)) {
						try {
							Uri autoTriggerActionUri = null;
							Intent dvit = null;
							String autoTriggerDialogMessage = null;

							autoTriggerActionUri = Uri.parse(action.actionUri);

							// One specific URL prefix goes to the system as a view intent in a new
							// task instead of the in-app details view.
							if (action.actionUri.startsWith("http://m.trusted.cn/open/")) {
								dvit = new Intent(Intent.ACTION_VIEW, autoTriggerActionUri);
								dvit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							} else if ("http".equals(autoTriggerActionUri.getScheme())
									|| "https".equals(autoTriggerActionUri.getScheme())) {
								dvit = new Intent(mContext, DetailsViewActivity.class);
								dvit.putExtra("UrlToOpen", action.actionUri);
								dvit.putExtra("Title", thisPOI.title);
							} else if ("video".equals(autoTriggerActionUri.getScheme())) {
								final String videoUrl = autoTriggerActionUri.toString().replaceFirst("video://", "http://");
								dvit = new Intent(mContext, VideoActivity.class);
								dvit.setData(Uri.parse(videoUrl));

							} else if ("audio".equals(autoTriggerActionUri.getScheme())) {
								final String audioUrl = autoTriggerActionUri.toString().replaceFirst("audio://", "http://");
								dvit = new Intent(mContext, AudioActivity.class);
								dvit.setData(Uri.parse(audioUrl));
							} else {
								// the protocol type is not supported by
								// DetailsViewActivity, use an intent to let
								// another app try it
								dvit = new Intent(Intent.ACTION_VIEW, autoTriggerActionUri);
								dvit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}

							if (dvit == null) {
								return;
							}

							// The action type selects the per-type preference that decides whether
							// to launch, ask or skip.
							final String type = Action.getActionType(autoTriggerActionUri);
							if (mAutoTriggerListener == null) {
								return;
							}

							final String autoTriggerType = mChannelManager.getAutoTriggerAlwaysAllow(type);

							// This skips only this action, goes on to the next one, and records
							// nothing, so it is evaluated again on every check.
							if ("NEVER LAUNCH".equals(autoTriggerType)) {
								continue;
							} else if ("LAUNCH WITHOUT ASKING".equals(autoTriggerType)) {
								autoTriggerHistory.add(thisPOIHistoryId);
								mAutoTriggerListener.launchAutoTrigger(dvit, type, false);
								return;
							} else {
								// Any other preference value asks the user; further checks are
								// blocked until setShowingAutoTrigger(false) is called.
								setShowingAutoTrigger(true);
								autoTriggerDialogMessage = action.actionLabel;
								if (autoTriggerDialogMessage.length() < 10) { // pad
																				// short
																				// messages
									autoTriggerDialogMessage += "         ";
								}

								// Recorded before launch so the same POI cannot trigger again in
								// this channel.
								autoTriggerHistory.add(thisPOIHistoryId);
								mAutoTriggerListener.launchAutoTrigger(dvit, type, true);
							}
							// At most one trigger is launched per check.
							return; // break loop because it's a time sensitive
							// trigger!
						} catch (final Exception e) {
							// A failure is logged and the loop goes on to the next action and POI.
							Util.error(TAG, "DetailView-error launching activity for uri-" + action.actionUri, e);
						}
					}
				}
			}

		}
	}

	@Override
	public void clearFocusLock() {
		// The unlock event is logged only when a channel and a focused POI both exist, using the
		// POI's distance at that moment.
		if ((mChannel != null) && (focusData != null)) {
			EventsManager.getInstance().add(
					new Event(EventsCodes.POI_UNLOCK, mChannel.name, focusData.id, focusData.geodistance));
		}

		super.clearFocusLock();
	}

	@Override
	public void forcePOIUpdate(final boolean clearCurrentData) {
		Util.debug(TAG, "forcePOIUpdate - " + clearCurrentData);

		// Its onCancelled will finish the "POI" progress entry, and clearing the field lets the
		// runnable start a fresh task.
		if ((mGetPOITask != null) && (mGetPOITask.getStatus() != AsyncTask.Status.FINISHED)) { // if
			// we
			// are
			// currently
			// fetching,
			// cancel
			mGetPOITask.cancel(true);
			mGetPOITask = null;
		}

		if (clearCurrentData) {
			dataList = new POI[0];
			focusData = null;
		}
		clearFocusLock();

		// Makes the next runnable pass refetch at once, through the elapsed-time branch.
		lastFetchTime = -1; // so it will always update

		// With no active views nothing is posted; the next start call refetches because
		// lastFetchTime is still -1.
		if (mChannelManager.activeViews.size() > 0) {
			Util.debug(TAG, "adding checkPOI, in force update");
			mHandler.removeCallbacks(checkPOIRunnable);
			mHandler.post(checkPOIRunnable);
		}
	}

	@Override
	public int getBIWBackgroundColor() {
		return mChannel == null ? 0 : mChannel.biwBgColor;
	}

	public Channel getCurrentChannel() {
		if (mChannel == null) {
			Util.debug(TAG, "WARNING! There was not currect channel set!");
		}
		return mChannel;
	}

	/**
	 * Registers the listener, ignoring duplicates, before returning the current channel, which may
	 * be null.
	 */
	public Channel getCurrentChannel(final ChannelHandlerListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}

		return getCurrentChannel();
	}

	public String getCurrentPoi() {
		return mPoiId;
	}

	@Override
	public Bitmap[][] getCustomCiws() {
		return mChannel == null ? null : mChannel.getCustomCiws();
	}

	@Override
	public int getInnerColor() {
		return mChannel == null ? 0 : mChannel.outerColor;
	}

	@Override
	protected long getLastFetchTime() {
		return lastFetchTime;
	}

	/**
	 * Linear search by id over the current list; returns null when no POI matches.
	 */
	public POI getPOI(final String poiId) {
		for (final POI poi : dataList) {
			if (poi.id.equals(poiId)) {
				return poi;
			}
		}
		return null;
	}

	@Override
	public POI[] getPOIs() {
		return dataList;
	}

	@Override
	public int getScope() {
		return mChannel == null ? 0 : mChannel.scope;
	}

	@Override
	public boolean hasContent() {
		return mChannel != null;
	}

	@Override
	public void locationChanged(final Location lastLocation) {
		if (lastFetchLocation != null) {
			final float distanceToLast = lastLocation.distanceTo(lastFetchLocation);

			// If the distance to the last fetch location is less than
			// MIN_DISTANCE_TO_RECOMPUTE, don't update the POIs yet
			if (distanceToLast < MIN_DISTANCE_TO_RECOMPUTE) {
				// Returns before the status update and re-sort, so very small moves cost nothing.
				return;
			}

			// if we are viewing a channel
			if (distanceToLast > POI_REFRESH_DISTANCE) {
				if (mChannelManager.activeViews.size() > 0) {
					mHandler.removeCallbacks(checkPOIRunnable);
					mHandler.post(checkPOIRunnable);
				}
			}
		} else {
			// Before the first completed fetch, any location update posts the refresh check.
			if (mChannelManager.activeViews.size() > 0) {
				mHandler.removeCallbacks(checkPOIRunnable);
				mHandler.post(checkPOIRunnable);
			}
		}

		updateStatus();

		// This local refers to the same array as the field, so the in-place sort reorders the list
		// listeners read.
		final POI[] dataList = getPOIs();
		if (dataList != null) {
			for (int i = 0; i < dataList.length; i++) {
				// Geodistance is recomputed from the new location first, because the comparator
				// orders by it.
				dataList[i].calcutePosition(lastLocation);
			}

			Arrays.sort(dataList, poiComparator);

			// check the auto triggers on the UI thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					checkAutoTrigger();
				}
			});
		}
	}

	public void notifyDataChanged() {
		Util.debug(TAG, "notifyDataChanged(), listeners=" + mListeners.size());

		// Range and accuracy in the status are refreshed before listeners read the data.
		updateStatus();

		synchronized (mListeners) {
			for (final ChannelHandlerListener l : mListeners) {
				l.dataChanged();
			}
		}
	}

	public void notifyChannelsChanged() {
		Util.debug(TAG, "notifyChannelsChanged()");
		synchronized (mListeners) {
			for (final ChannelHandlerListener l : mListeners) {
				l.channelChanged();
			}
		}
	}

	public void registerListener(final ChannelHandlerListener listener) {
		Util.debug(TAG, "registerListener(" + listener + ")");
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void setAutoTriggerListener(final ChannelManager.AutoTriggerListener autoTriggerListener) {
		mAutoTriggerListener = autoTriggerListener;

		// A delayed check lets a newly attached listener get auto triggers without waiting for a
		// new location or fetch.
		if (autoTriggerListener != null) // ensure this always fires again when
		// a new activity instance starts
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkAutoTrigger();
				}
			}, AUTO_TRIGGER_WAIT_INTERVAL);
	}

	public void setCurrentChannel(final Channel channel) {
		// The caches, the old channel's custom ciws and focus are cleared only when the channel
		// really changes.
		if (channel != mChannel) {
			Util.debug(TAG, "channel to be set: " + (channel != null ? channel.name : null));
			mImageCache.clearPoiImageCache();
			mImageCache.clearModelCache();
			if (mChannel != null) {
				Util.debug(TAG, "mChannel: " + mChannel.name);
				mChannel.clearCustomCiws();
			}
			focusData = null;
			focusLock = false;
		}
		mPoiId = null;
		mChannel = channel;

		if (channel == null) {
			Util.debug(TAG, "WARNING!! NULL is setting as current channel!");
		} else {
			// Records the new channel's modified value in the image cache under its name.
			mImageCache.setChannelModified(channel.name, channel.modified);
			mChannel.initCustomCiws(mImageCache);

			mustShowFilters = mChannel.showFilterOnLaunch;
			// poiUpdatesEnabled is set to the opposite of showFilterOnLaunch.
			mChannel.poiUpdatesEnabled = !mChannel.showFilterOnLaunch; // show
																		// filters
																		// if
																		// show
																		// filter
																		// is
																		// true!

			_saveRestorePoint(channel.name);
		}
		// Runs even when the same channel is set again: data is dropped, a refetch is forced, the
		// auth retry is re-armed and the trigger history is cleared.
		lastFetchTime = -1;
		dataList = new POI[0];
		focusData = null;
		if (channel != null) {
			channel.triedAuthOnce = false;
		}
		autoTriggerHistory.clear();

	}

	public void setCurrentChannel(final Channel channel, final String poiId) {
		setCurrentChannel(channel);
		// Assigned after the call because setCurrentChannel(channel) always clears mPoiId.
		mPoiId = poiId;
	}

	@Override
	public void setFocus(final POI poi) {
		// With a channel set, the lock event reads poi.id and its distance, so poi must not be
		// null then.
		super.setFocus(poi);

		if (mChannel != null) {
			EventsManager.getInstance().add(
					new Event(EventsCodes.POI_LOCK, mChannel.name, poi.id, poi.geodistance));
		}
	}

	public void setShowingAutoTrigger(final boolean isShowing) {
		isShowingAutoTrigger = isShowing;

		// Closing a prompt schedules another check after 2 s so later triggers are not lost.
		if (!isShowing)
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkAutoTrigger();
				}
			}, AUTO_TRIGGER_WAIT_INTERVAL);

	}

	/**
	 * Starts the location and channel update checker
	 */
	public void start() {
		// elapsed is only logged here; whether to refetch is decided by the runnable.
		final long elapsed = System.currentTimeMillis() - lastFetchTime;

		Util.debug(TAG, "start, elapsed=" + elapsed);

		// While filters must be shown, start posts nothing.
		if (!mustShowFilters) {
			mHandler.removeCallbacks(checkPOIRunnable);
			mHandler.post(checkPOIRunnable);
		}
	}

	/**
	 * Stops the location and channel update checker
	 */
	public void stop() {
		Util.debug(TAG, "stop");

		// Removes only pending posts; a fetch already running goes on and still publishes its
		// results.
		mHandler.removeCallbacks(checkPOIRunnable);
	}

	public void unregisterListener(final ChannelHandlerListener listener) {
		Util.debug(TAG, "unregisterListener(" + listener + ")");
		synchronized (mListeners) {
			if (mListeners.contains(listener)) {
				mListeners.remove(listener);
			}
		}
	}

	public void updateStatus() {
		// Range comes from the channel scope, and accuracy is -1 when the sensor helper has none.
		mStatus.setRange(getScope());

		if (mChannelManager.mSensorHelper.hasAccuracy()) {
			mStatus.setAccuracy((int) mChannelManager.mSensorHelper.getCurrentAccuracy());
		} else {
			mStatus.setAccuracy(-1);
		}
	}

	/**
	 * Runs the paged fetch in the background and publishes each filtered, sorted page on the UI
	 * side, where onPostExecute records the fetch time and location.
	 */
	class GetPOITask extends AsyncTask<Void, POI, ChannelManager.POIResponse[]> {
		private Location curLoc;

		private GetPOITask() {
		}

		@Override
		public ChannelManager.POIResponse[] doInBackground(Void... arg0) {
			Util.debug(TAG, "GetPOITask.doInBackground");

			// Two buffers swap roles on each page to avoid new allocations.
			ArrayList<POI> pois = new ArrayList<POI>(POI_MAX);
			ArrayList<POI> next_pois = new ArrayList<POI>(POI_MAX);

			// Captured once, so every page is fetched and filtered around the same point, which
			// becomes lastFetchLocation.
			curLoc = mChannelManager.mSensorHelper.getCurrentLocation();

			if (curLoc != null) {
				final double lastLong = curLoc.getLongitude();
				final double lastLat = curLoc.getLatitude();

				int pageCounter = 0;
				int count;

				// The first request uses the pageKey of a fresh POIResponse; later requests use
				// the key returned by the previous page.
				ChannelManager.POIResponse pr = new ChannelManager.POIResponse();

				ArrayList<ChannelManager.POIResponse> errorResponses = new ArrayList<ChannelManager.POIResponse>();

				// we need to use the channel from
				// mChannel, to avoid threading issues
				// if this.mChannel changes while we
				// are fetching
				final Channel curChannel = getCurrentChannel();

				do {
					// list buffers for fetchPOI to use, to minimize object
					// allocations
					pr = mChannelManager.fetchPOI(curChannel, pois, pr.pageKey, lastLat, lastLong);

					// A null response ends the whole run with no result; onPostExecute still
					// records the fetch time and location.
					if (pr == null) {
						return null;
					} // we had network problems, bail completely

					// Only the first page's error is shown in the status; authentication errors
					// are also kept for onPostExecute.
					if ((pageCounter == 0) && (pr.errorCode != 0)) {
						if (pr.errorCode == ResponseCode.CHANNEL_AUTHENTICATION_REQUIRED) {
							errorResponses.add(pr);
						}

						final String msg = pr.errorString;
						mStatus.setError(msg);
					}

					for (final POI tmpPOI : pois) { // Create POIs with real
													// geodistance + offset

						if (next_pois.size() >= POI_MAX) {
							break;
						} // don't add more POIs than max

						if (tmpPOI != null) {
							tmpPOI.calcutePosition(curLoc);
							if (curChannel.flexibleRadius) {
								// With flexible radius and no positive server radius every POI is
								// kept; otherwise a POI is kept only when getDisplayPart for the
								// radius or scope is non-negative.
								if ((pr.radius <= 0) || (tmpPOI.getDisplayPart(pr.radius) >= 0)) {
									next_pois.add(tmpPOI);
								}
							} else if (tmpPOI.getDisplayPart(curChannel.scope) >= 0) {
								next_pois.add(tmpPOI);
							}
						}
					}

					// for flexible radius channels, we will grow the radius
					// based on the geodistance of the farthest poi
					Collections.sort(next_pois, poiComparator);

					if (curChannel.flexibleRadius) {
						if (pr.radius <= 0) {
							if (next_pois.size() > 0) {
								// Scope becomes 5% beyond the farthest kept POI, at least 30; a
								// farthest POI at 400 m gives 420, and one at 20 m gives 21,
								// raised to 30.
								curChannel.scope = (int) (next_pois.get(next_pois.size() - 1).geodistance * 1.05);
								if (curChannel.scope < 30) {
									curChannel.scope = 30;
								}
							}
						} else {
							curChannel.scope = pr.radius;
						}

						Util.debug(TAG, "Set flexible radius to " + curChannel.scope);
					}

					count = next_pois.size();

					// Sized to the kept count so toArray fills this array instead of allocating
					// another.
					final POI[] array = new POI[count]; // shrink to only what we need
					// The filtered list becomes pois for the next fetchPOI call, and the emptied
					// list becomes the next filter target.
					pois.clear();
					final ArrayList<POI> tmp = pois;
					pois = next_pois;
					next_pois = tmp;

					// Paging goes on while fewer than 90 POIs are kept, the server returned a next
					// page key, and fewer than 10 pages have been read.
					pageCounter++;

					publishProgress(pois.toArray(array));
				} while ((count < POI_MAX) && (pr.pageKey != null) && (pageCounter < MAX_PAGES));

				// Only authentication errors are returned; other errors already went to the
				// status.
				if (errorResponses.size() > 0) {
					return errorResponses.toArray(new ChannelManager.POIResponse[0]);
				} else {
					return null;
				}
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			// Clears the progress entry but leaves lastFetchTime alone, so the next check
			// refetches.
			mStatus.finishProgress("POI");
		}

		@Override
		protected void onPostExecute(ChannelManager.POIResponse[] results) {
			mStatus.finishProgress("POI");

			if (results != null) {
				for (final ChannelManager.POIResponse pr : results) {
					if (pr.errorCode == ResponseCode.CHANNEL_AUTHENTICATION_REQUIRED) {
						// Authentication failed, so we open the login page
						// once.

						final Channel currentChannel = getCurrentChannel();
						// The login page is opened only once per channel; later failures only show
						// the authentication status.
						if (!currentChannel.triedAuthOnce) {
							Util.debug(TAG, "errorCode=30, loading login page");

							currentChannel.triedAuthOnce = true;

							final Intent sendIntent = new Intent(mContext, DetailsViewActivity.class);
							sendIntent.putExtra("UrlToOpen", currentChannel.authURL);
							sendIntent.putExtra("Title", currentChannel.title + " - Home");

							if (mChannelManager.activeViews.contains(ChannelManager.ChannelView.AR)) {
								sendIntent.putExtra("restartARView", true);
							}

							sendIntent.setFlags(4096);
							mContext.startActivity(sendIntent);
							// Returning here skips recording the fetch time and location, so the
							// old values stay.
							return; /* bail! */
						} else {
							Util.debug(TAG, "authRequired is true, no cookie found, already tried auth once");
							mStatus.setStatus((mContext.getText(R.string.status_authentication_required)));
						}
					}
				}
			}

			// Stored as a copy of the location the fetch used, for later distance checks.
			lastFetchLocation = new Location(curLoc);
			lastFetchTime = System.currentTimeMillis();

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					checkAutoTrigger();
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Clears any earlier error and adds the "POI" progress entry that onPostExecute and
			// onCancelled finish.
			mStatus.setError(null);
			mStatus.addProgress("POI", mContext.getText(R.string.status_progress_get_results));
		}

		@Override
		public void onProgressUpdate(final POI... values) {
			Util.debug(TAG, "GetPOITask.onProgressUpdate - poi count = " + values.length);

			// Each page replaces the list instead of adding to it, so listeners always see the
			// latest page.
			dataList = values;

			// The count is put in place of the %num% placeholder of the status string.
			mStatus.setStatus(mContext.getText(R.string.status_results_found).toString()
					.replaceAll("%num%", Integer.toString(dataList.length)));

			notifyDataChanged();
		}
	}

	/**
	 * Loads the saved channel by name in the background and, on success, makes it the current
	 * channel.
	 */
	class RestoreTask extends AsyncTask<Void, Void, Void> {

		private String mChannelName;

		public RestoreTask(final String channelName) {
			mChannelName = channelName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (null != mChannelName) {
				final ChannelManager.ChannelResponse resp = mChannelManager.getChannel(mChannelName);

				// On success, setCurrentChannel also saves the restore point again and resets the
				// POI data.
				if (resp.isSuccessful()) {
					setCurrentChannel(resp.channel);
				}
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			synchronized (mRestoreTaskSync) {
				// Clearing the field under the lock tells _doRestore that no restore is pending.
				mRestoreTask = null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			synchronized (mRestoreTaskSync) {
				// Listeners are told the channel changed even when the lookup failed.
				notifyChannelsChanged();
				mRestoreTask = null;
			}
		}

	}

	/**
	 * Callbacks come from notifyChannelsChanged and notifyDataChanged, which call them while
	 * holding the listener-list lock.
	 */
	public interface ChannelHandlerListener {

		public void channelChanged();

		public void dataChanged();

	}
}
