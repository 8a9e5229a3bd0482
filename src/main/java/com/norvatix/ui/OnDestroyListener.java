/*
 * Single no-argument callback type that OnDestroyInformer accepts for registration.
 */
package com.norvatix.ui;

public interface OnDestroyListener {
    public void destroyingEvent();
}
