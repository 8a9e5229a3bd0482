/*
 * Shows one list of spotlight entries of two kinds, kept in a single linked list that is shared
 * with a POI adapter and a cluster adapter. Each row goes to the delegate that matches the entry's
 * type. Because both delegates hold this same list object, additions and removals made here are
 * visible to them.
 */
package com.norvatix.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvatix.data.spotlight.SpotlightItem;
import com.norvatix.util.Util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SpotlightItemAdapter extends BaseAdapter {
	private SpotlightPOIAdapter poiAdapter;
	
	private SpotlightClusterAdapter clusterAdapter;
	
	private LinkedList<SpotlightItem> items;
	
    public final static String TAG = Util.generateTAG(SpotlightItemAdapter.class);
	
	
	public SpotlightItemAdapter (Context context)
	{
		items = new LinkedList<SpotlightItem>();
		poiAdapter = new SpotlightPOIAdapter(context, items);
		clusterAdapter = new SpotlightClusterAdapter(context, items);
	}
	
	public void addSpotlightItems(List newItems)
	{
		if(newItems != null)
		{
			Iterator itr = newItems.iterator();
			while(itr.hasNext())
			{
				/* Push new items to our list. */
				SpotlightItem item = (SpotlightItem)itr.next();				
				// Each new item goes to the front, so a batch a, b ends up as b, a ahead of the
				// older entries, and the view is notified after every item.
				items.addFirst(item);				
				
				/*Update Views*/
				this.notifyDataSetChanged();
			}
		}
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids equal positions, so they shift whenever an item is added at the front or removed.
		return position;
	}
	
	public View getView(int position, View view, ViewGroup parent) {		
		if (SpotlightItem.TYPE_POI.equals(items.get(position).getType())) {
			return poiAdapter.getView(position, view, parent);
		}
		else
		{
			// Any type other than POI comes here, and the cluster adapter casts the entry to
			// SpotlightCluster.
			return clusterAdapter.getView(position, view, parent);
		}		
	}
	
	public void removeSpotlightItem(int position)
	{
		Log.e(TAG, "removing item in position "+ position );
		items.remove(position);	
		this.notifyDataSetChanged();
	}
}
