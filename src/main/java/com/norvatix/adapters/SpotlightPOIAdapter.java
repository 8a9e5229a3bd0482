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
import com.norvatix.data.spotlight.SpotlightPOI;
import com.norvatix.util.MyConfig;

import java.util.List;

/**
 * Shows POI rows. SpotlightItemAdapter hands positions here from a list it shares with the cluster
 * adapter.
 */
public class SpotlightPOIAdapter extends BaseAdapter {
		
	
	/**
	 * Every element at a position passed to getView must be a SpotlightPOI, or the cast below
	 * fails.
	 */
	private List items;
	
	private LayoutInflater layoutInflater;
	
	private ImageCache imageCache;
	
	public SpotlightPOIAdapter(Context context, List items) {
		this.items = items;		
		this.imageCache = ImageCache.getImageCache(context);
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	static class ViewHolder {
        TextView title;
        TextView line2;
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
            // Only POI rows fill poiLine2. Cluster rows leave it untouched.
            holder.line2 = (TextView) view.findViewById(R.id.poiLine2);
            view.setTag(holder);        	
        } 
        else
        {
        	holder = (ViewHolder) view.getTag();
        }
       
        
        SpotlightPOI spotlightPOI = (SpotlightPOI)items.get(position);
        holder.title.setText(spotlightPOI.title);
        holder.line2.setText(spotlightPOI.line2);
		
        // A null or empty imageURL falls back to a fixed default image.
        if(TextUtils.isEmpty(spotlightPOI.imageURL))
        {
        	// Fall back to a default image when no imageURL is passed
        	imageCache.setImageBitmap(MyConfig.SPOTLIGHT_DEFAULT_IMAGE_URL, holder.image, null);
        }
        else
        {
        	imageCache.setImageBitmap(spotlightPOI.imageURL, holder.image, null);
        }
        
        return view;
	}

}
