package com.norvatix.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.spotlight.SpotlightCluster;
import com.norvatix.util.Util;

import java.util.List;

/**
 * Shows cluster rows. SpotlightItemAdapter hands positions here from a list it shares with the POI
 * adapter.
 */
public class SpotlightClusterAdapter extends BaseAdapter {
	
	private static final String TAG = Util.generateTAG(SpotlightClusterAdapter.class);
	
	/**
	 * Every element at a position passed to getView must be a SpotlightCluster, or the cast below
	 * fails.
	 */
	private List items;
	
	private LayoutInflater layoutInflater;
	
	private ImageCache imageCache;
	
	public SpotlightClusterAdapter(Context context, List items) {
		Util.debug(TAG, "SpotlightClusterAdapter");
		this.items = items;
		this.layoutInflater = LayoutInflater.from(context);
		this.imageCache = ImageCache.getImageCache(context);
	}
	
	static class ViewHolder {
        TextView title;
        ImageView image;

        private ViewHolder() {
        }
    }
	
	/**
	 *  Returns how many items are in the data set represented by this 
	 *  Adapter.
	 *  
	 */	
	public int getCount() {
		return items.size();
	}

	/*
	 * Get the data item associated with the specified position in the data set.
	 * 
	 * int position: Position of the item whose data we want within the adapter's
	 * 				 data set.
	 */
	public Object getItem(int position) {
		return items.get(position);
	}

	/*
	 * Get the row id associated with the specified position in the list.
	 * 
	 * int position: The position of the item within the adapter's data set
	 * 				 whose row id we want.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View view, ViewGroup parent) {					
		
		ViewHolder holder = null;        
        
        /* To improve the performance and avoid lag when scrolling, we check if 
         * the view passed has a holder associated with it and if so, reuse it. Otherwise
         * we inflate a new layout and define the corresponding holder.
         */
        
        if(view == null || !(view.getTag() instanceof ViewHolder)) {
        	view = layoutInflater.inflate(R.layout.spotlight_list_item, null);
        	holder = new ViewHolder();
        	holder.image = (ImageView) view.findViewById(R.id.poiImage);
            holder.title = (TextView) view.findViewById(R.id.poiTitle);
            view.setTag(holder);        	
        } 
        else
        {
        	holder = (ViewHolder) view.getTag();
        }
       
        
        SpotlightCluster spotlightCluster = (SpotlightCluster)items.get(position);
        
        // The "cluster: " prefix tells these rows apart from POI rows, which share the layout.
        holder.title.setText("cluster: " + spotlightCluster.title);
		
        // A null or empty imageURL falls back to a fixed default image.
        if(TextUtils.isEmpty(spotlightCluster.imageURL))
        {
        	// Fall back to a default image when no imageURL is passed
        	imageCache.setImageBitmap("http://www.themask.nl/WebRoot/Store/Shops/08011005/47C4/74F4/754B/7A84/2D27/5360/9702/BDD6/birthday_balloons.png", holder.image, null);
        }
        else
        {
        	imageCache.setImageBitmap(spotlightCluster.imageURL, holder.image, null);
        }
        
        return view;
	}
}
