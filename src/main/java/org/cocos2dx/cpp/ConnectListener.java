/*
 * Callback pair that BillingClientWrapper.connect uses to run work once billing is ready.
 */
package org.cocos2dx.cpp;

interface ConnectListener {
    void onSuccess();

    default void onError() { }
}
