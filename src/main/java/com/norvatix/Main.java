/*
 * Startup activity: shows a camera preview with a waiting message layered over it, then decides
 * where the user goes. Without accepted terms it downloads localized terms text and opens
 * TermsActivity; cancelling finishes, accepting stores the flag and moves to login. login does a
 * silent login when a user is stored, and a manual login screen on rejected credentials; both
 * paths end in startApplication. That either loads the channel named by the launch URI, or
 * initialises bookmarks, checks updates and categories, and then offers an upgrade dialog or opens
 * the gallery. The running flag, set in onResume and cleared in onPause, keeps gallery launches to
 * the resumed state.
 */
package com.norvatix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatix.data.category.CategoryManager;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHelper;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.ui.dialog.SmartDialog;
import com.norvatix.util.HttpManager;
import com.norvatix.util.UpdateHelper;
import com.norvatix.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

/**
 * Main entry point. Holds the camera preview (illogical but should work) and
 * hands everything over to the channel manager. If no channel manager could
 * handle the incoming request (probably start up) a stream activity is starting
 * 
 */
public class Main extends DestroyInformerHelper {
	private static final String TAG = Util.generateTAG(Main.class);

	private static final int SUBACTIVITY_LOGIN = 1;

	private static final int SUBACTIVITY_TERMS = 3;

	private static final int MIN_SHOW_TIME = 2000;

	private static final int DELAY_AFTER_READY = 1000;

	private static final String API_LANG = "<lang>";

	/**
	 * The placeholder is replaced in TermsLoader with the language code, e.g.
	 * "/terms/DE/terms0.9.html".
	 */
	private static final String TERM_PATH = "/terms/" + API_LANG + "/terms0.9.html";

	private ChannelManager mChannelManager;

	/**
	 * When true, onCreate skips login and onResume goes to the gallery; onResume resets it after
	 * each resume.
	 */
	private boolean showingGpsSettings = false;

	private Handler mHandler;

	private Preview mPreview;

	private Dialog mCurrentDialog = null;

	private TextView viewMessage;

	private long startTime;

	private UpdateHelper updateHelper;

	private UserManager userManager;

	/**
	 * Removes the saved channel name key; commit writes it synchronously before startup continues.
	 */
	private void clearRestorePoints() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.remove("restorepoint.channelname");
		prefEditor.commit();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// User management
	// ///////////////////////////////////////////////////////////////////////////

	private UserManager getUserManager() {
		// Created lazily and then reused, so login and the response handling share one instance.
		if (userManager == null) {
			userManager = new UserManager(this);
		}

		return userManager;
	}

	private void login() {
		if (getUserManager().isUserSet()) {
			Util.debug(TAG, "user is set, proceeding to do a silent login");
			getUserManager().login(loginHandler());
		} else {
			startApplication();
		}
	}

	private UserManager.LoginHandler loginHandler() {
		return new UserManager.LoginHandler() {

			@Override
			public void handleResponse(LoginResponse response) {
				// Responses arriving after the activity started finishing are ignored, so nothing
				// is launched once it is leaving.
				if (!isFinishing()) {
					switch (response.getResponseCode()) {
					case ResponseCode.OK:
						startApplication();
						break;

					// login rejected, ask the user for credentials
					case ResponseCode.INVALID_USERNAME_PASSWORD:
					case ResponseCode.USER_LOGGED_IN_OTHER_PHONE:
						manualLogin();
						break;

					// A suspended account only gets a toast; no further navigation happens,
					// leaving the waiting screen up.
					case ResponseCode.ACCOUNT_SUSPENDED:
						Toast.makeText(Main.this, R.string.account_suspended, Toast.LENGTH_LONG).show();
						break;

					// Unexpected codes are logged but still start the application, as with OK.
					default:
						Util.warn(TAG, "Login response was unexpected: " + response.getResponseCode() + " - "
								+ response.getResponseMessage());
						startApplication();
						break;
					}
				}
			}
		};

	}

