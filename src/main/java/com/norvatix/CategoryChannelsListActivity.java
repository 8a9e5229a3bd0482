/*
 * A channel list limited to one category, whose id and name come from the launching intent, with a
 * subsection selector above it. The base ChannelListActivity drives loading and calls
 * executeDataLoading for each page with the category id and current subsection key. Picking a
 * subsection maps its index to an API key and passes it to setSelectedSubSection.
 */
package com.norvatix;

import android.os.Bundle;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.SubsectionWidget;
import com.norvatix.util.Util;

public class CategoryChannelsListActivity extends ChannelListActivity 
	implements SubsectionWidget.OnSubsectionChangeListener {
    public static final String EXTRAS_CATEGORY_ID = "categoryId";
    public static final String EXTRAS_CATEGORY_NAME = "categoryName";
	
	private static final String TAG = Util.generateTAG( CategoryChannelsListActivity.class );
		
	/**
	 * Category Id for this channel
	 */
	private int mCategoryId = -1;
	
	/**
	 * Subsection View
	 */
	private SubsectionWidget viewSubsection;

    @Override
    protected ChannelManager.ChannelsResponse executeDataLoading(String pageKey, ChannelManager.ChannelFoundListener listener, ChannelListActivity.PaginationParams tempParams) {
        // The category id and the selected subsection key are sent with the page key and paging
        // that the base class supplies.
        return mChannelManager.getCategoryChannels(mCategoryId, selectedSubSection, pageKey, listener, tempParams);
    }
	
	@Override
	protected int getLayout() {
		
		return R.layout.category_channel_list;
	
	}
	
	@Override
	protected String getListType() {
		
		return "norvatix.channel.type.categories";
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//
		// Init the subsection view
		//
		
		viewSubsection = (SubsectionWidget) findViewById(R.id.subsections);
		viewSubsection.setListener(this);
		
		SubsectionWidget.Subsection subsection = new SubsectionWidget.Subsection();
		subsection.setSubsectionArray(Util.getArrayIds(this, R.array.tab_subsection));
		
		viewSubsection.setSubSection(subsection);
		
		//
		// Process category id
		//
		
		Bundle extras = getIntent().getExtras();
		
		// Without extras the activity closes before the category id or subsection key is set.
		if ( extras == null ) {
			
			finish();
			
			return;
		
		}
		
		mCategoryId = extras.getInt(EXTRAS_CATEGORY_ID, -1);
		
		if(extras.getString(EXTRAS_CATEGORY_NAME) != null)
		    setTitle(extras.getString(EXTRAS_CATEGORY_NAME));

        // The first subsection key is the one mapped from R.string.gallery_all.
        selectedSubSection = ChannelManager.mapSusectionIdToApiKey(R.string.gallery_all);
    }

	@Override
	public void onSubsectionChanged(SubsectionWidget subsection, int index) {
        Util.debug(TAG, "onSubsectionChanged.setSelectedSubSection()");

        // The selected index is mapped to an API key and handed to setSelectedSubSection;
        // executeDataLoading sends selectedSubSection on later loads.
        setSelectedSubSection(ChannelManager.mapSusectionIdToApiKey(index));
	}
	
}
