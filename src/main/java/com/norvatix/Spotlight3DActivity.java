/*
 * Runs the 3D AR view for spotlight items, filling in the hooks that Norvatix3DActivity calls.
 * initPOIsContainer wraps a filtered Spotlight cursor in SpotlightItems, and that one object
 * serves as the shared POI container, the renderer's data source, the brief info dialog's data and
 * the status source. initView hides the general navigation buttons, shows a back button to the
 * spotlight list, and makes the radar open the filters screen. Menu picks and the settings action
 * open the map or the filters and then finish this activity.
 */
package com.norvatix;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.norvatix.core.SpotlightRenderer;
import com.norvatix.data.spotlight.SpotlightItems;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.ui.ChannelStyle;
import com.norvatix.ui.CustomMenu;
import com.norvatix.ui.dialog.BriefInfoDialog;

public class Spotlight3DActivity extends Norvatix3DActivity
{

	protected static final int MENU_MAP = 40;
	protected static final int MENU_FILTERS = 42;
	
	protected static final int MENU_REFRESH = 60;

	private SpotlightItems mSpotlightItems;

	private Button viewBackButton;	
	
	private ChannelStyle mStyle;
	/**
	 * Builds the style on first use and caches it, so the dialog and mBiw share one instance.
	 * Every text field gets the same text colour, and both backgrounds get the dialog background
	 * colour.
	 */
	private ChannelStyle getStyle() {
		if (mStyle!=null) {
			return mStyle;
		}
		else {
			int dialog_bgr = getApplicationContext().getResources().getColor(R.color.spotlight_ar_dialogs_background);
			int dialog_txt = getApplicationContext().getResources().getColor(R.color.spotlight_ar_text_color);
			mStyle = new ChannelStyle();
			mStyle.bannerBackgroundColor = dialog_bgr;
			mStyle.bannerTextColor = dialog_txt;
			mStyle.biwBackgroundColor = dialog_bgr;
			mStyle.textColor = dialog_txt;
			mStyle.titleColor = dialog_txt;
			return mStyle;
		}
	}
	
	@Override
	protected void onBeforeCreate()
	{
	}

	
	@Override
	protected BriefInfoDialog createBIWDialog() {
		BriefInfoDialog biw = new BriefInfoDialog(this, this.mSpotlightItems);
		ChannelStyle style = getStyle();
		biw.setStyling(style);
		// The dialog is built from mSpotlightItems, so initPOIsContainer must already have run.
		biw.addLyerInfo(true);
		return biw;		
	}
	
	@Override
	protected void initChannelRenderer() {
		// Renderer and container share the same SpotlightItems object, so data changes are seen by
		// both.
		mRenderer = new SpotlightRenderer(this, mSpotlightItems);
	}	

	@Override
	protected void initMenu()
	{
		// The base items come first, and the spotlight items are appended after them.
		super.initMenu();
		CustomMenu.CustomMenuItem viewmap = new CustomMenu.CustomMenuItem(MENU_MAP, R.drawable.menu_view_on_map, getText(R.string.view_map));
		mMenu.addItem(viewmap);		
		
		CustomMenu.CustomMenuItem s_filter = new CustomMenu.CustomMenuItem(MENU_FILTERS, R.drawable.menu_filters, getText(R.string.menu_filter));
		mMenu.addItem(s_filter);
		
		CustomMenu.CustomMenuItem refresh = new CustomMenu.CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh, getText(R.string.menu_refresh));
		mMenu.addItem(refresh);
	}

	@Override
	protected void initPOIsContainer()
	{
		final Cursor cursor = SpotlightManager.getInstance().getFilteredCursor();	

		// The activity then manages the cursor across its lifecycle.
		startManagingCursor(cursor);
		
		mSpotlightItems = new SpotlightItems(this, cursor);
		// The base class sees these items only through mPOIsContainer.
		mPOIsContainer = mSpotlightItems;
	}

	@Override
	protected void initView()
	{
		super.initView();		
		// viewBackButton is assigned only in onAfterCreate, so this relies on that hook having run
		// first.
		viewBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(Spotlight3DActivity.this, SpotlightActivity.class);
				startActivity(i);
				// Finishing here keeps this AR view off the back stack once the list is shown.
				finish();
			}
		});
		
		//set this button visible
		viewBackButton.setVisibility(View.VISIBLE);
		//hide buttons not used on spotlight
		viewListButton.setVisibility(View.GONE);
		viewFavoritesButton.setVisibility(View.GONE);
		viewUserButton.setVisibility(View.GONE);
		viewMapButton.setVisibility(View.GONE);
		viewGalleryButton.setVisibility(View.GONE);
		
		//radar button
		mRadar.setClickable(true);
		mRadar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onSettingsButtonClicked();	
			}
		});
	}

	@Override
	protected void onAfterCreate() {
		// Applies the same cached style the dialog got in createBIWDialog.
		mBiw.setStyle(getStyle());
		mStatus.setStatusHelper(mSpotlightItems.statusHelper);
		
		viewBackButton = (Button) findViewById(R.id.view_back);	
	}	

	@Override
	protected void onPause()
	{
		super.onPause();

        mSpotlightItems.onPause();
	}

	@Override
	protected void onResume()
	{

		// The items resume before the base class resumes, and the status listener is attached
		// after it.
		mSpotlightItems.onResume();		
		
		super.onResume();
		
		mSpotlightItems.updateStatus();
		mSpotlightItems.statusHelper.setListener(mStatus);		
	}

	@Override
	protected void onSettingsButtonClicked()
	{
		Intent i = new Intent(this, com.norvatix.SpotlightFiltersActivity.class);
		// Flags that the AR view should be restarted, and this activity finishes rather than
		// waiting.
		i.putExtra("restartARView", true);
		startActivity(i);
		finish();
	}

	@Override
	public void playAudio(Intent j)
	{
		
	
	}	

	@Override
	public void onMenuItemClick(int menuID)
	{
		// The base handles its own IDs first, and IDs not listed below do nothing more here.
		super.onMenuItemClick(menuID);
		
		Intent i;		
		switch (menuID)
		{
			case MENU_MAP:
				// REORDER_TO_FRONT brings an existing map activity forward instead of stacking a
				// new one.
				Intent mapIntent = new Intent(this, SpotlightMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(mapIntent);
				finish();
				break;
				
			case MENU_FILTERS:
				i = new Intent(this, SpotlightFiltersActivity.class);
				i.putExtra("restartARView", true);
				startActivity(i);
				finish();
				
				break;			

			case MENU_REFRESH:
				
				// Forces a fresh POI update while staying on this view.
				mPOIsContainer.forcePOIUpdate(true);
				
				break;				
		}
			
	}

}
