/*
 * Copies the five color values of a Channel into a plain holder with public fields. fromChannel
 * builds a new instance on each call, so later changes to the channel do not reach an existing
 * style.
 */
package com.norvatix.ui;

import com.norvatix.data.channel.Channel;

//Holds the style colors taken from a channel
public class ChannelStyle {

    public int bannerBackgroundColor;
    public int bannerTextColor;
    public int biwBackgroundColor;
    public int textColor;
    public int titleColor;
    
    public static ChannelStyle fromChannel(Channel ch) {
        ChannelStyle style = new ChannelStyle();
        style.bannerBackgroundColor = ch.bannerBgColor;
        style.bannerTextColor = ch.bannerTxtColor;
        style.biwBackgroundColor = ch.biwBgColor;
        style.textColor = ch.textColor;
        style.titleColor = ch.titleColor;
        
        return style;
    }
}
