/*
 * Plays audio from the intent's data URI. onStart shows a loading state and runs MediaLoader,
 * which creates the MediaPlayer off the UI thread and hands it back through publishProgress.
 * onProgressUpdate then runs on the UI thread, where it either shows an error dialog or wires
 * listeners, reveals the controls and starts playback. The updateProgress runnable redraws
 * position and buffer while playing. onPause only pauses, onStop releases the player, and the
 * cancel, Home/Menu and completion paths finish the activity; the mediaPlayer and buffer fields
 * are shared by all of these.
 */
package com.norvatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Audio player for the URI passed in the intent
 */
public class AudioActivity extends Activity implements DialogInterface.OnCancelListener {
    /**
     * Stays null until MediaLoader delivers a player, stays null if creation failed, and is null
     * again once onStop has released it. Every use checks for null first.
     */
    private MediaPlayer mediaPlayer = null;

    private ImageButton btnPlay;
    private SeekBar timeline;
    /**
     * Buffered position in milliseconds, the same unit as the timeline's max. The buffering
     * listener writes it and updateProgress draws it as secondary progress.
     */
    private int buffer = 0;

    private TextView current;
    private TextView duration;

    /**
     * Created in onCreate on the UI thread, so runnables posted to it run there and can touch the
     * views.
     */
    private Handler handler;

    @Override
    public void onCancel( DialogInterface dialog ) {
        if( mediaPlayer != null )
            mediaPlayer.stop(); 
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        setContentView(R.layout.audio);

        //
        // Play/Pause button
        //

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mediaPlayer != null ) {
                    // Pausing lets the progress loop end at its next tick. Starting must post
                    // updateProgress again, because the loop stops whenever the player is not
                    // playing.
                    if( mediaPlayer.isPlaying() ) {
                        mediaPlayer.pause();
                        btnPlay.setImageResource( android.R.drawable.ic_media_play );
                    } else {
                        mediaPlayer.start();
                        handler.post( updateProgress );
                        btnPlay.setImageResource( android.R.drawable.ic_media_pause );
                    }
                }
            }});
        btnPlay.setEnabled(false);

        //
        // Timeline
        //

        timeline = (SeekBar) findViewById(R.id.timeline);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
            }

            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Only user drags seek. setProgress calls from updateProgress also reach this
                // listener with fromUser false, so they are not fed back into the player.
                if( fromUser ) {
                    if( mediaPlayer != null )
                        mediaPlayer.seekTo(progress);
                }

            }});
        timeline.setEnabled(false);

        //
        // Duration
        //

        current = (TextView) findViewById(R.id.currentPosistion);
        duration = (TextView) findViewById(R.id.duration);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;

        // HOME and MENU fall through to default with processed true, so they stop playback, finish
        // and report the key as handled. Every other key goes to the superclass.
        switch( keyCode ) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
                processed = true;
                if( mediaPlayer != null )
                    mediaPlayer.stop();
                finish();
            default:
                if( !processed )
                    return super.onKeyDown(keyCode, event); 
                
        }

        return processed;
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Only pauses here; the player stays allocated until onStop.
        if( mediaPlayer != null && mediaPlayer.isPlaying() ) {
            mediaPlayer.pause();
        }
    }

	@Override
    protected void onStart() {
        super.onStart();

        // Each start shows the loading indicator, hides the controls and loads a new player,
        // because onStop released the previous one.
        findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.status).setVisibility(View.VISIBLE);

        btnPlay.setVisibility(View.GONE);
        timeline.setVisibility(View.GONE);
        current.setVisibility(View.GONE);
        duration.setVisibility(View.GONE);

        new MediaLoader().execute( getIntent().getData() );
	}

    @Override
    protected void onStop() {
        super.onStop();
        // onStart loads a fresh player, so this one is released here.
        if( mediaPlayer != null ) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if( mediaPlayer != null) {
                // Position in whole seconds, shown as mm:ss. For example, 125400 ms gives 125 s,
                // which is 02:05.
                int d = mediaPlayer.getCurrentPosition() / 1000;
                current.setText( String.format("%02d:%02d", d / 60, d % 60) );
                // Milliseconds, matching the max set from getDuration.
                timeline.setProgress( mediaPlayer.getCurrentPosition() );

                timeline.setSecondaryProgress( buffer );

                if( mediaPlayer.isPlaying() ) {
                    // Reschedules itself every 500 ms only while playing. After a pause, stop or
                    // end the loop dies, and anything that resumes playback has to post it again.
                    handler.postDelayed( this, 500 );
                }
            }
        }

    };

    /**
     * Asynchronous task that creates a media player for the given URI
     */
    class MediaLoader extends AsyncTask<Uri, MediaPlayer, Void> {

        @Override
        protected void onPreExecute() {
// Timeline and start/stop disabled until the player is ready
        }

        @Override
        protected Void doInBackground( Uri... params ) {
            // MediaPlayer.create prepares the player synchronously, which is why it runs on the
            // worker thread; it returns null when no player can be created.
            MediaPlayer result = MediaPlayer.create(AudioActivity.this, params[0]);

            // Passes the player, or null, to onProgressUpdate on the UI thread, where the field
            // and views are updated.
            publishProgress( result );

            return null;
        }

        @Override
        protected void onProgressUpdate( MediaPlayer... values ) {

            // Assigned before the null check, so a failed load leaves the field null, and every
            // handler above checks for that.
            mediaPlayer = values[0];

            if( mediaPlayer == null ) {
                // OK cancels the dialog, and the cancel listener finishes the activity, so both OK
                // and back close the player screen.
                new AlertDialog.Builder( AudioActivity.this )
                    .setCancelable( true )
                    .setTitle( getText(R.string.audio_error_title) )
                    .setMessage( getText(R.string.audio_error) )
                    .setPositiveButton( getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener( new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            AudioActivity.this.finish();
                        }
                    })
                    .show();
            } else {
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate( MediaPlayer mp, int percent ) {
                        // Converts percent into milliseconds of the duration, dividing first. For
                        // example, 125430 ms at 40 percent gives 1254 * 40 = 50160.
                        buffer = mp.getDuration()/100 * percent;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        btnPlay.setImageResource( android.R.drawable.ic_media_play );
                        // The end of playback closes the activity instead of leaving it at the
                        // last position.
                        AudioActivity.this.finish();
                    }
                });

                //
                // Timeline
                //

                timeline.setMax( mediaPlayer.getDuration() );
                timeline.setEnabled(true);
                timeline.setVisibility(View.VISIBLE);

                //
                // Play/Pause button
                //
                
                btnPlay.setImageResource( android.R.drawable.ic_media_pause );
                btnPlay.setEnabled(true);
                btnPlay.setVisibility(View.VISIBLE);

                // Remove progress indicator
                
                findViewById(R.id.progressLoading).setVisibility(View.GONE);
                findViewById(R.id.status).setVisibility(View.GONE);

                //
                // Duration
                //

                int d = mediaPlayer.getDuration() / 1000;
                duration.setText( String.format("%02d:%02d", d / 60, d % 60) );
                duration.setVisibility(View.VISIBLE);
                // Reuses the mm:ss format to show the start position as 00:00.
                d = 0;
                current.setText( String.format("%02d:%02d", d / 60, d % 60) );
                current.setVisibility(View.VISIBLE);

                //
                // Initially start the player
                //

                mediaPlayer.start();
                // Starts the progress loop, which keeps going only while the player plays.
                handler.post( updateProgress );
            }

        }

    }

}
