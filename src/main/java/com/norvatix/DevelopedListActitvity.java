/*
 * Channel list preset to the "dev" subsection that reports the developed list type.
 */
package com.norvatix;

public class DevelopedListActitvity extends ChannelListActivity {

	public DevelopedListActitvity(){
		selectedSubSection = "dev";
	}
	
	@Override
	protected String getListType() {
		return FavoriteActivity.CHANNEL_LIST_DEVELOPED;
	}

}
