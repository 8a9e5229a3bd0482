package com.norvatix.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Singleton running queued tasks one at a time, in FIFO order, on a single worker thread while
 * enabled.
 */
public class DownloadManager {

	private static final String TAG = Util.generateTAG(DownloadManager.class);
	
	private static DownloadManager instance;
	
	public static void clearInstance() {
		if (instance != null) {
			instance.stop();
		}
		instance = null;
	}
	
	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	private Queue<Runnable> downloadQueue = new LinkedList<Runnable>();
	
	private volatile boolean enabled = false;
	
	private Thread downloadThread;
	
	private final Runnable handleQueue = new Runnable() {

		@Override
		public void run() {

			// The worker exits once the queue is empty or the manager is disabled. It then clears
			// downloadThread, under the queue's lock, so that the next enqueue or start starts a new
			// thread.
			while (true) {
				
				Runnable r;
				
				synchronized (downloadQueue) {
					if (!enabled || downloadQueue.isEmpty()) { 
						downloadThread = null;
						break;
					}
					r = downloadQueue.poll();
				}
				
				if (r != null) { 
					r.run();
				}
				
			}
		}
		
	};
	
	public boolean enqueueRunnable(Runnable r) {
		
		// Tasks are refused, with false, until start() is called or after pause or stop.
		if (enabled) { 
			synchronized (downloadQueue) {
				downloadQueue.add(r);
			
				if (downloadThread == null) {
					downloadThread = new Thread(handleQueue);
					downloadThread.start();
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Pause keeps pending tasks for start() to resume. A task already running still finishes, and
	 * its worker then goes on with the queue if start() was called meanwhile.
	 */
	public void pause() { 
		enabled = false;
	}
	
	public void start() { 
		synchronized (downloadQueue) {
			enabled = true;
			if (!downloadQueue.isEmpty() && downloadThread == null) {
				downloadThread = new Thread(handleQueue);
				downloadThread.start();
			}
		}
	}
	
	/**
	 * Stop discards pending tasks. A task already running still finishes.
	 */
	public void stop() {
		enabled = false;
		synchronized (downloadQueue) {
			downloadQueue.clear();	
		}
	}
	
}
