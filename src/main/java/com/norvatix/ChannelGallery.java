/*
 * Hosts five channel-list tabs (featured, local, popular, categories, search), each backed by its
 * own child activity that is started from an OPEN_TAB intent. Tab and subsection changes reach the
 * current child as an API key from ChannelManager.mapSusectionIdToApiKey. previousView remembers
 * which map-style screen opened the gallery. It survives recreation as the enum's name string, and
 * a back press returns to that screen once. The options menu opens other screens or refreshes
 * whichever child tab is showing.
 */
package com.norvatix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.ChannelManager.ChannelView;
import com.norvatix.data.event.EventsManager;
import com.norvatix.data.user.User;
import com.norvatix.data.user.UserManager;
import com.norvatix.ui.SubsectionWidget;
import com.norvatix.ui.smartTab.SmartTabActivity;
import com.norvatix.ui.smartTab.SmartTabHost;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

public class ChannelGallery extends SmartTabActivity implements TabHost.OnTabChangeListener,
      SubsectionWidget.OnSubsectionChangeListener {	
	/**
	 * Menu item ids are consecutive offsets from Menu.FIRST so they stay distinct;
	 * onOptionsItemSelected switches on exactly these values.
	 */
	private static final int MENU_YOURS = Menu.FIRST;
	private static final int MENU_REFRESH = Menu.FIRST +1;
	private static final int MENU_ACCOUNT = Menu.FIRST + 2;
	private static final int MENU_ABOUT = Menu.FIRST + 3;
	private static final int MENU_SETTINGS = Menu.FIRST + 4;
    
    private UserManager userManager;
    private ChannelManager mChannelManager;
    
    /**
     * Intent actions: OPEN_MAP goes on intents that reopen a map or list view, and OPEN_TAB on
     * every tab content intent built in onCreate.
     */
    public static final String OPEN_MAP = "com.norvatix.OPEN_MAP";
    public static final String OPEN_TAB = "com.norvatix.OPEN_TAB";
    
    /**
     * The CHANNEL_LIST_* values double as tab tags, so the TAB_TO_OPEN extra must carry one of the
     * tags added in onCreate for setCurrentTabByTag to select it.
     */
    public static final String CHANNEL_LIST_TYPE = "norvatix.channel.type";
    public static final String CHANNEL_LIST_FEATURED = "norvatix.channel.type.featured";
    public static final String CHANNEL_LIST_LOCAL = "norvatix.channel.type.local";
    public static final String CHANNEL_LIST_POPULAR = "norvatix.channel.type.popular";
    public static final String CHANNEL_LIST_CATEGORIES = "norvatix.channel.type.categories";
    public static final String CHANNEL_LIST_SEARCH = "norvatix.channel.type.search";
    public static final String CHANNEL_LIST_YOURS = "norvatix.channel.type.yours";
    public static final String CHANNEL_LIST_PURCHASED = "norvatix.channel.type.purchased";
    public static final String CHANNEL_LIST_DEVELOPED = "norvatix.channel.type.developed";
    
    /**
     * Extra and saved-state keys: TAB_TO_OPEN is read in onNewIntent; PREVIOUS_VIEW is read there
     * and in onCreate, and written in onSaveInstanceState.
     */
    public static final String TAB_TO_OPEN = "norvatix.channel.tab";
    public static final String PREVIOUS_VIEW = "norvatix.channel.previousview";
    /**
     * Tag of the tab last requested by an intent or last selected by the user; onTabChanged
     * overwrites it on every switch.
     */
    private String tabToOpen;
    /**
     * Screen to return to on back; null means back gets the default handling.
     */
    private ChannelView previousView;
	private SmartTabHost mTabHost;
	private static final String TAG = Util.generateTAG(ChannelGallery.class);
    
    private void _updateYoursSubsections() {
        if(CHANNEL_LIST_YOURS.equals(tabToOpen)) {
        
            Util.debug(TAG, "checking if we need to update subsections...");
            int subSections = 1;
            User user = getUserManager().getLoggedInUser();
            StringBuilder dbg = new StringBuilder();
            dbg.append("Is logged in: ").append(getUserManager().isLoggedIn()).append(" User:").append(user).append(" Is developer: ");
            if(user == null)
            {
                dbg.append("False");
            }else{
                dbg.append(Boolean.valueOf(user.isDevSettings()));
            }
            Util.debug(TAG, dbg.toString());
            if(getUserManager().isLoggedIn() && user != null) {
                if(user.isDevSettings() == false)
                    subSections = 2;
                else
                    subSections = 3;
            }
            
            Util.debug(TAG, "updating subsections...");
            int[] subsectionsIds = null;
            subsectionsIds = new int[subSections];
            subsectionsIds[0] = R.string.gallery_favorites;
            
            if(subSections > 1) {
                subsectionsIds[1] = R.string.gallery_purchased;
                if(subSections == 3)
                    subsectionsIds[2] = R.string.gallery_dev;
            }
            mTabHost.setSubsection(CHANNEL_LIST_YOURS, subsectionsIds);
        }
    }
    
    
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (previousView != null) {
				// we're returning to one of the map views
				Intent intent = new Intent(OPEN_MAP);
				// AR reopens the 3D view, LIST the list view and FAVORITES the map view, all with
				// the OPEN_MAP action.
				switch (previousView) {
				case AR:
				    intent.setClass(this, OneChannel3DActivity.class);
				    break;
				case LIST:
				    intent.setClass(this, NorvatixListActivity.class);
				    break;
				case FAVORITES:
				    intent.setClass(this, OneChannelMapActivity.class);
				    break;
				}
				startActivity(intent);
				// Cleared after one use, so the next back press falls through to the default
				// behaviour instead of reopening the map again.
				previousView = null;
				return true;
				
			}
    	}
		return super.dispatchKeyEvent(event);
	}
    
    
    /**
     * Created lazily on first call and then reused for the life of this activity.
     */
    public UserManager getUserManager() {
        if(userManager == null)
            userManager = new UserManager(this);
        return userManager;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mChannelManager = ChannelManager
				.getChannelManager(getApplicationContext());
	    //Restore any savedInstanceState
	    
	    if (savedInstanceState != null) {
	    	if (savedInstanceState.containsKey(PREVIOUS_VIEW)) {
	    		previousView = ChannelView.valueOf(savedInstanceState.getString(PREVIOUS_VIEW));
	    	}
	    }
	    
        setContentView(R.layout.channel_gallery);
        Resources res = getApplicationContext().getResources();
        
        // Tabs are built only after setContentView, because the tab host is taken from the
        // inflated layout.
        mTabHost = getTabHost();
        
        Intent intentFeatured = new Intent(OPEN_TAB);
        intentFeatured.setClass(this, FeaturedListActivity.class);    
        // Each tab gets a tag, a label with an icon, a content intent and its subsections.
        // Featured, local and popular share the R.array.tab_subsection array. Categories has no
        // subsections, and search has a single "all" subsection.
        SmartTabHost.TabSpec spec  = mTabHost.newTabSpec(CHANNEL_LIST_FEATURED)
			.setIndicator(getText(R.string.gallery_featured),
		              res.getDrawable(R.drawable.tab_featured_x))
		  .setContent(intentFeatured, R.array.tab_subsection);
        mTabHost.addTab(spec);
        
        Intent intentLocal = new Intent(OPEN_TAB);
        intentLocal.setClass(this, LocalListActivity.class);      
        spec = mTabHost
			.newTabSpec(CHANNEL_LIST_LOCAL)
			.setIndicator(getText(R.string.gallery_local),
						res.getDrawable(R.drawable.tab_local_x))
			.setContent(intentLocal, R.array.tab_subsection);
        mTabHost.addTab(spec);
        
        Intent intentPopular = new Intent(OPEN_TAB);
        intentPopular.setClass(this, PopularListActivity.class);
        spec  = mTabHost.newTabSpec(CHANNEL_LIST_POPULAR)
				.setIndicator(getText(R.string.gallery_polular), 
                  res.getDrawable(R.drawable.tab_popular_x))
			  .setContent(intentPopular, R.array.tab_subsection);
        mTabHost.addTab(spec);
      
        
        Intent intentCategories = new Intent(OPEN_TAB);
        intentCategories.setClass(this, CategoriesListActivity.class);
        spec  = mTabHost.newTabSpec(CHANNEL_LIST_CATEGORIES)
				.setIndicator(getText(R.string.gallery_categories),
		                          res.getDrawable(R.drawable.tab_categories_x))
	      .setContent(intentCategories);
	    mTabHost.addTab(spec);
        
		Intent intentSearch = new Intent(OPEN_TAB);
		intentSearch.setClass(this, SearchListActivity.class);        
		spec = mTabHost
				.newTabSpec(CHANNEL_LIST_SEARCH)
				.setIndicator(getText(R.string.gallery_search),
						                          res.getDrawable(R.drawable.tab_search_x))
    		  .setContent(intentSearch, new int[] {R.string.gallery_all});
        mTabHost.addTab(spec);
        
        // The tab-change listener is attached after all tabs are added. Featured, at index 0, is
        // then selected, and the subsection listener is attached last.
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);
        mTabHost.setOnSubsectionChangeListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items share group 0 and order 0, so they appear in the order they are added.
        menu.add(0, MENU_YOURS, 0, R.string.menu_yours)
        	.setIcon(R.drawable.menu_yours);
        menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)
        	.setIcon(R.drawable.menu_refresh);
	menu.add(0, MENU_ACCOUNT, 0, R.string.menu_user)
		.setIcon(R.drawable.ic_menu_user);
	menu.add(0, MENU_ABOUT, 0, R.string.menu_about)
		.setIcon(R.drawable.ic_menu_info_details);
	menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings)
		.setIcon(R.drawable.ic_menu_preferences);
	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Extras override both fields. If extras exist but a key is missing, that field becomes
        // null. PREVIOUS_VIEW arrives here as the enum object itself, not as the name string used
        // in saved state.
        if(intent != null && intent.getExtras() != null) {
            tabToOpen = intent.getExtras().getString(TAB_TO_OPEN);
            previousView = (ChannelView)intent.getExtras().get(PREVIOUS_VIEW);
        }
        Util.debug(TAG, "tabToOpen=" + tabToOpen);
        // With no requested tag, the currently shown tab is left unchanged.
        if(tabToOpen != null) {
            mTabHost.setCurrentTabByTag(tabToOpen);
        }
        super.onNewIntent(intent);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
	    case MENU_YOURS:
	    	Intent intentYours = new Intent(this, FavoriteActivity.class);
	    	startActivity(intentYours);
	    	return true;
			case MENU_REFRESH:
			    //Refresh your current listactivity
				Activity currActivity = getCurrentActivity();
				if(currActivity instanceof ChannelListActivity){					
					ChannelListActivity current = (ChannelListActivity) currActivity;
					// The featured list also depends on the manager's own last-update time, so
					// that time is zeroed as well as the activity's lastFetchTime before
					// reloadData.
					if(current.getListType().equals(CHANNEL_LIST_FEATURED)){
						// Special case for 'featured' list	
						mChannelManager.setFeaturedLastUpdateTime(0);
					}
					current.lastFetchTime = 0;
					current.reloadData();
				}else if(currActivity instanceof CategoriesListActivity){
					CategoriesListActivity current = (CategoriesListActivity) currActivity;
					current.refresh();
				}
		        return true;
		    case MENU_ACCOUNT:

		    	// Logged-out users see the welcome screen; logged-in users go to their account
		    	// settings.
		    	if (!getUserManager().isLoggedIn()) {
		    		Intent intent = new Intent(this, UserWelcomeActivity.class);
		    		startActivity(intent);
		    	} else {
		    		Intent intent = new Intent(this, UserSettingsActivity.class);
		    		startActivity(intent);
		    	}

		    	return true;
		    case MENU_ABOUT:
		    	Intent aboutIntent = new Intent(this, DetailsViewActivity.class);
				// The about page is passed as a string extra "UrlToOpen" for DetailsViewActivity
				// to load.
				String aboutUri = UriHelper.getInstance().getAboutUri().toString();
		    	aboutIntent.putExtra("UrlToOpen", aboutUri);
		    	startActivity(aboutIntent );
		    	return true;
		    case MENU_SETTINGS:
		    	// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing settings activity forward
		    	// instead of stacking a new one.
		    	Intent settingsIntent = new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    	startActivity(settingsIntent);
				return true;
		    default:
				break;
		}
		return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        updateSubsections();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// previousView is stored as its enum name only when set, which is the form onCreate
    	// expects to restore.
    	if(previousView != null){
		    String pv = previousView.toString();
		    outState.putString(PREVIOUS_VIEW, pv);
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Runs on every stop, so EventsManager is asked to post its events whenever the gallery
    	// leaves the screen.
    	EventsManager.getInstance().postEvents();
    }

    
    /**
     * Treats the current child as a ChannelListActivity and passes it the API key mapped from the
     * chosen subsection id.
     */
    public void onSubsectionChanged(SubsectionWidget widget, int subsectionId) {
        //Refresh list after subsection was changed
        Util.debug(TAG, "onSubsectionChanged.setSelectedSubSection()");
	ChannelListActivity current = (ChannelListActivity) getCurrentActivity();
        current.setSelectedSubSection(ChannelManager.mapSusectionIdToApiKey(subsectionId));
    }
    
    /**
     * Records the new tag. For list tabs it then pushes the host's current subsection and updates
     * the search control; the categories tab is not a ChannelListActivity and is skipped.
     */
    public void onTabChanged(String tabId) {
        Util.debug(TAG, "tab changed to - " + tabId);
        tabToOpen = tabId;
        updateSubsections();
        if (getCurrentActivity() instanceof ChannelListActivity) {
            ChannelListActivity currentActivity = (ChannelListActivity) getCurrentActivity();
            Util.debug(TAG, "onTabChanged.setSelectedSubSection()");
            String selectedSubsection = ChannelManager.mapSusectionIdToApiKey(mTabHost.getCurrentSubsection()); //set selected subsection after tab change
            currentActivity.setSelectedSubSection(selectedSubsection);
            currentActivity.updateSearchControl();
        }
    }
    
    public void updateSubsections() {
        Util.debug(TAG, "updateSubsections()");
    }
}
