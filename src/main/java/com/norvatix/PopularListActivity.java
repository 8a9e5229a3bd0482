package com.norvatix;

/**
 * Activity that lists all the popular channels (popular tab)
 *
 */
public class PopularListActivity extends ChannelListActivity {

    /**
     * Fixed key naming this tab's channel list type.
     */
    @Override
    protected String getListType() {
        return "norvatix.channel.type.popular";
    }
}
