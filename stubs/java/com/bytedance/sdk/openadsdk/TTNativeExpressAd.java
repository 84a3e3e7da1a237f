/*
 * Stand-in for TTNativeExpressAd of the CSJ (Pangle) ad SDK (com.bytedance.sdk.openadsdk), written here because no
 * package registry serves that SDK. Only the members the app calls, written from its calls. A
 * feed ad renders as a plain view: a label with the app name and the slot, and a close mark that
 * opens the dislike choice (the app's dislike dialog if one is set, else a list here) and reports
 * the choice through the dislike callback.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the SDK's feed ad, which renders a creative fetched from its ad server; here
 * render() builds a local label-and-close view and always posts onRenderSuccess, so onRenderFail
 * is never called.
 */
public class TTNativeExpressAd {
    /**
     * Interaction types: 2 opens a page, 4 downloads an app. These ads download nothing.
     */
    public int interactionType = 2;

    public Context context;
    public AdSlot slot;
    public View adView = null;
    public ExpressAdInteractionListener interactionListener = null;
    public TTAppDownloadListener downloadListener = null;
    public TTDislikeDialogAbstract dislikeDialog = null;
    public Activity dislikeActivity = null;
    public TTAdDislike.DislikeInteractionCallback dislikeCallback = null;
    public DislikeInfo dislikeInfo;

    public TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
        // The dislike reasons are one fixed entry with no second level and no personalization
        // prompt, whereas the SDK delivers them with the loaded ad.
        List<FilterWord> words = new ArrayList<>();
        words.add(new FilterWord("1", "不感兴趣"));
        dislikeInfo = new DislikeInfo(words, null);
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public DislikeInfo getDislikeInfo() {
        return dislikeInfo;
    }

    public void setDislikeDialog(TTDislikeDialogAbstract dialog) {
        dislikeDialog = dialog;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislikeActivity = activity;
        dislikeCallback = callback;
    }

    /**
     * Builds the view at the slot's width (dp) and reports its size in dp on the main thread.
     */
    public void render() {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        int pad = (int) (12 * density);
        layout.setPadding(pad, pad, pad, pad);

        TextView label = new TextView(context);
        label.setText("广告 · " + TTAdSdk.config.appName + " · " + slot.codeId);
        label.setTextColor(Color.DKGRAY);
        layout.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView close = new TextView(context);
        close.setText("×");
        close.setTextColor(Color.GRAY);
        close.setPadding(pad, 0, 0, 0);
        close.setOnClickListener(v -> showDislike());
        layout.addView(close);

        int width = (int) (slot.expressViewWidth * density);
        int height = (int) (slot.expressViewHeight * density);
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, layout.getMeasuredHeight()));
        layout.setOnClickListener(v -> {
            if (interactionListener != null) {
                interactionListener.onAdClicked(v, interactionType);
            }
        });
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (interactionListener != null) {
                    interactionListener.onAdShow(v, interactionType);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        adView = layout;

        float widthDp = layout.getMeasuredWidth() / density;
        float heightDp = layout.getMeasuredHeight() / density;
        TTAdSdk.handler.post(() -> {
            if (interactionListener != null) {
                interactionListener.onRenderSuccess(layout, widthDp, heightDp);
            }
        });
    }

    public void showDislike() {
        if (dislikeDialog != null) {
            dislikeDialog.show();
            return;
        }
        if (dislikeCallback == null) {
            return;
        }
        List<FilterWord> words = dislikeInfo.getFilterWords();
        String[] names = new String[words.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = words.get(i).getName();
        }
        dislikeCallback.onShow();
        new AlertDialog.Builder(dislikeActivity)
                .setItems(names, (d, which) -> dislikeCallback.onSelected(which, names[which], false))
                .setOnCancelListener(d -> dislikeCallback.onCancel())
                .show();
    }

    public void destroy() {
        interactionListener = null;
        downloadListener = null;
        dislikeCallback = null;
        dislikeDialog = null;
        adView = null;
    }
}
