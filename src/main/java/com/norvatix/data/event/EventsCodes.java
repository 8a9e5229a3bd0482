/*
 * Short event codes for POI and spotlight interactions, stored in Event.code and sent as its
 * "code" value.
 */
package com.norvatix.data.event;

public interface EventsCodes {
	short POI_LOCK = 0x28;
	short POI_UNLOCK = 0x29;
	short POI_ACTION_TAKE_ME_THERE = 0x2A;
	short POI_ACTION_CUSTOM = 0x2B;
	short POI_BIW_OPEN = 0x2C;
	short POI_BIW_CLOSE = 0x2D;
	
	short SPOTLIGHT_POI_OPEN = 0x2E;
	short SPOTLIGHT_POI_SHOUT = 0x2F;
	short SPOTLIGHT_POI_FAVORITE = 0x30;
	short SPOTLIGHT_POI_DISCARD = 0x31;
	short SPOTLIGHT_POI_UNFAVORITE = 0x32;
}
