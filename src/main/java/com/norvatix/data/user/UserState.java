/*
 * Maps the account-state string from the server onto two states. Any other value, including null,
 * falls back to ACTIVATED and logs a warning.
 */
package com.norvatix.data.user;

import android.util.Log;

public enum UserState {

    ACTIVATED,
    NOT_ACTIVATED;


    public static final String TAG = "UserState";

    /**
     * For example, "activated" gives ACTIVATED and "not_activated" gives NOT_ACTIVATED; "pending"
     * or null also give ACTIVATED.
     */
    public static UserState parse(String state) {
        UserState userState;
        if ("not_activated".equals(state)) {
            userState = NOT_ACTIVATED;
        }
        else if ("activated".equals(state)) {
            userState = ACTIVATED;
        }
        else {
            Log.w(TAG, "Unrecognized user state");
            userState = ACTIVATED;
        }
        return userState;
    }
}
