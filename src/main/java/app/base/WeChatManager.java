/*
 * Wraps the WeChat OpenSDK for login, payment and sharing, plus server payment reports. init
 * stores the app id and secret, and getWxApi or initWeChat then creates and registers the IWXAPI
 * once, using the ActivityHolder activity. loginWeChat, pay and sendWebpage use the wxApi field
 * directly, so one of those two must run first. initWeChat also sets up ShareManager.
 */
package app.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.session.SessionManager;

import com.callevex.driftbottle.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatManager {
    public static final WeChatManager gInstance = new WeChatManager();
    public static WeChatManager getInstance() {
        return gInstance;
    }
    public WeChatManager(){}

    /**
     * Encodes the bitmap as PNG, a lossless format that ignores the quality argument of 100. It
     * can recycle the bitmap once the bytes are written, so a caller passing true must not use the
     * bitmap afterwards.
     */
    public static byte[] bitmapToBytes(Bitmap bmp,boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if(recycle)bmp.recycle();
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public IWXAPI wxApi = null;

    public final String getAppId() {
        return appId;
    }

    public final String getAppSecret() {
        return appSecret;
    }

    public String appId = "";
    public String appSecret = "";
    /**
     * The app id must be set before the IWXAPI is created. Once wxApi exists, a later init changes
     * the stored id but does not register it again.
     */
    public void init(String appId,String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(ActivityHolder.getInstance().getActivity(), appId, false);
            wxApi.registerApp(appId);
        }
        return wxApi;
    }
    /**
     * Requests the user-info scope. The state string is echoed back in the authorization response,
     * where it can be matched.
     */
    public void loginWeChat() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "xindao_wechat_login";
        wxApi.sendReq(req);
    }

    public void initWeChat() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(ActivityHolder.getInstance().getActivity(), appId, false);
            wxApi.registerApp(appId);
        }
        ShareManager.getInstance().initTencent();
    }

    /**
     * Uses the same "total" and "month" keys as the Alipay report, but on the "paywechat" route.
     */
    public void reportPayment(int charge_amount, int add_amount) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("total",charge_amount);
            obj.put("month",add_amount);
            SessionManager.getInstance().sendMessage("paywechat",obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * All six keys must be present as strings; if any one is missing the exception is caught and
     * no request is sent. The app id comes from init, not from the parameter.
     */
    public void pay(String param) {
        try {

            JSONObject info = new JSONObject(param);
            String prepayId = info.getString("prepayId");
            String partnerId = info.getString("partnerId");
            String timeStamp = info.getString("timeStamp");
            String nonceStr = info.getString("nonceStr");
            String _package = info.getString("package");
            String sign = info.getString("sign");

            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = partnerId;
            request.prepayId= prepayId;
            request.packageValue = _package;
            request.nonceStr= nonceStr;
            request.timeStamp= timeStamp;
            request.sign= sign;
            wxApi.sendReq(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the type and the current millis, so "webpage" at 1000 gives "webpage1000"; a null type
     * gives only the millis.
     */
    public final String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Shares a fixed page with a fixed title and the launcher icon as thumbnail. scene picks the
     * WeChat target.
     */
    public final void sendWebpage(int scene,String description) {
        String url = "https://www.app.example/app/driftbottle/share.html";
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "ta说";
        msg.description = description;
        // The decoded icon is recycled by bitmapToBytes as soon as it has been encoded.
        Bitmap bmp = BitmapFactory.decodeResource(ActivityHolder.getInstance().getActivity().getResources(), R.mipmap.ic_launcher);
        msg.thumbData = bitmapToBytes(bmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }
    /**
     * Type 0 shares the page with the caller's description, and type 1 shares the same page with a
     * fixed text in place of it. Any other type sends nothing.
     */
    public void share(int type, int target, final String description) {

        if (type == 0) {
            this.sendWebpage(target,description);
        } else if (type == 1){
            String text = "分享给你一张图片";
            this.sendWebpage(target, text);
        }

    }
}
