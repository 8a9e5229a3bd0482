/*
 * Plays an audio URI in a panel that is hidden by default and has a play/pause button, a seek bar
 * and a duration label. play() releases any old player, locks the seek bar in an indeterminate
 * state and starts a MediaLoader. The loader builds the MediaPlayer off the UI thread and hands it
 * back through onProgressUpdate, where the controls are set up and playback starts. While playing,
 * the updateProgress runnable reposts itself to refresh the seek bar from the shared player field.
 * stop() releases that player and hides the panel; the close button, playback completion and a
 * failed load all end there.
 */
package com.norvatix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvatix.R;

/**
 * Audio player view.
 * Consists of:
 * standard player controls SeekBar and Button
 * Button to close player
 */
public class AudioView extends LinearLayout {

    private static final String TAG = AudioView.class.getSimpleName();
    /**
     * Buffered position in milliseconds, shown as the seek bar's secondary progress; the buffering
     * listener writes it and each play() resets it.
     */
    private int buffer = 0;
    /**
     * Track length in whole seconds, used only to format the duration label.
     */
    private int duration;
    private TextView duration_tv;
    private SeekBar timeline_sb;
    private Button play_btn;
    private Button close_btn;
    private Runnable updateProgress;
    private MediaPlayer mediaPlayer = null;
    
    public AudioView(Context context, AttributeSet attrs){
        super(context,attrs);

        // Refreshes the seek bar every 500 ms while playing and stops rescheduling itself once the
        // player is paused or finished, so whoever resumes playback must post it again.
        updateProgress = new Runnable(){
            public void run()
            {
                // The field is null after stop() or play() released the player, so a runnable
                // still queued then does nothing.
                if (mediaPlayer != null){
                    timeline_sb.setProgress(mediaPlayer.getCurrentPosition());
                    timeline_sb.setSecondaryProgress(buffer);
                    if (mediaPlayer.isPlaying()){
                        postDelayed(this,500);
                    }
                }
            }
        };

        this.setVisibility(GONE);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        inflater.inflate(R.layout.audio_view, this, true);
        
        play_btn = (Button) findViewById(R.id.btnPlay);
        play_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0){
                if(mediaPlayer != null){
                    // The toggle follows the player's own state, and the button icon is kept in
                    // step by hand: pausing shows the play icon and starting shows the pause icon.
                    if (mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                        play_btn.setBackgroundResource(R.drawable.btn_player_play_x);
                    } else {
                        mediaPlayer.start();
                        // Restarts the progress loop, which ended when playback paused.
                        post(updateProgress);
                        play_btn.setBackgroundResource(R.drawable.btn_player_pause_x);
                    }
                }
            }
        });    
        // Stays disabled until MediaLoader delivers a player.
        play_btn.setEnabled(false);
        
        close_btn = (Button) findViewById(R.id.btnClose);
        close_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0){
                stop();
            }
        });    
  
        timeline_sb = (SeekBar) findViewById(R.id.timeline);
        timeline_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){    
            public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                // Only user drags seek, because the setProgress calls from updateProgress also
                // fire this listener and would otherwise make the player seek to where it already
                // is.
                if(fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);    
                }    
            }

            public void onStartTrackingTouch(SeekBar seekBar){}    
            public void onStopTrackingTouch(SeekBar seekBar) {}        
        });
        
        duration_tv = (TextView) findViewById(R.id.duration);

    }

    public void play(Intent intent){

        buffer = 0;

        // The previous player is released here, so its native resources are freed before
        // MediaLoader delivers the next one.
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        // The seek bar stays locked and indeterminate until the loader sets its max to the track
        // length.
        timeline_sb.setEnabled(false);
        timeline_sb.setIndeterminate(true);
        timeline_sb.setProgress(0);
        duration_tv.setText("  ");
        play_btn.setBackgroundResource(R.drawable.btn_player_pause_x);

        // Loading is asynchronous, so the panel becomes visible before the player exists.
        new MediaLoader().execute(intent.getData());

        this.setVisibility(VISIBLE);
    }

    public void stop() {

        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        this.setVisibility(GONE);
        
    }
    
    /**
     * Creates the player on a background thread and sends it as a progress value, because
     * onProgressUpdate runs on the UI thread where views and the shared field may be touched.
     */
    class MediaLoader extends AsyncTask<Uri, MediaPlayer, Void> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Uri... args) {

            publishProgress(MediaPlayer.create(getContext(), args[0]));

            return null;
        }
        
        @Override
        protected void onProgressUpdate(MediaPlayer...args){

            // A player that an earlier load delivered meanwhile is released, not overwritten.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = args[0];
            // MediaPlayer.create returns null when the source cannot be prepared, and the error
            // dialog is shown instead. Both OK and back cancel the dialog, and cancelling calls
            // stop() to hide the panel.
            if (mediaPlayer == null) {
                new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(getContext().getText(R.string.audio_error_title))
                .setMessage(getContext().getText(R.string.audio_error))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog,int id){
                                dialog.cancel();
                           }
                       })
                .setOnCancelListener(
                                   new DialogInterface.OnCancelListener(){
                                        public void onCancel(DialogInterface dialog){
                                            stop();                
                                        }            
                                   }).show();
                
            } else {
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Converts the buffered percentage to milliseconds to match the seek bar
                        // scale: a 245000 ms track at 40 percent gives 2450 * 40 = 98000.
                        buffer = (mp.getDuration()/100)*percent;            
                    }
                });
    
    
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        play_btn.setBackgroundResource(R.drawable.btn_player_play_x);
                        stop();
                    }
                });
                
                // Milliseconds to seconds, truncated: 245900 ms becomes 245.
                duration = mediaPlayer.getDuration()/1000;
                
                timeline_sb.setIndeterminate(false);
                // Seek bar units are milliseconds, the same units as getCurrentPosition and
                // seekTo.
                timeline_sb.setMax(mediaPlayer.getDuration());
                timeline_sb.setEnabled(true);
                timeline_sb.setVisibility(VISIBLE);

                play_btn.setBackgroundResource(R.drawable.btn_player_pause_x);
                play_btn.setEnabled(true);
                play_btn.setVisibility(VISIBLE);
                
                // Minutes and seconds, zero padded: 245 seconds shows as 04:05.
                duration_tv.setText(String.format("%02d:%02d", duration/60, duration%60));
                duration_tv.setVisibility(VISIBLE);
    
                // Playback starts on its own, which matches the pause icon set above.
                mediaPlayer.start();
                post(updateProgress);        
            }
        }
        
    }
}
