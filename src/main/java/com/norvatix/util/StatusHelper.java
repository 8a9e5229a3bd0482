/*
 * Holds the current status text, error text, range, accuracy and a set of progress messages keyed
 * by their source. One registered listener is called when status, error or a progress entry
 * changes. Progress access locks the map, so several sources can add and finish entries from
 * different threads; the listener runs while that lock is held.
 */
package com.norvatix.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatusHelper {
	
	public static interface StatusListener {
		public void statusChanged();
	}
	
	private CharSequence status;
	private CharSequence error;

	private int range;
	private int accuracy;
	
	/**
	 * Keeps insertion order. Putting an existing source again replaces its text but keeps its old
	 * position, so getProgress does not treat it as newest.
	 */
	private Map<String, CharSequence> progress = new LinkedHashMap<String, CharSequence>();
	
	private StatusListener listener;
	
	/**
	 * Add progress string
	 * @param src source of the string
	 * @param progress Items locked as last string set src1 could be removed
	 * if src2 is set, then back to src1 then src1 could be never shown
	 */
	public void addProgress(String src, CharSequence progress) {
		synchronized(this.progress) {
			this.progress.put(src, progress);
			if(listener != null) {
				listener.statusChanged();
			}
		}
	}
	
	/**
	 * Clear all items
	 */
	public void clearProgress() {
		// Unlike addProgress and finishProgress, this does not call the listener.
		synchronized(progress) {
			progress.clear();
		}
	}
	
	/**
	 * Finish progress
	 * @param src source of the string
	 */
	public void finishProgress(String src) {
		synchronized(progress) {
			progress.remove(src);
			if(listener != null) {
				listener.statusChanged();
			}
		}
	}
	
	public int getAccuracy() {
		return accuracy;
	}

	public CharSequence getError() {
		return error;
	}
	
	public CharSequence getProgress() {
		synchronized(progress) {
			// Walks to the last key in insertion order: for sources a then b it returns b's text.
			// On an empty map, key stays null and the result is null.
			Iterator<String> ii = progress.keySet().iterator();
			String key = null;
			while(ii.hasNext()) {
				key = ii.next();
			}
			return progress.get(key);
		}
	}

	public int getRange() {
		return range;
	}

	public CharSequence getStatus() {
		return status;
	}
	
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
	
	public void setError(CharSequence error) {
		this.error = error;
		if(listener != null) {
			listener.statusChanged();
		}
	}

	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public void setStatus(CharSequence status) {
		this.status = status;
		if(listener != null) {
			listener.statusChanged();
		}
	}
	
}
