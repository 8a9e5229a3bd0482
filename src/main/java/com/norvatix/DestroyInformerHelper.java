/*
 * Keeps a list of listeners and calls each one's destroyingEvent from onDestroy, before the base
 * Activity tears itself down.
 */
package com.norvatix;

import android.app.Activity;

import com.norvatix.ui.OnDestroyInformer;
import com.norvatix.ui.OnDestroyListener;

import java.util.ArrayList;
import java.util.Iterator;

public class DestroyInformerHelper extends Activity implements OnDestroyInformer {

	/**
	 * Duplicates are kept, so a listener registered twice is called twice, and each unregister
	 * call removes only one entry.
	 */
	private ArrayList destroyListeners = new ArrayList();
	
	private void informDestroyListeners() {
		Iterator it = destroyListeners.iterator();
		while (it.hasNext()) {
			OnDestroyListener onDestroyListener = (OnDestroyListener) it.next();
			onDestroyListener.destroyingEvent();
		}
	}
	
	@Override
	protected void onDestroy() {
		informDestroyListeners();		
		super.onDestroy();
	}
	
	@Override
	public void registerOnDestroyListener(OnDestroyListener listener) {
		destroyListeners.add(listener);		
	}
	
	@Override
	public void unregisterOnDestroyListener(OnDestroyListener listener) {
		destroyListeners.remove(listener);
	}
}
