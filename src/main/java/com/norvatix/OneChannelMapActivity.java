/*
 * Map screen for a single channel: it takes its POI container and status from the shared channel
 * handler and rebuilds its buttons and menu whenever channelChanged reports the current channel.
 * initPOIsContainer must run before the other hooks, because createBIWDialog, onAfterCreate and
 * the lifecycle methods all read mChannelHandler. The screen is registered as the handler's
 * listener between onStart and onStop, and again between onResume and onPause. Button handlers
 * open the 3D view, the list, the favorites dialog, filter settings or the channel's auth page.
 * Menu items share, refresh, take a screenshot, or open channel info or settings.
 */
package com.norvatix;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.ui.CustomMenu;
import com.norvatix.ui.dialog.AddFavoritesDialog;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.ui.dialog.ResolverDialog;
import com.norvatix.util.Util;

public class OneChannelMapActivity extends NorvatixMapActivity implements ChannelHandler.ChannelHandlerListener {
    private static final String TAG = Util.generateTAG(OneChannelMapActivity.class);
    /**
     * Assigned in initPOIsContainer and also used as mPOIsContainer, so it is null until that hook
     * runs.
     */
    private ChannelHandler mChannelHandler;


    /**
     * Fills the info view and its dialog only when the channel has a non-empty title, then sets
     * the toolbar from two flags. With filters and no authURL, the plain filter button shows and
     * the user button is hidden. With no filters and an authURL, the filter button is hidden, the
     * user button shows with the b-variant background, and the radar stops taking clicks.
     */
    private void _initViews(Channel curChan) {
    	if (curChan != null && !TextUtils.isEmpty(curChan.title))  {
    	    mBiw.initView(curChan);
    	    mBiwDialog.setChannel(curChan);
    	    
    	     mChannelManager.mImageCache.setChannelImageBitmap(
                 curChan.name, "banner_icon.png", mBiw.logo, null);
    	}

    	boolean authPresent = false;
        boolean filtersPresent = false;
    	
        if (curChan != null) {
            if (curChan.authURL != null) {
                authPresent = true;
            }
                
            if (curChan.filters != null && 
                    curChan.filters.length > 0) {
                filtersPresent = true;
            }
        }
        
        // The menu is rebuilt here because hasFilters decides whether the filter entry appears for
        // this channel.
        initMenu();
        
        if (filtersPresent) {
            viewSettingsButton.setVisibility(View.VISIBLE);
            viewUserButton.setBackgroundResource(R.drawable.btn_user_x);
            viewRadar.setClickable(true);

            if (authPresent) {
                viewSettingsButton.setBackgroundResource(R.drawable.btn_filter_b_x);
                viewUserButton.setVisibility(View.VISIBLE);
            } else {
                viewSettingsButton.setBackgroundResource(R.drawable.btn_filter_x);
                viewUserButton.setVisibility(View.GONE);
            }
        } else {
            viewSettingsButton.setVisibility(View.GONE);
            viewUserButton.setBackgroundResource(R.drawable.btn_user_b_x);

            viewRadar.setClickable(false);
            initMenu();

            viewUserButton.setVisibility(authPresent ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Reads the handler's current channel at call time, not a parameter; an empty filters array
     * counts as no filters.
     */
    private boolean hasFilters() {
        Channel curChannel = mChannelHandler.getCurrentChannel();
        return (curChannel != null && curChannel.filters != null && 
                curChannel.filters.length > 0);
    }

    @Override
    protected BriefInfoDialog createBIWDialog() {
        // Passes mChannelHandler, which is still null unless initPOIsContainer has already run.
        return new BriefInfoDialog(this, mChannelHandler);
    }
    
    @Override
    protected void initMenu() {
        // Appends this screen's items after the base class's items; the filter entry is added only
        // while the current channel has filters.
        super.initMenu();
        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_SHARE, R.drawable.ic_menu_send, 
                getText(R.string.menu_share)));
        if (hasFilters()) {            
            mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_FILTER, R.drawable.icn_menu_settings2,
                    getText(R.string.menu_filter)));
        }
        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh,
                getText(R.string.menu_refresh)));
        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_SCREENSHOT, R.drawable.ic_menu_camera,
                        getText(R.string.menu_screenshot)));
        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_INFO, R.drawable.ic_menu_info_details,
                getText(R.string.menu_channel_info)));
        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_SETTINGS, R.drawable.ic_menu_preferences,
                getText(R.string.menu_settings)));
    }

    @Override
    protected void initPOIsContainer() {
        // Both fields refer to the same handler, so the POIs drawn on the map come from the
        // channel handler.
        mChannelHandler = mChannelManager.channelHandler;
        mPOIsContainer = mChannelHandler;
    }
    
    @Override
    protected void initView() {
        super.initView();

        if (mChannelManager.channelHandler.mustShowFilters) {
            // Clearing the flag before launching means the startup filter screen opens once per
            // time the flag is set; the shownOnStartup extra marks that launch.
            mChannelManager.channelHandler.mustShowFilters = false;

            Intent intent = new Intent(OneChannelMapActivity.this, FilterSettingsActivity.class);
            intent.putExtra("shownOnStartup", true);
            startActivity(intent);
        }
        
        viewRealityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reorder-to-front brings an existing 3D activity forward if there is one, and
                // finish removes this map so the two views do not stack.
                final Intent intent = 
                    new Intent(OneChannelMapActivity.this, OneChannel3DActivity.class).
                        setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fixzorder", true);
                startActivity(intent);
                finish();
            }
        });

        viewListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(OneChannelMapActivity.this, NorvatixListActivity.class).
                        setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            }
        });
        
        viewFavoritesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is cleared on dismiss, so it refers to a dialog only while one is
                // open.
                mAddFavDialog = new AddFavoritesDialog(OneChannelMapActivity.this, true);
                mAddFavDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        mAddFavDialog = null;
                    }
                });
                mAddFavDialog.show();
            }
        });

        // The radar starts clickable; _initViews turns this off for channels without filters.
        viewRadar.setClickable(true);
        viewRadar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(OneChannelMapActivity.this, FilterSettingsActivity.class));
            }
        });
        
        viewUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Channel curChannel = mChannelHandler.getCurrentChannel();
                
                // Opens the channel's auth URL in DetailsViewActivity as a new task; when there is
                // no authURL, the tap does nothing.
                if (curChannel.authURL != null) {
                	final Intent i = new Intent(OneChannelMapActivity.this, DetailsViewActivity.class).
                		putExtra("UrlToOpen", curChannel.authURL).
                		setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });

        // Applies the current channel after all listeners are attached, so the initial button
        // state matches it.
        channelChanged();
    }


    @Override
    protected void onAfterCreate() {
        // The activity's status view is wired to the handler's status object.
        mStatus.setStatusHelper(mChannelHandler.mStatus);
    }
    

    /**
     * Listener callback, also called from initView. It notifies the map overlay first, then
     * refreshes the views only if the handler returns a channel; a null channel leaves the earlier
     * views unchanged.
     */
    public void channelChanged() {
        mapOverlay.channelChanged();
                
        Channel channel = mChannelHandler.getCurrentChannel(this);
        
        if (channel != null) {
        	_initViews(channel);
        	
        }
    }

    @Override
    public void onMenuItemClick(int itemId) {
        // The base class handles its own item ids first; ids not matched below fall to the default
        // case and are ignored.
        super.onMenuItemClick(itemId);
        
        switch (itemId) {
            case MENU_SHARE: {
                // Without a current channel there is nothing to share.
                if (mChannelManager.channelHandler.getCurrentChannel() == null) {
                    break;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType( "text/plain" );
                share.putExtra( Intent.EXTRA_SUBJECT, getString(R.string.share_subject) );
                String text = getString(R.string.share_text);
                // Replaces every %name% placeholder in the share text with the current channel's
                // name.
                text = text.replace("%name%", mChannelManager.channelHandler.getCurrentChannel().name);
                share.putExtra( Intent.EXTRA_TEXT, text );
                
                // The resolver dialog is kept in a field only until it is dismissed.
                mResolverDialog = new ResolverDialog(this, share);
                mResolverDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        mResolverDialog = null;
                    }
                });
                mResolverDialog.show();
                break;
            }
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class).
                        setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case MENU_REFRESH:
            	mChannelManager.channelHandler.forcePOIUpdate(true);
            	break;
            case MENU_INFO: {
                Intent i = new Intent(this, ChannelInfoActivity.class);
                // The extras ask ChannelInfoActivity to show the current channel without its
                // action; the result returns under SUBACTIVITY_CHANNEL_INFO.
                i.putExtra("useCurrentChannel", true);
                i.putExtra("hideAction", true);
                startActivityForResult(i, SUBACTIVITY_CHANNEL_INFO);
                break;
            }
            case MENU_FILTER: {
                startActivity(new Intent(this, FilterSettingsActivity.class));
                break;
            }
            case MENU_SCREENSHOT:
                createScreenshot();
                break;                
            default:
                break;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        Util.debug(TAG, "onStart()");
        // Detaches the channel listener, auto-trigger listener and status listener that onResume
        // attached.
        mChannelManager.channelHandler.unregisterListener(this);
        mChannelManager.channelHandler.setAutoTriggerListener(null);
        mChannelHandler.mStatus.setListener(null);   
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A location listener is registered only when no fixed location is in use.
        if (!mChannelManager.useFixedLocation) {
            mChannelManager.mSensorHelper.registerLocationListener(this); 
        }
                
        mChannelManager.channelHandler.registerListener(this);
        mChannelManager.channelHandler.setAutoTriggerListener(this);
        // The status is updated before mStatus is attached as its listener, and dataChanged then
        // redraws from data that may have changed while paused.
        mChannelHandler.updateStatus();
        mChannelHandler.mStatus.setListener(mStatus);
        
        dataChanged();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registering at start lets channel events arrive before onResume; onStop removes this
        // registration.
        mChannelHandler.registerListener(this);        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Util.debug(TAG, "onStart()");
        mChannelHandler.unregisterListener(this);
    }
    
    
    @Deprecated
    @Override
    protected void setControlVisibility(int visibility) {
    	// Shows or hides the radar, the 3D and list buttons and the bottom bar together.
    	viewRadar.setVisibility(visibility);
    	viewRealityButton.setVisibility(visibility);
    	viewListButton.setVisibility(visibility);
    	    
    	mBottomUI.setVisibility(visibility);
    }
}
