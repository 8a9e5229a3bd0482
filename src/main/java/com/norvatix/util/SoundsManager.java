/*
 * Lazily creates one shared SoundPool that preloads the clap sample, and plays samples by the
 * SOUND_ index constants through that single instance. The Context given to the first
 * getSoundsManager call is the only one used for loading.
 */
package com.norvatix.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.norvatix.R;

public class SoundsManager {
	private static final String TAG = Util.generateTAG(SoundsManager.class);
	
	private static SoundsManager sInstance = null;
	public static SoundsManager getSoundsManager(Context context) {
		if (sInstance == null) {
			sInstance = new SoundsManager(context);
		}
		return sInstance;
	}
	
	public static final int SOUND_CLAP = 0;
	private static final int SOUND_COUNT = 1;
	private static final int MAX_STREAMS = 16;
	/**
	 * sound must be below SOUND_COUNT or the array lookup throws. The sample plays once (loop 0)
	 * at full left and right volume, normal rate and lowest priority.
	 */
	public void play(int sound) {
		mSoundPool.play(mPlaybackIds[sound], 1, 1, 0, 0, 1);
	}
	
	private SoundPool mSoundPool;
	private int[] mPlaybackIds;
	private SoundsManager(Context context) {
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		mPlaybackIds = new int[SOUND_COUNT];
		mPlaybackIds[SOUND_CLAP] = mSoundPool.load(context, R.raw.clap, SOUND_CLAP + 1);
	}
	
}
