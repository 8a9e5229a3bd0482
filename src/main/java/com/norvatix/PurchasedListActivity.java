/*
 * Purchased-channels list: presets the "purchased" sub-section and returns the purchased list
 * type.
 */
package com.norvatix;

public class PurchasedListActivity extends ChannelListActivity {

    public PurchasedListActivity() {
        this.selectedSubSection = "purchased";
    }
    @Override
    protected String getListType() {
        return "norvatix.channel.type.purchased";
	}
}
