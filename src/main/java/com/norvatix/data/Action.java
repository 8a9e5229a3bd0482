/*
 * Action holds one action's label, URI and auto-trigger settings; POI.parsePOIData fills these
 * fields from JSON. getActionType classifies a URI by its prefix into one of the type constants,
 * and getInfoAction builds an action whose URI is the info constant.
 */
package com.norvatix.data;

import android.net.Uri;

/**
 * The Action holds all information that relates to an individual action.
 */
public class Action {

    /**
     * Custom action for the partner server.
     */
    public final static String CUSTOM_ACTION    = "custom";
    public final static String HTTP_ACTION      = "http";
    public final static String TEL_ACTION       = "tel";
    public final static String SMS_ACTION       = "sms";
    public final static String INFO_ACTION      = "info";
    public final static String AUDIO_ACTION     = "audio";
    public final static String VIDEO_ACTION     = "video";
    public final static String MAILTO_ACTION    = "mailto";

    /**
     * Used internaly.
     */
    public String actionLabel;

    /**
     * Used internaly.
     */
    public String actionUri;

    /**
     * Used internaly.
     */
    public boolean autoTrigger;

    /**
     * Used internaly.
     */
    public boolean autoTriggerOnly;

    /**
     * Used internaly.
     */
    public int autoTriggerRange;

    /**
     * Used internaly.
     */
    public static String getActionType(Uri uri) {
        String actionType = null;
        String uriString = uri.toString();

        if (uriString.startsWith("http://m.partner.example/open/")) {
            actionType = Action.CUSTOM_ACTION;
        } else if (uriString.startsWith("http://")
                || uriString.startsWith("https://")) {
            actionType = Action.HTTP_ACTION;
        } else if (uriString.startsWith("tel:")) {
            actionType = Action.TEL_ACTION;
        } else if (uriString.startsWith("sms:")) {
            actionType = Action.SMS_ACTION;
        } else if (uriString.startsWith("mailto:")) {
            actionType = Action.MAILTO_ACTION;
        } else if (uriString.startsWith("audio://")) {
            actionType = Action.AUDIO_ACTION;
        } else if (uriString.startsWith("video://")) {
            actionType = Action.VIDEO_ACTION;
        }

        return actionType;
    }

    /**
     * Used internaly.
     */
    public static Action getInfoAction() {
        Action infoAction = new Action();

        // The URI is the bare string "info", which getActionType would classify as null; label and
        // auto-trigger fields keep their defaults.
        infoAction.actionUri = INFO_ACTION;
        return infoAction;
    }

}
