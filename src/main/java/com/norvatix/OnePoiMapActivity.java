/*
 * Map screen for one spotlight item. The item id from the launching intent selects a cursor from
 * SpotlightManager, and that cursor is wrapped as the POI container. The settings and 3D buttons
 * are hidden, and on each resume the first POI is shown in the brief info view.
 */
package com.norvatix;

import android.database.Cursor;
import android.view.View;

import com.norvatix.data.POI;
import com.norvatix.data.spotlight.SpotlightItems;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.ui.BriefInfoView;
import com.norvatix.util.Util;

public class OnePoiMapActivity extends SpotlightMapActivity {
    private static final String TAG = Util.generateTAG(OnePoiMapActivity.class);
    
    public static final String EXTRAS_UID = "itemId";

    @Override
    protected void initPOIsContainer() {
    	String itemId = getIntent().getStringExtra(EXTRAS_UID);
        // Without an id the activity finishes, and mSpotlightItems is never assigned.
        if (itemId == null) {
            Util.debug(TAG, "itemId missed");
            finish();
        } else {
        	SpotlightManager smgr = SpotlightManager.getInstance();
        	Cursor cursor = smgr.getSpotlightItemCursor(itemId);

            // Ties the cursor to the activity lifecycle, so the activity deactivates and requeries
            // it.
            startManagingCursor(cursor);
            
        	mSpotlightItems = new SpotlightItems(this, cursor);
        	mPOIsContainer = mSpotlightItems;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        
        viewSettingsButton.setVisibility(View.GONE);
        viewRealityButton.setVisibility(View.GONE);
        viewListButton.setBackgroundResource(R.drawable.btn_text_x);
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        BriefInfoView biw = mBiw;
        POI[] pois = mSpotlightItems.getPOIs();
        // When there are no POIs the info view is left as it is; only the first POI is ever shown.
        if (pois.length > 0) {
        	
        	POI poi = pois[0];
        	biw.setPOI(poi);
        	biw.setVisibility(View.VISIBLE);
        	biw.invalidate();
        }
        
    }
}
