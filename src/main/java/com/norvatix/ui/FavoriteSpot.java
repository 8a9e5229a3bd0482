/*
 * An image view that can be dragged to carry a channel and its bitmap. Once a DragController is
 * attached, startDrag passes this view and its last bitmap to it as a move. After a successful
 * drop onto a ChannelSpot, that spot receives the channel and the bitmap.
 */
package com.norvatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.norvatix.data.channel.Channel;
import com.norvatix.ui.drag.DragController;
import com.norvatix.ui.drag.DragSource;
import com.norvatix.util.Util;

public class FavoriteSpot extends ImageView implements DragSource {

    private final static String           TAG = Util.generateTAG(FavoriteSpot.class);
    private DragController mDragger;
    public Bitmap icon;
    final Channel channel;
    
    public FavoriteSpot( Context context, Channel channel ) {
        super( context );
        this.channel = channel;
    }

    /*
     * Drag Source
     */
    @Override
    public void setDragger( DragController dragger ) {
        mDragger = dragger;
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Keeps the bitmap so that startDrag and the drop hand over the same image shown here;
        // icon is assigned only in this method.
        this.icon = bm;
        super.setImageBitmap(bm);
    }

    public void startDrag() {
        // Without an attached controller the call does nothing.
        if ( mDragger != null ) {
            mDragger.startDrag( this, this, icon, DragController.DRAG_ACTION_MOVE );
        }
    }

    @Override
    public void onDropCompleted( View target, boolean success ) {
        Util.debug(TAG, "onDropCompleted("+target+", "+success+")");
        // Failed drops and targets of any other type leave everything unchanged.
        if ( success ) {
            if (target instanceof ChannelSpot) {
                ChannelSpot spot = (ChannelSpot)target;
                spot.setChannel(this.channel, this.icon);
            }
        }
    }
    /*
     * /Drag Source
     */

}
