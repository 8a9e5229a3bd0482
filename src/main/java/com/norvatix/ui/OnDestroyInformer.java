/*
 * Lets OnDestroyListener instances be registered and unregistered with an implementing object.
 */
package com.norvatix.ui;

public interface OnDestroyInformer {
    public void registerOnDestroyListener(OnDestroyListener listener);
    public void unregisterOnDestroyListener(OnDestroyListener listener);
}
