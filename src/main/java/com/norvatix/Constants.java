/*
 * Holds a debug switch and one integer constant as public statics.
 */
package com.norvatix;

public final class Constants {
    public static final boolean DEBUG = true;
    public static final int serverRange = 10000;
}
