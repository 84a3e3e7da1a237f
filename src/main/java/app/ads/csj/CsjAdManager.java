/*
 * Wraps the TTAdSdk in one shared instance. initSdk starts the SDK, then loadExpressAd and
 * loadSplashAd2 request ads through a lazily created TTAdNative. A loaded express ad is stored and
 * wired up by bindExpressAd and setDislikeOptions before it is rendered. Its view reaches the
 * caller through BannerListener.onBannerReady only once rendering succeeds. Both load methods do
 * nothing until sdkInitialized is set, so init must run first. In this class, destroyExpressAd is
 * what clears the stored banner so that loadExpressAd can fetch another.
 */
package app.ads.csj;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.base.ActivityHolder;
import app.base.IslandManager;
import app.base.MainActivity;
import app.storage.ToastUtil;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.callevex.driftbottle.FoundActivity;
import com.callevex.driftbottle.SplashActiviy;
import com.callevex.driftbottle.lobby.ad.DislikeDialog;

import java.util.List;

public class CsjAdManager {

    /**
     * The instance is created eagerly, and the loaded ad, its view and the timing fields below
     * live on it, so all callers share one banner.
     */
    public static final CsjAdManager INSTANCE = new CsjAdManager();

    public static CsjAdManager getInstance() {
        return INSTANCE;
    }

    public View getAdView() {
        return adView;
    }

    public TTAdNative adNative = null;

    /**
     * This flag is static and becomes true as soon as TTAdSdk.init has been called, before the
     * init callback reports success or failure. The load methods check only this flag.
     */
    public static boolean sdkInitialized;

    public String appId = "YOUR_APP_ID";

    public String splashCodeId = "YOUR_SPLASH_CODE_ID";

    public String expressCodeId = "YOUR_EXPRESS_CODE_ID";

    public TTNativeExpressAd expressAd = null;

    public View adView = null;

    /**
     * Holds the time of the last express ad load, which the render callbacks subtract from the
     * current time to log how many milliseconds rendering took.
     */
    public long loadTime = 0;

    /**
     * Flips to true on the first onDownloadActive callback and is not reset in this class, so the
     * downloading log line appears once per manager.
     */
    public boolean downloadPaused = false;

