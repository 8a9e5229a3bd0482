/*
 * Plays the video whose URI arrives as the intent's data, with a MediaController, showing a
 * loading dialog (id 0) until the player is prepared. Playback ends through completion, cancelling
 * the loading dialog, or the back key, and each path finishes the activity. On each path, when the
 * "restartARView" extra is true, OneChannel3DActivity is first brought back to the front. The
 * extra and the URI are read in onStart rather than onCreate, so they are applied again each time
 * the activity becomes visible.
 */
package com.norvatix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.norvatix.util.Util;

public class VideoActivity extends Activity implements DialogInterface.OnCancelListener {
  public static final String TAG = Util.generateTAG(VideoActivity.class); 
  
  VideoView videoView;
  /**
   * Set in onStart from the "restartARView" extra; false when the extra is missing.
   */
  private boolean restartARView;

  @Override
  public void onCancel(DialogInterface dialog) {
    videoView.stopPlayback();
    
    if(restartARView) {
      // REORDER_TO_FRONT moves an existing instance of the 3D activity to the top of the task
      // instead of stacking a new copy.
      Intent intent = new Intent(this, OneChannel3DActivity.class).setFlags(
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      
      startActivity(intent);
    }
    
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Util.debug(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video);
    videoView = (VideoView) findViewById(R.id.video);
    
    // onStart sets another completion listener, which replaces this one because VideoView keeps a
    // single listener.
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        if(restartARView) {
          Intent intent = new Intent(VideoActivity.this, OneChannel3DActivity.class).setFlags(
              Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          
          startActivity(intent);
        }        
        finish();
      }
    });
    
    // The false argument hides the fast-forward and rewind buttons.
    MediaController mc = new MediaController(this, false);
    videoView.setMediaController(mc);
    
    Util.debug(TAG, "onCreate finished");
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Util.debug(TAG, "onCreateDialog");
    
    // Only id 0 produces a dialog; any other id returns null.
    ProgressDialog dialog = null;
    switch(id) {
      case 0:
        dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.video_loading));
        // Cancelling the loading dialog, e.g. with back, calls onCancel, which stops playback and
        // leaves the screen.
        dialog.setOnCancelListener(this);
        break;
    }
    return dialog;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    
    if(keyCode == KeyEvent.KEYCODE_BACK) {
      videoView.stopPlayback();
      if(restartARView) {
        Intent intent = new Intent(this, OneChannel3DActivity.class).setFlags(
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
      }
      finish();
      // Back is consumed here so the default handling does not run a second time after finish().
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }
  
  @Override
  protected void onStart() {
    Util.debug(TAG, "onStart");
    super.onStart();
    
    restartARView = getIntent().getBooleanExtra("restartARView", false);
    
    Uri videoUrl = getIntent().getData();
    Util.debug(TAG, videoUrl.toString());
    videoView.setVideoURI(getIntent().getData());
    
    // Shown before start() so the wait for preparation is visible; the prepared listener below
    // dismisses it.
    showDialog(0);
    
    videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
        dismissDialog(0);
      }
    });
 
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
        videoView.stopPlayback();
        
        if(restartARView) {
          Intent intent = new Intent(VideoActivity.this, OneChannel3DActivity.class).setFlags(
              Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          startActivity(intent);
        }
        finish();        
      }
    });
    
    // VideoView keeps this start request and begins playing once the player is prepared.
    videoView.start();
    Util.debug(TAG, "onStart finished");
  }

}