	private void manualLogin() {
		Intent loginIntent = new Intent(this, UserLoginActivity.class);
		startActivityForResult(loginIntent, SUBACTIVITY_LOGIN);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Application starter
	// ///////////////////////////////////////////////////////////////////////////

	private void startApplication() {
		// The intent's data URI is set when the app is opened through a link; plain launches have
		// none and take the update-check path.
		Uri uri = getIntent().getData();

		if (uri != null) {
			new LoadChannelTask().execute(uri);
		} else {
			new CheckUpdateTask().execute();
		}
	}

	private void startAr() {
		Intent arIntent = new Intent(this, OneChannel3DActivity.class);
		startActivity(arIntent);
		finish();
	}

	private boolean running = false;

	/**
	 * While paused, the gallery is not started; the activity finishes either way.
	 */
	private void startGallery() {
		if (running) {
			startActivity(new Intent(this, ChannelGallery.class));
		}
		finish();
	}

	private void startChannelDetails() {
		Intent detailsIntent = new Intent(this, ChannelInfoActivity.class);
		detailsIntent.putExtra("useCurrentChannel", true);
		startActivity(detailsIntent);
		finish();
	}

	private void startStream() {
		Intent galleryIntent = new Intent(this, ChannelGallery.class);

		if (running) {
			startActivity(galleryIntent);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The terms screen decides between finishing and login; every other request code,
		// including the login screen, continues to startApplication whatever its result code.
		switch (requestCode) {
		case SUBACTIVITY_TERMS:
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				ChannelManager.getChannelManager(this).setTermsAccepted(true);
				login();
			}
			break;

		default:
			finishActivity(requestCode);
			startApplication();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a Preview view and place it as the contents of our activity.
		mPreview = new Preview(this);

		// The preview fills the content first, then the waiting layout is added on top; the
		// message view is looked up afterwards because it lives in that added layout.
		setContentView(mPreview);

		// Remove previously saved restore points to avoid unexpected startups
		clearRestorePoints();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewRoot = inflater.inflate(R.layout.waiting, (ViewGroup) findViewById(R.id.rotateLayout));
		addContentView(viewRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		startTime = System.currentTimeMillis();
		mHandler = new Handler();

		mChannelManager = ChannelManager.getChannelManager(getApplicationContext());
		App.getInstance().initPreferences();
		updateHelper = new UpdateHelper(this);

		viewMessage = (TextView) findViewById(R.id.message);

		// Refresh icon cache
		App.getInstance().getImageCache().clearCategoryIconCache();

		updateMessageText(R.string.details_loading);

		if (mChannelManager.isTermsAccepted()) {
			if (!showingGpsSettings) {
				login();
			}
		} else {
			updateMessageText(R.string.main_showing_terms);
			new TermsLoader().execute(TERM_PATH);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing a still-shown dialog before destruction keeps its window from outliving the
		// activity.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
		}

		super.onDestroy();

	}

	@Override
	protected void onPause() {
		running = false;
		// The camera is stopped and released on pause and the field set to null, so a second pause
		// skips the release.
		if (mPreview != null) {
			if (mPreview.mCamera != null) {
				mPreview.mCamera.stopPreview();
				mPreview.mCamera.release();
				mPreview.mCamera = null;
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;

		// Returning from the GPS settings screen goes straight to the gallery.
		if (showingGpsSettings) {
			startGallery();
		}

		showingGpsSettings = false;
	}

	class CheckUpdateTask extends AsyncTask<Void, Integer, Void> {
		UpdateHelper.Version newVersion = null;

		@Override
		protected Void doInBackground(Void... arg0) {

			// Bookmark channels are initialised only while the manager reports them uninitialised;
			// progress ids reach the message view through onProgressUpdate.
			if (!mChannelManager.bookmarksInitialized) {
				publishProgress(R.string.main_init_favorites);
				mChannelManager.initializeBookmarkChannels();
			}

			publishProgress(R.string.main_check_updates);

			// Clean up cached spotlights
			SpotlightManager.getInstance().cleanUp();

			// newVersion stays null when no check is due, which later sends the user straight to
			// the stream.
			if (updateHelper.shouldCheck()) {
				publishProgress(R.string.main_check_updates);
				newVersion = updateHelper.checkUpdate();
			}

			CategoryManager catman = App.getInstance().getCategoryManager();

			// Categories are downloaded only when the category manager reports they need it; this
			// runs before onPostExecute decides where to go.
			if (catman.needUpdate()) {
				publishProgress(R.string.main_downloading_categories);
				catman.downloadAndSaveCategories();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateMessageText(R.string.main_ready);

			// With no update, the stream starts directly. Otherwise accepting opens the target URI
			// without finishing, and declining continues to the stream. A finishing activity shows
			// no dialog.
			if (newVersion == null) {
				startStream();
			} else if (!isFinishing()) {
				mCurrentDialog = new AlertDialog.Builder(Main.this).setTitle(R.string.upgrade)
						.setMessage(newVersion.features)
						.setPositiveButton(R.string.upgrade_pos, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Start install
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVersion.target));
								mCurrentDialog = null;
								startActivity(intent);
							}
						}).setNegativeButton(R.string.upgrade_neg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mCurrentDialog = null;
								startStream();
							}
						}).create();
				mCurrentDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateMessageText(values[0]);
		}
	}

	class LoadChannelTask extends AsyncTask<Uri, Channel, Void> {
		Uri uri;

		String channelname;

		UpdateHelper.Version newVersion = null;

		@Override
		protected Void doInBackground(Uri... uris) {
			if (updateHelper.shouldCheck()) {
				newVersion = updateHelper.checkUpdate();
			}

			uri = uris[0];

			if (uri.getScheme().equals("norvatix")) {
				channelname = uri.getAuthority();

				// A norvatix link without an action gets action=refresh, which forces a POI update
				// in onProgressUpdate.
				if (TextUtils.isEmpty(uri.getQueryParameter("action"))) {
					Uri.Builder uriBuilder = uri.buildUpon();
					uriBuilder.appendQueryParameter("action", "refresh");
					uri = uriBuilder.build();
				}
			} else {
				// Other links carry the channel name in the path after /open/
				channelname = uri.getPath().replaceAll("/open/", "");
			}

			channelname = channelname.replaceAll("/", "");

			// The channel is handed to onProgressUpdate, which runs on the UI thread and makes
			// every navigation decision.
			Channel channel = mChannelManager.getChannel(channelname).channel;
			publishProgress(channel);
			return null;
		}

		@Override
		protected void onPreExecute() {
			updateMessageText(R.string.gallery_loading);
		}

		@Override
		protected void onProgressUpdate(Channel... values) {
			Channel channel = values[0];

			// No channel for that name shows a no-content message and falls back to the gallery.
			if (values[0] == null) {
				updateMessageText(R.string.details_no_content);
				startGallery();
			} else {
				updateMessageText(R.string.main_ready);
				mChannelManager.channelHandler.setCurrentChannel(values[0]);
				mChannelManager.setFilters(uri, mChannelManager.channelHandler.getCurrentChannel());

				String action = uri.getQueryParameter("action");

				if (action != null && action.equals("refresh")) {
					mChannelManager.channelHandler.forcePOIUpdate(true);
				}

				// A channel passing checkStatus opens the stream; otherwise a free channel opens
				// the 3D view and any other channel its details page.
				if (newVersion == null) {
					// No update, proceed
					if (ChannelHelper.checkStatus(Main.this, channel)) {
						startStream();
					} else if (ChannelHelper.isFree(channel)) {
						startAr();
					} else {
						startChannelDetails();
					}
				} else if (!isFinishing()) {
					mCurrentDialog = new AlertDialog.Builder(Main.this).setTitle(R.string.upgrade)
							.setMessage(newVersion.features)
							.setPositiveButton(R.string.upgrade_pos, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Start install
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVersion.target));
									mCurrentDialog = null;
									startActivity(intent);
								}
							}).setNegativeButton(R.string.upgrade_neg, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									mCurrentDialog = null;
									startStream();
								}
							}).create();
					mCurrentDialog.show();
				}
			}
		}
	}

	/**
	 * Posts to the message view, so the text changes on the UI thread whichever thread calls.
	 */
	public void updateMessageText(final int textId) {
		viewMessage.post(new Runnable() {

			public void run() {
				viewMessage.setText(textId);
			}
		});
	}

	public void updateMessageText(final String text) {
		viewMessage.post(new Runnable() {

			public void run() {
				viewMessage.setText(text);
			}
		});
	}

	class TermsLoader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Uri.Builder builder = new Uri.Builder();
			Locale l = Locale.getDefault();
			String lang = l.getLanguage().toUpperCase();

			// Only zh_CN exactly gives "ZH-CN"; every other Chinese locale gives "ZH-TW", and
			// other languages keep the bare code, e.g. en_US gives "EN".
			if ("ZH".equals(lang)) {
				if (Locale.SIMPLIFIED_CHINESE.equals(l)) {
					lang += "-CN";
				} else {
					lang += "-TW";
				}
			}

			String path = params[0].replace(API_LANG, lang);

			// Only the path is put in the URI; the host and port travel separately in HttpHost.
			builder.path(path);
			Util.debug(TAG, "Term:" + path);

			HttpGet req = new HttpGet(builder.build().toString());
			HttpHost host = new HttpHost("terms.example", 5984, "http");

			try {
				HttpResponse response = HttpManager.execute(host, req);
				HttpEntity entity = response.getEntity();
				StatusLine status = response.getStatusLine();

				if (status.getStatusCode() == HttpStatus.SC_OK) {
					InputStream in = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
					StringBuilder sb = new StringBuilder();
					String line = null;

					// readLine drops line terminators, so the returned text has its lines joined
					// with no breaks.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}

					return sb.toString();
				} else {
					Util.error(TAG, "bad status: " + status);
				}
			} catch (IOException e) {
				Util.error(TAG, "Error while loading terms/privacy", e);
			}

			// Null on a non-200 status or an IOException; onPostExecute treats it as no
			// connection.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Nothing is shown once the activity is finishing, avoiding a dialog or activity
			// launched over a closing screen.
			if (!isFinishing()) {
				if (result != null) {
					Intent termsIntent = new Intent(Main.this, TermsActivity.class);
					termsIntent.putExtra("terms", result);
					startActivityForResult(termsIntent, SUBACTIVITY_TERMS);
				} else {
					SmartDialog d = SmartDialog.createDialog(Main.this, getResources().getString(
							R.string.error_no_connection), 0);
					d.setProgressIcon(false);
					d.setHasCancelButton(true);
					// Dismissing the no-connection dialog, by any means, finishes the activity,
					// since startup cannot go on without terms.
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {

						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					d.show();
				}
			}
		}
	}

}