    /**
     * Creates the TTAdNative with the given context on the first call and reuses it afterwards, so
     * later calls ignore their context argument.
     */
    public TTAdNative getAdNative(Context context) {
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(context);
        }
        return adNative;
    }

    /**
     * Requests one express banner sized to expressAdWidth. The result arrives asynchronously and
     * is handed to the listener only after rendering.
     */
    public void loadExpressAd(MainActivity mainActivity, int expressAdWidth, FoundActivity.BannerListener listener) {
        if (!sdkInitialized) {
            return;
        }

        // 如果有横幅广告直接不再加载
        if (expressAd != null) {
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(expressCodeId)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressAdWidth, 0)
                .setAdLoadType(TTAdLoadType.PRELOAD) // 预加载
                .build();

        getAdNative(mainActivity).loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                // Load errors are only logged. The listener is not told and expressAd stays null,
                // so a later call can try again.
                Log.d("CsjiaMgr", message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                Log.d("CsjiaMgr", "load success !");
                // 随机加载一个广告
                int k = 0;
                // With a single ad, k stays 0. Otherwise k is drawn between 0 and size minus 1, so
                // three ads give an index from 0 to 2.
                if (ads.size() > 1) {
                    k = ToastUtil.randomInt(0, ads.size() - 1);
                }
                expressAd = ads.get(k);
                // The listeners must be bound before render() is called, because onRenderSuccess
                // is the only point that hands the view to the listener. loadTime is stamped just
                // before rendering starts.
                bindExpressAd(expressAd, listener);
                loadTime = System.currentTimeMillis();
                // 进行渲染
                expressAd.render();
            }
        });

    }

    /**
     * Requests a splash ad of width by height and reports through the callback. It calls
     * onSplashReady with the ad, or onSplashFailed on an error, a null ad or a timeout.
     */
    public void loadSplashAd2(MainActivity ac, int width, int height, SplashActiviy.SplashAdCallback callback) {
        if (!sdkInitialized) {
            return;
        }
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(splashCodeId)
                .setImageAcceptedSize(width, height)
                .setAdLoadType(TTAdLoadType.PRELOAD) // 预加载
                .build();
        // The trailing 3500 is passed to loadSplashAd as the load timeout, and when it elapses
        // onTimeout fails the callback.
        getAdNative(ac).loadSplashAd(slot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("CsjiaMgr", String.valueOf(message));
                callback.onSplashFailed();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("CsjiaMgr", "开屏广告请求成功");
                if (ad == null) {
                    callback.onSplashFailed();
                } else {
                    callback.onSplashReady(ad);
                }
            }

            @Override
            public void onTimeout() {
                Log.d("CsjiaMgr", "开屏广告加载超时");
                callback.onSplashFailed();
            }
        }, 3500);
    }


    /**
     * Attaches the interaction listener, the dislike handling and, for download ads, a download
     * listener to the ad. loadExpressAd calls this before render().
     */
    public final void bindExpressAd(TTNativeExpressAd ad, FoundActivity.BannerListener listener) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(final View view, int i) {
                Log.d("CsjiaMgr", "广告被点击");
            }

            @Override
            public void onAdShow(View view, int i) {
                Log.d("CsjiaMgr", "广告展示");
            }

            @Override
            public void onRenderFail(View view, String s, int i) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis() - loadTime));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis() - loadTime));
                // Stores the rendered view so getAdView can return it, then passes it to the
                // listener for display.
                adView = view;
                listener.onBannerReady(view);
            }
        });
        // Passing false selects the SDK's own dislike callback rather than the custom
        // DislikeDialog branch.
        setDislikeOptions(ad, false, listener);

        // 只有下载类广告（交互类型为4）才设置下载监听
        if (ad.getInteractionType() != 4) {
            return;
        }

        ad.setDownloadListener(new TTAppDownloadListener() {

            @Override
            public void onIdle() {
                Log.d("CsjiaMgr", "点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!downloadPaused) {
                    downloadPaused = true;
                    Log.d("CsjiaMgr", "下载中，点击暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("CsjiaMgr", "下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                Log.d("CsjiaMgr", "下载失败，点击重新下载");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.d("CsjiaMgr", "点击安装");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                Log.d("CsjiaMgr", "安装完成，点击图片打开");
            }
        });
    }

    /**
     * When custom is true, shows the app's DislikeDialog built from the ad's filter words, and
     * skips setup entirely when there are none. Otherwise it registers the SDK dislike callback.
     * On both paths, picking a reason closes the banner through the listener.
     */
    public final void setDislikeOptions(TTNativeExpressAd ad, boolean custom, FoundActivity.BannerListener listener) {
        if (custom) {
            DislikeInfo dislikeInfo = ad.getDislikeInfo();
            if (dislikeInfo == null || dislikeInfo.getFilterWords() == null || dislikeInfo.getFilterWords().isEmpty()) {
                return;
            }
            DislikeDialog dislikeDialog = new DislikeDialog(ActivityHolder.getInstance().getActivity(), dislikeInfo);
            dislikeDialog.setDislikeListener(new DislikeDialog.DislikeListener() {
                @Override
                public void onFilterWordSelected(FilterWord filterWord) {
                    Log.d("CsjiaMgr", "点击 " + filterWord.getName());
                    listener.onBannerClosed();
                }
            });
            dislikeDialog.setPersonalizeListener(new DislikeDialog.PersonalizePromptListener() {
                @Override
                public void onPromptClick(PersonalizationPrompt personalizationPrompt) {
                    Log.d("CsjiaMgr", "点击了为什么看到此广告");
                }
            });
            ad.setDislikeDialog(dislikeDialog);
        } else {
            ad.setDislikeCallback(ActivityHolder.getInstance().getActivity(), new TTAdDislike.DislikeInteractionCallback() {

                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    Log.d("CsjiaMgr", "点击 " + value);
                    // The close is reported whether or not enforce is set, and enforce only adds a
                    // log line.
                    listener.onBannerClosed();
                    if (enforce) {
                        // 模版信息流sdk强制移除View
                        Log.d("CsjiaMgr", "模版信息流 sdk强制移除View");
                    }
                }

                @Override
                public void onCancel() {
                    Log.d("CsjiaMgr", "点击取消");
                }
            });
        }
    }

    public final TTAdConfig buildAdConfig(Context context) {
        // Builds the SDK config from appId, with debug logging on and multi-process support off.
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(appId)
                .appName("心岛")
                .useTextureView(true)
                .allowShowNotify(true)
                .debug(true)
                .directDownloadNetworkType(4, 3)
                .supportMultiProcess(false)
                .needClearTaskReset()
                .build();
        return config;
    }

    /**
     * The static flag guards this call, so repeated calls from any context start the SDK only
     * once. If init fails, the current MainActivity, if there is one, is sent back through
     * onFragmentBack.
     */
    public final void initSdk(Context context) {
        if (!sdkInitialized) {
            TTAdSdk.init(context, buildAdConfig(context), new TTAdSdk.InitCallback() {
                @Override
                public void fail(int code, String msg) {
                    Log.i("CsjiaMgr", "fail:  code = " + code + " msg = " + msg);
                    MainActivity activity = ActivityHolder.getInstance().getActivity();
                    if (activity != null) {
                        activity.onFragmentBack();
                    }
                }

                @Override
                public void success() {
                    Log.i("CsjiaMgr", "success: " + TTAdSdk.isInitSuccess());
                }
            });
            // The flag is set right after init is requested rather than in success(), so loads may
            // start before the SDK reports that it is ready.
            sdkInitialized = true;
        }

    }

    /**
     * Starts the SDK and behaves the same as initSdk.
     */
    public void init(Context context) {
        initSdk(context);
    }

    /**
     * Destroys the stored banner and clears both fields so loadExpressAd may load again, then asks
     * IslandManager to remove the view item. Nothing happens when no ad is held.
     */
    public void destroyExpressAd() {
        if (expressAd != null) {
            expressAd.destroy();
            expressAd = null;
            adView = null;
            IslandManager.getInstance().removeViewItem();
        }
    }

}
