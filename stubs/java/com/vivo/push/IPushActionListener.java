/*
 * Stand-in for IPushActionListener of the vivo push SDK (com.vivo.push), written here because no package registry
 * serves that SDK. Only the members the app calls, written from its calls.
 */
package com.vivo.push;

public interface IPushActionListener {

    /**
     * 0 on success, otherwise an error state.
     */
    void onStateChanged(int state);
}
