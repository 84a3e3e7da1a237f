/*
 * Stand-in for TTAdDislike of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        /**
         * enforce tells whether the SDK removes the ad view itself; these ads leave it to the app.
         */
        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
