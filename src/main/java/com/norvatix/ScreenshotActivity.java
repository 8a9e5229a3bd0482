/*
 * Shows a screenshot loaded from the intent's data URI, labels it with the path extra and offers
 * to delete it through the content resolver or to share it through a chooser. When the
 * restartARView extra is set, leaving by delete or by back brings OneChannel3DActivity back to the
 * front. onStart re-reads the extras and decodes the image on every start.
 */
package com.norvatix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvatix.util.IOUtilities;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity which displays a screenshot and has the possibility to share it,
 * delete it or do nothing.
 */
public class ScreenshotActivity extends Activity {
	
	private static final String TAG = "ScreenshotActivity";

	private ImageView mScreenshot;
	
	private Button mDelete;
	
	private Button mShare;
	
	private Button mComments;
	
	/**
	 * String view at the bottom of screen displaying the path
	 * where the image is stored
	 */
	private TextView mPathLabel;
	
	/**
	 * If this flag is set then the AR view is brought back to front
	 * when leaving this activity
	 */
	private boolean restartARView;
	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenshot);
		mScreenshot = (ImageView) findViewById(R.id.screenshot);
		mDelete = (Button) findViewById(R.id.deleteButton);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Deletes the image at the intent's URI, so the same URI is used for showing,
				// sharing and deleting.
				Uri uri = getIntent().getData();
				getContentResolver().delete(uri, null, null);
				// Bring the AR view back to front if requested
				if (restartARView) {
					Intent arViewIntent = new Intent(ScreenshotActivity.this, OneChannel3DActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(arViewIntent);
				}
				finish();
			}			
		});
		mShare = (Button) findViewById(R.id.shareButton);
		// The "title" and "channel" extras must be present, because replace is called with them
		// and fails on null.
		mShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Bring up the sharing chooser for the screenshot
				Intent intent = getIntent();
				Uri uri = intent.getData();
				String channel = intent.getStringExtra("channel");
				String title = intent.getStringExtra("title");
				Intent share = new Intent(Intent.ACTION_SEND);
				// "%title%" in the subject resource is replaced by the title extra, and below,
				// "%name%" in the text resource by the channel extra.
				String subject = getString(R.string.screenshot_subject).replace("%title%", title);
				share.putExtra(Intent.EXTRA_SUBJECT, subject);
				// The image is shared by its content URI as a PNG stream, not copied.
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.setType("image/png");
				String comment = getString(R.string.screenshot_text).replace("%name%", channel);
				share.putExtra(Intent.EXTRA_TEXT, comment);
				startActivity(Intent.createChooser(share, getString(R.string.screenshot_chooser_title)));				
			}
		});
		mPathLabel = (TextView) findViewById(R.id.pathLabel);	
	}
	
	
	/**
	 * Back acts like leaving after a delete, returning to the AR view if requested, but keeps the
	 * image.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean ret;
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Bring the AR view back to front if requested
	    	if (restartARView) {
	    		Intent arViewIntent = new Intent(ScreenshotActivity.this, OneChannel3DActivity.class)
	    			.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(arViewIntent);
			}
	    	finish();
	    	ret = true;
	    	break;
	    default:
	        // Pass all the other keys on
	        ret = super.onKeyDown(keyCode, event);
	        break;
	    }
	    return ret;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	    Intent intent = getIntent();
	    Uri pictureUri = intent.getData();
	    // Read in onStart, so delete and back use the value from the most recent start; this key
	    // is the same string as Norvatix3DActivity.EXTRAS_RESTART_AR_VIEW.
	    restartARView = intent.getBooleanExtra("restartARView", false);
	    String path = intent.getStringExtra("path");
	    // The "path" extra must be present; it replaces "%path%" in the saved-as label.
	    mPathLabel.setText(getText(R.string.screenshot_saved_as).toString().replaceAll("%path%", path));
	    InputStream inputStream = null;
	    try {
	    	inputStream = getContentResolver().openInputStream(pictureUri);
	    	// If the stream cannot be decoded, the bitmap is null and the image view is left
	    	// without an image.
	    	Bitmap b = BitmapFactory.decodeStream(inputStream);
	    	mScreenshot.setImageBitmap(b);
	    } catch (IOException e) {
	    	Log.e(TAG, "Could not read screenshot image", e);
	    } finally {
	    	// Closed in finally, so the stream is closed whether decoding succeeds or throws.
	    	IOUtilities.closeStream(inputStream);
	    }
	}

}
