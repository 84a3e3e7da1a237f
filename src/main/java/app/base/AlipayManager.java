/*
 * Starts Alipay payments and reports them to the server. pay reads the order string from a JSON
 * parameter and runs the blocking PayTask on a new thread. That thread posts the result map to
 * handler with what 1, so the result is handled on the handler's looper thread rather than the
 * worker. The handler reacts only to failures: it shows the SDK's message and wakes the activity's
 * waiting state. reportPayment is separate and sends the amounts over the session as a "payalipay"
 * message.
 */
package app.base;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.base.alipay.AuthResult;
import app.base.alipay.PayResult;
import app.session.SessionManager;
import app.storage.ToastUtil;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//[AliPay]
public class AlipayManager {
    public static final AlipayManager gInstance = new AlipayManager();
    static public AlipayManager getInstance(){
        return gInstance;
    }
    public AlipayManager() {
    }

    /**
     * Puts num under "total" and month under "month". A JSON error is only printed and nothing is
     * sent.
     */
    public void reportPayment(int num, int month) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("total",num);
            obj.put("month",month);
            SessionManager.getInstance().sendMessage("payalipay",obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The parameter must be a JSON object with an "order_info" string. If it is not valid JSON or
     * lacks that key, the exception is caught and no payment thread starts.
     */
    public void pay(String param) {
        try {
            JSONObject obj = new JSONObject(param);
            final String orderInfo = obj.getString("order_info");
            Log.d("GetOrderInfoDone",orderInfo);
            // 在子线程中调用支付
            Runnable payRunnable = () -> {
                // PayTask is built with the activity held by ActivityHolder, so setActivity must
                // have run before a payment.
                PayTask alipay = new PayTask(ActivityHolder.getInstance().getActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                // The SDK result map is posted rather than used here, because the worker thread
                // must not touch the UI.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. Here that is the
     * thread that first loads AlipayManager, because the instance is created in a static field, so
     * that thread needs a looper.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResultInfo();
                    payResult.getMemo();

                    // resultStatus 为9000则代表支付成功
                    String resultStatus = payResult.getResultStatus();

                    // Any status other than "9000" counts as a failure: the info text is shown
                    // when it is non-empty, then the activity stops waiting. A successful status
                    // does nothing here.
                    if (!TextUtils.equals(resultStatus, "9000")) {
                        if(resultInfo.length()>0)
                            ToastUtil.showToast(resultInfo, false);
                        // 支付失败
                        ActivityHolder.getInstance().getActivity().notifyWaitForData();
                    }
                }
                break;
                case 2: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // resultStatus 为“9000”且 result_code 为“200”代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        TextUtils.equals(authResult.getResultCode(), "200");
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
}
