/*
 * Hosts the user's channel tabs: favorites, purchased and spots, each opened by an OPEN_TAB intent
 * for its own activity. For developers, the favorites tab also carries a second subsection label,
 * and subsection picks are forwarded as API keys to the channel list in the current tab. The
 * launch intent or a new intent can name a tab to open and a previous channel view. That view
 * outlives recreation through the saved state bundle.
 */
package com.norvatix;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.user.UserManager;
import com.norvatix.ui.SubsectionWidget;
import com.norvatix.ui.smartTab.SmartTabActivity;
import com.norvatix.ui.smartTab.SmartTabHost;
import com.norvatix.util.Util;

public class FavoriteActivity extends SmartTabActivity implements TabHost.OnTabChangeListener, SubsectionWidget.OnSubsectionChangeListener{
	private static final String TAG = Util.generateTAG(FavoriteActivity.class);
	
	/**
	 * Used both as an intent extra, holding a ChannelView, and as a saved-state key, holding the
	 * enum's name.
	 */
	public static final String PREVIOUS_VIEW = "norvatix.channel.previousview";
	
	// define Tabs tags 
	public static final String CHANNEL_LIST_YOURS = "norvatix.channel.type.yours";
	public static final String CHANNEL_LIST_PURCHASED = "norvatix.channel.type.purchased";
	public static final String CHANNEL_LIST_DEVELOPED = "norvatix.channel.type.developed";
	public static final String CHANNEL_LIST_POIS = "norvatix.channel.type.spots";

	/**
	 * Extra holding the tag of the tab to select, such as CHANNEL_LIST_PURCHASED.
	 */
	public static final String TAB_TO_OPEN = "norvatix.channel.tab";
	
	private SmartTabHost mTabHost = null;
	
	/**
	 * Tag of the last selected tab, set by onTabChanged; onNewIntent reselects it when the new
	 * intent has no extras, while an intent with extras but no tab name sets it to null.
	 */
	private String tabToOpen = null;
	
	private ChannelManager.ChannelView previousView;
	private UserManager userManager = null;
	

	/**
	 * Created on first call and reused afterwards.
	 */
	public UserManager getUserManager(){
		if(userManager == null){
			userManager = new UserManager(this);
		}
		return userManager;
	}  
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_gallery);
     
        mTabHost = getTabHost();
        
        // restore previous view state, else take the one the launch intent names
        if(savedInstanceState != null && savedInstanceState.containsKey(PREVIOUS_VIEW)) {
        	// Saved state holds the enum's name, so valueOf rebuilds it; this path takes priority
        	// over the intent extra.
        	previousView = ChannelManager.ChannelView.valueOf(savedInstanceState.getString(PREVIOUS_VIEW));
        } else if(getIntent().getExtras() != null) {
        	// The intent extra holds the enum value itself, so it is read back with a cast.
        	previousView = (ChannelManager.ChannelView) getIntent().getExtras().get(PREVIOUS_VIEW);
        }
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setOnSubsectionChangeListener(this);
        Resources res = getResources();
        
        Intent intent;
        SmartTabHost.TabSpec spec;
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent("com.norvatix.OPEN_TAB");
        intent.setClass(this, YoursListActivity.class);
        
        // Developers get a favorites tab with two subsection labels, favorites and dev; others get
        // a plain tab.
        if(getUserManager().isDeveloper()){
	        spec = mTabHost.newTabSpec(CHANNEL_LIST_YOURS).setIndicator(getText(R.string.gallery_favorites),
	                    res.getDrawable(R.drawable.tab_favorites_x)).setContent(intent, 
	                    		new int[] {R.string.gallery_favorites, 
	                    		R.string.gallery_dev});
	        mTabHost.addTab(spec);
        } else { 
	        spec = mTabHost.newTabSpec(CHANNEL_LIST_YOURS).setIndicator(getText(R.string.gallery_favorites),
	                    res.getDrawable(R.drawable.tab_favorites_x)).setContent(intent);
	        mTabHost.addTab(spec);
        }
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent("com.norvatix.OPEN_TAB");
        intent.setClass(this, PurchasedListActivity.class);
        spec = mTabHost.newTabSpec(CHANNEL_LIST_PURCHASED).setIndicator(getText(R.string.gallery_purchased),
                res.getDrawable(R.drawable.tab_purchased_x)).setContent(intent);
        mTabHost.addTab(spec);
        
        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent("com.norvatix.OPEN_TAB");
        intent.setClass(this, FavoritePOIActivity.class);
        spec = mTabHost.newTabSpec(CHANNEL_LIST_POIS).setIndicator(getText(R.string.spots),
                res.getDrawable(R.drawable.tab_spots_x)).setContent(intent);
        mTabHost.addTab(spec);
        
        // Tabs are indexed in the order they were added, so 0 is the "yours" tab. A tab that the
        // launch intent names is opened instead.
        mTabHost.setCurrentTab(0);
        if(getIntent().getStringExtra(TAB_TO_OPEN) != null) {
        	mTabHost.setCurrentTabByTag(getIntent().getStringExtra(TAB_TO_OPEN));
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Extras replace both tabToOpen and previousView, and either may become null.
    	if(intent != null && intent.getExtras() != null) {
    		tabToOpen = intent.getExtras().getString(TAB_TO_OPEN);
    		previousView = (ChannelManager.ChannelView) intent.getExtras().get(PREVIOUS_VIEW);
    	}
    	Util.debug(TAG, "tabToOpen="+tabToOpen);
    	if(tabToOpen != null) {
    		mTabHost.setCurrentTabByTag(tabToOpen);
    	}
    	super.onNewIntent(intent);
    }    
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when there is no previous view, so a recreated activity falls back to
		// the intent extra.
		if(previousView != null) {
			outState.putString(PREVIOUS_VIEW, previousView.toString());
		}
	}
	
	
	@Override
	public void onSubsectionChanged(SubsectionWidget subsection, int section) {
		Util.debug(TAG, "onSubsectionChanged.setSelectedSubSection()");
        // The tab's activity receives the subsection as an API key mapped from the section index.
        ChannelListActivity act = (ChannelListActivity)getCurrentActivity();
        String apiKey = ChannelManager.mapSusectionIdToApiKey(section);
		act.setSelectedSubSection(apiKey);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		Util.debug(TAG, "tab changed to - " + tabId);
		// Only recorded here; onNewIntent uses it to reselect this tab.
		this.tabToOpen = tabId;
	}
}
