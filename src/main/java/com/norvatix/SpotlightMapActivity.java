/*
 * Map screen for spotlight points. It fills its point container from SpotlightManager's filtered
 * cursor and colors the brief-info dialog and banner with spotlight colors. It also adds filter,
 * AR and refresh entries to the custom menu. mSpotlightItems, set in initPOIsContainer, must exist
 * before createBIWDialog and onAfterCreate run. viewBackButton, looked up only in onAfterCreate,
 * must exist before initView.
 */
package com.norvatix;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.norvatix.data.spotlight.SpotlightItems;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.ui.ChannelStyle;
import com.norvatix.ui.CustomMenu;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.util.Util;

public class SpotlightMapActivity extends NorvatixMapActivity {

    private static final String TAG = Util.generateTAG(SpotlightMapActivity.class);

    /**
     * Custom menu ids checked in onMenuItemClick after the base class has handled the click.
     */
    protected static final int MENU_FILTERS = 41;
    protected static final int MENU_AR = 42;
    protected static final int MENU_REFRESH = 60;

    protected SpotlightItems mSpotlightItems;

    private Button viewBackButton;

    private ChannelStyle mStyle;

    /**
     * Built once and cached, so the dialog and mBiw share one instance. The banner and dialog
     * backgrounds use one color, and the text, title and banner text use another.
     */
    private ChannelStyle getStyle() {
        if (mStyle != null) {
            return mStyle;
        }

        final int bg = getApplicationContext().getResources()
                .getColor(R.color.spotlight_ar_dialogs_background);
        final int textColor = getApplicationContext().getResources()
                .getColor(R.color.spotlight_ar_text_color);

        mStyle = new ChannelStyle();
        mStyle.bannerBackgroundColor = bg;
        mStyle.bannerTextColor = textColor;
        mStyle.biwBackgroundColor = bg;
        mStyle.textColor = textColor;
        mStyle.titleColor = textColor;

        return mStyle;
    }

    @Override
    protected void initMenu() {
        super.initMenu();

        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_FILTERS, R.drawable.menu_filters,
                getText(R.string.menu_filter)));

        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_AR, R.drawable.menu_ar, getText(R.string.menu_goto_ar)));

        mMenu.addItem(new CustomMenu.CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh,
                getText(R.string.menu_refresh)));
    }

    @Override
    protected BriefInfoDialog createBIWDialog() {
        final BriefInfoDialog dialog = new BriefInfoDialog(this, mSpotlightItems);

        final ChannelStyle style = getStyle();
        dialog.setStyling(style);

        return dialog;
    }

    @Override
    protected void initPOIsContainer() {
        final Cursor cursor = SpotlightManager.getInstance().getFilteredCursor();
        // The activity manages the cursor's lifecycle, and the same SpotlightItems also serves as
        // mPOIsContainer, so base map code and spotlight code share one object.
        startManagingCursor(cursor);

        mSpotlightItems = new SpotlightItems(this, cursor);
        mPOIsContainer = mSpotlightItems;
    }

    @Override
    protected void onAfterCreate() {
        final ChannelStyle style = getStyle();
        mBiw.setStyle(style);

        mStatus.setStatusHelper(mSpotlightItems.statusHelper);

        mapOverlay.initCategoryIcons();

        viewBackButton = (Button) findViewById(R.id.view_back);
    }

    @Override
    protected void initView() {
        super.initView();

        viewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // REORDER_TO_FRONT brings an existing SpotlightActivity forward instead of
                // stacking a new one, and the map finishes itself.
                startActivity(new Intent(SpotlightMapActivity.this, SpotlightActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            }
        });

        viewBackButton.setVisibility(View.VISIBLE);

        // List, favorites, user, reality and gallery buttons are hidden, and the settings button
        // shows the filter image and opens the filters screen.
        viewListButton.setVisibility(View.GONE);

        viewFavoritesButton.setVisibility(View.GONE);
        viewSettingsButton.setBackgroundResource(R.drawable.btn_filter_x);

        viewUserButton.setVisibility(View.GONE);
        viewRealityButton.setVisibility(View.GONE);
        viewGalleryButton.setVisibility(View.GONE);
    }

    @Override
    public void onMenuItemClick(int id) {
        super.onMenuItemClick(id);

        switch (id) {
        case MENU_FILTERS:
            final Intent filterIntent = new Intent(this, SpotlightFiltersActivity.class);
            startActivity(filterIntent);

            break;

        case MENU_AR:
            // CLEAR_TOP removes activities above an existing AR screen, the extra passes fixzorder
            // as true, and this map finishes.
            Intent arIntent = new Intent(this, Spotlight3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            arIntent.putExtra("fixzorder", true);
            startActivity(arIntent);
            finish();

            break;

        case MENU_REFRESH:
            mPOIsContainer.forcePOIUpdate(true);

            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSpotlightItems.onPause();
    }

    @Override
    protected void onResume() {
        // The items resume before the base class resumes.
        mSpotlightItems.onResume();

        super.onResume();
        // As in OneChannelMapActivity: fixes move the map's own position; the base onPause unregisters.
        if (!mChannelManager.useFixedLocation) {
            mChannelManager.mSensorHelper.registerLocationListener(this);
        }

        // Refreshes the status, reattaches the status view as its listener, then reloads data and
        // the overlay.
        mSpotlightItems.updateStatus();
        mSpotlightItems.statusHelper.setListener(mStatus);

        dataChanged();
        mapOverlay.channelChanged();
    }

    @Override
    protected void onSettingsButtonClicked() {
        final Intent filterIntent = new Intent(this, SpotlightFiltersActivity.class);
        startActivity(filterIntent);
    }

}
