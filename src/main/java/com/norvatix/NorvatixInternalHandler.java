/*
 * Receives a URI after a channel purchase and sends the user on: a path containing "success" opens
 * ChannelInfoActivity for the channel named in the path, with purchase_success set; every other
 * path, or an empty name, leads to Main. Both targets are opened with CLEAR_TOP, the task moves to
 * the back and this activity finishes without showing any UI.
 */
package com.norvatix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NorvatixInternalHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Intent nextIntent = null;
        
        // The intent must carry data with a path, since getPath is called on it without a check.
        String path = i.getData().getPath();

        if (path.contains("success")) {
        	boolean purchase = path.contains("success");
    		// Example: "/mychannel/success" loses "/success" to give "/mychannel", then loses its
    		// slashes to give "mychannel".
    		String channelName = path.replaceAll("/success", "").replaceAll("/cancel", "").replaceAll("/", "");
        	if (!"".equals(channelName)) {
        		nextIntent = new Intent(NorvatixInternalHandler.this, ChannelInfoActivity.class);
        		nextIntent.putExtra("channelname", channelName);
        		nextIntent.putExtra("purchase_success", purchase);
        		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	}
        } else if (path.contains("cancel")) {
        	
        } else if (path.contains("fail/")) {
       		String channelName = path.replaceAll("/fail", "").replaceAll("/", "");
       		if (!"".equals(channelName)) {
       		}
           	
        }

        if (nextIntent == null) {
        	nextIntent = new Intent(NorvatixInternalHandler.this, Main.class);
        	nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        moveTaskToBack(true);
       	startActivity(nextIntent);
        finish();

    }
}
