/*
 * Shows a web page in a WebView and turns some links into app actions: video and audio schemes
 * open player activities, channel links switch or filter the current channel, and other non-http
 * links go to an outside viewer. The launch intent supplies the URL, an optional title and a
 * restartARView flag. When that flag is set, leaving through the back key, the return page or a
 * channel switch reorders OneChannel3DActivity to the front before finishing. A progress panel
 * follows page loading, and cookie syncing is started in onResume and stopped in onPause.
 */
package com.norvatix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.Util;

public class DetailsViewActivity extends Activity {
	private static final String TAG = "DetailsViewActivity";
	// Views
	private WebView mWebView;
	private View mLoadingPanel;
	private ProgressBar mLoadingProgress;
	/**
	 * Target URL from the launch intent, kept so that a finished load of DUMMY_URL can be followed
	 * by loading it.
	 */
	private String mCurrentUrl = null;
	private final WebViewClient mWebViewClient = new CustomWebViewClient();
	/**
	 * Read from the "restartARView" extra; when true, leaving this screen brings
	 * OneChannel3DActivity to the front with FLAG_ACTIVITY_REORDER_TO_FRONT instead of just
	 * finishing.
	 */
	private boolean restartARView = false;
	
	// Constants
	public static final String EXTRAS_URL_TO_OPEN = "UrlToOpen";
	public static final String EXTRAS_TITLE = "Title";
	/**
	 * When a page load ends on this address, the URL in mCurrentUrl is loaded next.
	 */
	private static final String DUMMY_URL = "http://localhost/";
	
	class CustomWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Util.debug(TAG, "onPageFinished - " + url);
			
