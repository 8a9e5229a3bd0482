package com.norvatix.core;

/**
 * An animated texture, represents a list of frames with delays between frames.
 * Cycles through the frames as "time" passes.
 */
public class AnimatedTexture implements Texture {
	/**
	 * Every slot must be filled through setFrame before start, getSize or setFrameDelay, since
	 * each of them reads every frame.
	 */
	private Frame[] frames;
	private boolean running = false;
	private long runTime;
	private long startTime;
	private int loopCount = 0;

	public AnimatedTexture(int frameCount) {
		frames = new Frame[frameCount];
	}

	/**
	 * called upon every change to frame content, re-evaluates the offsets of
	 * each frame and the total runtime
	 */
	private void calculateRuntime() {
		long offsetTime = 0;
		for (int i = 0; i < frames.length; i++) {
			// Offsets are cumulative start times: delays 100, 200, 50 give offsets 0, 100, 300 and
			// a runtime of 350.
			frames[i].offsetTime = offsetTime;
			offsetTime += frames[i].delay;
		}
		runTime = offsetTime;
	}

	/**
	 * currently always returns null
	 */
	public static AnimatedTexture loadAnimatedGif() {
		return null;
	}

	/**
	 * @return the requested frame, null if invalid index
	 */
	public Frame getFrame(int frame) {
		return ((frame < 0) || (frame >= frames.length)) ? null : frames[frame];
	}

	/**
	 * 
	 * @return number of frames
	 */
	public int getFrameCount() {
		return frames.length;
	}

	/**
	 * @return data of the requested frame, null if invalid index
	 */
	public byte[] getFrameData(int frame) {
		return ((frame < 0) || (frame >= frames.length)) ? null : frames[frame].image;
	}

	/**
	 * @return delay for the requested frame, 0 ms if invalid index
	 */
	public int getFrameDelay(int frame) {
		return ((frame < 0) || (frame >= frames.length)) ? 0 : frames[frame].delay;
	}

	/**
	 * 
	 * @return returns the current frameIndex, based on internal timer, this
	 *         should loop around hence this is the current frame
	 */
	public int getFrameIndex() {
		if (!running) {
			return 0;
		}
		long runStatus = System.currentTimeMillis() - startTime;
		if (loopCount == 0) {
			// Endless looping wraps the clock, so runTime must be non-zero; a zero total delay
			// makes this modulo throw.
			runStatus = runStatus % runTime;
		}
		// Without wrapping the animation plays once; once runTime has passed it stops and reports
		// frame 0.
		if (runStatus > runTime) {
			running = false;
			return 0;
		}
		int i = 0;
		// Picks the last frame whose offset is not after the elapsed time: offsets 0, 100, 300 and
		// 150 ms give 1, and past the last offset the last frame stays.
		for (i = 0; i < frames.length; i++) {
			if (frames[i].offsetTime > runStatus) {
				return i - 1;
			}
		}
		return i - 1;
	}

	/**
	 * 
	 * @return number of loops, 0 for never ending
	 */
	public int getLoopCount() {
		return loopCount;
	}

	/**
	 * 
	 * @return the size of this texture in bytes
	 */
	@Override
	public int getSize() {
		int size = 8;
		for (int i = 0; i < frames.length; i++) {
			// Eight bytes per frame plus its image, over an eight-byte base: two 100-byte frames
			// give 224.
			size += 8 + frames[i].image.length;
		}
		return size;
	}

	/**
	 * @return the first frame bytes of this texture as a byte array
	 */
	@Override
	public byte[] getTextureData() {
		return frames[0].image;
	}

	/**
	 * @return the type of the texture (this being an animation)
	 */
	@Override
	public int getType() {
		return 2;
	}

	/**
	 * sets the content of the requested frame
	 */
	void setFrame(int frame, byte[] image, int delay) {
		// No bounds check and no offset update here; start recalculates the offsets.
		frames[frame] = new Frame();
		frames[frame].image = image;
		frames[frame].delay = delay;
	}

	/**
	 * Changes the delay for a single frame and recalculates the offsets.
	 */
	public void setFrameDelay(int frame, int delay) {
		if ((frame < 0) || (frame >= frames.length)) {
			return;
		}
		frames[frame].delay = delay;
		calculateRuntime();
	}

	/**
	 * 
	 * @param loopCount
	 *            number of loops, 0 for never ending
	 */
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	/**
	 * starts the inner clock on the texture, based on which, getFrameIndex will
	 * return
	 */
	public void start() {
		calculateRuntime();
		startTime = System.currentTimeMillis();
		running = true;
	}

	/**
	 * stops the inner clock on the texture, based on which, getFrameIndex will
	 * return
	 */
	public void stop() {
		running = false;
	}

	public class Frame {
		int delay;
		byte[] image;
		long offsetTime;
	}
}