			// Reaching the return page ends the screen: POIs are forced to refresh and, with
			// restartARView, the AR view is reordered to the front, getting the fixzorder extra in
			// landscape.
			if (url.startsWith("http://m.channelhost.example/media/getbacktoapp.html")) {
				ChannelManager cm = ChannelManager.getChannelManager(DetailsViewActivity.this);
				cm.channelHandler.forcePOIUpdate(true);
				if(restartARView) { 
					Intent i = new Intent(DetailsViewActivity.this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
						i.putExtra("fixzorder", true);
					
					}
					startActivity(i);
				}
				finish();
			} else {
				// Cookies from the finished page are written out before the view is made visible.
				CookieSyncManager.getInstance().sync();
			    super.onPageFinished(view, url);
			    view.setVisibility(View.VISIBLE);
			    if (url != null) {
				    // Only the dummy page triggers the follow-up load, so the real page finishing
				    // here does not load itself again.
				    if( mCurrentUrl != null  && DUMMY_URL.equals(url)){
				        Util.debug(TAG, "begin loading url - " + mCurrentUrl);
				        view.loadUrl(mCurrentUrl);
				    }
			    }
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error, whatever its code, shows the same no-connection toast and leaves the
			// page as it is.
			Toast.makeText(DetailsViewActivity.this, R.string.error_no_connection, Toast.LENGTH_SHORT).show(); 
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				Util.debug(TAG, "shouldOverrideUrlLoading - " + url);
				
				// Links starting with http, including https, return false so the WebView loads
				// them itself; the channel-open prefix is the one exception.
				if(url.startsWith("http") && !url.startsWith("http://m.channelhost.example/open/")){
					return false;
				}
				
				if(url.startsWith("video://")){
					String videoUrl = url.replaceFirst("video://", "http://");
					Intent intent = new Intent(view.getContext(), VideoActivity.class);
					intent.setData(Uri.parse(videoUrl));
					view.getContext().startActivity(intent);
					return true;
				}
				
				if(url.startsWith("audio://")){
					String audioUrl = url.replaceFirst("audio://", "http://");
					Intent intent = new Intent(view.getContext(), AudioActivity.class);
					intent.setData(Uri.parse(audioUrl));
					view.getContext().startActivity(intent);
					return true;
				}
				
				if (url.startsWith("http://m.channelhost.example/open/") || url.startsWith("norvatix://")) {
		        	Uri uri = Uri.parse(url.replace("http://m.channelhost.example/open/","norvatix://"));
					String channelName = uri.getAuthority();
					
					ChannelManager cm = ChannelManager.getChannelManager(DetailsViewActivity.this);
					Channel c = cm.channelHandler.getCurrentChannel();
					// If the link names the channel that is already current, only the URI's
					// filters are applied and the screen closes; otherwise LoadNewChannelTask
					// fetches the channel off the main thread.
					if(c != null && c.name.equals(channelName)) { 
						cm.setFilters(uri, c);
						cm.channelHandler.forcePOIUpdate(true);
						if(restartARView) { 
							Intent i = new Intent(DetailsViewActivity.this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
								i.putExtra("fixzorder", true);
							
							}
							startActivity(i);
						}
						finish();
						return true;
					}  
					LoadNewChannelTask loadTask = new LoadNewChannelTask();
					loadTask.execute(uri); 
				} else {
				   // Any other scheme goes to the system as ACTION_VIEW in a new task.
				   Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				   i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   Intent.createChooser(i, "Choose application");
				   view.getContext().startActivity(i); 
				}
			}  catch (Exception e) { 
				Util.debug(TAG, "DetailView-error launching activity for uri-" + url);
			}
			return true;
		}
	}

	/**
	 * Fetches a channel named by the link's authority in the background under a cancellable
	 * progress dialog, then makes it current, applies the link's filters, forces a POI refresh and
	 * closes the screen.
	 */
	class LoadNewChannelTask extends AsyncTask<Uri, Void, Channel> implements
			DialogInterface.OnCancelListener {
		ProgressDialog dialog;
		ChannelManager channelManager;
		Uri uri;

		@Override
		protected Channel doInBackground(Uri... params) {
			// uri and channelManager are stored in fields so onPostExecute can reuse them.
			uri = params[0];
			channelManager = ChannelManager
					.getChannelManager(DetailsViewActivity.this);
			String channelName = uri.getAuthority();
			return channelManager.getChannel(channelName).channel;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Backing out of the dialog cancels the task with interruption, so onPostExecute is
			// not called and the screen stays open.
			cancel(true);
		}

		@Override
		protected void onPostExecute(Channel result) {
			dialog.dismiss();

			// With a null channel the dialog is still dismissed and the web page stays in place.
			if (result != null) {
				channelManager.channelHandler.setCurrentChannel(result);
				channelManager.setFilters(uri, result);
				channelManager.channelHandler.forcePOIUpdate(true);
				// Unlike the other exits, no fixzorder extra is added here.
				if(restartARView) { 
					Intent i = new Intent(DetailsViewActivity.this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DetailsViewActivity.this);
			CharSequence loadingString = getResources().getText(
					R.string.details_loading);
			dialog.setMessage(loadingString);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(this);
			dialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Util.debug(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		this.mWebView = (WebView)this.findViewById(R.id.webview);
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		this.mLoadingPanel = this.findViewById(R.id.loadingPanel);
		this.mLoadingProgress = (ProgressBar) this.findViewById(R.id.loadingProgress);
		this.mLoadingProgress.setIndeterminate(false);
		this.mLoadingProgress.setMax(100);
		this.mLoadingProgress.setProgress(0);
		Intent intent = this.getIntent();
		restartARView = intent.getBooleanExtra("restartARView", false);
		String title = intent.getStringExtra(EXTRAS_TITLE);
		if(title != null) {
			this.setTitle(title);
		}
		this.mCurrentUrl = intent.getStringExtra(EXTRAS_URL_TO_OPEN);
		this.mWebView.setWebViewClient(this.mWebViewClient);
		this.mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				DetailsViewActivity.this.mLoadingProgress.setProgress(progress);
				// The panel hides only at 100 percent and shows again for any lower value, so each
				// new load brings it back.
				if (progress == 100) {
					DetailsViewActivity.this.mLoadingPanel.setVisibility(View.GONE);
				} else {
					DetailsViewActivity.this.mLoadingPanel.setVisibility(View.VISIBLE);
				}
			}
			
		});
		this.mWebView.loadUrl(this.mCurrentUrl);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes this screen rather than stepping back through WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(restartARView) { 
				// bring the AR view back to front
				Intent i = new Intent(this, OneChannel3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
					i.putExtra("fixzorder", true);
				}
				startActivity(i);
			} 
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		Util.debug(TAG, "onPause");
		// Cookie syncing runs only between onResume and onPause.
		CookieSyncManager.getInstance().stopSync();	
		super.onPause();
	}

	@Override
	protected void onResume() {
		Util.debug(TAG, "onResume");
		CookieSyncManager.getInstance().startSync();
		super.onResume();		
	}

}
