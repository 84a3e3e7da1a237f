/*
 * Registers the app with one of two push services and reports the resulting registration id to the
 * server through the session. When ServerLoginApi.channel is "vivo", init turns on vivo push, and
 * once the callback reports state 0 it stores the id in regId and calls uploadRegId. On any other
 * channel, init registers with MiPush only from the main process and installs a logger that
 * forwards SDK output to Log. setRegId lets other code store an id before calling uploadRegId
 * itself, and the single shared instance holds regId for all callers.
 */
package app.push.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import app.base.AppManager;
import app.model2.LocationInfo;
import app.session.login.ServerLoginApi;
import app.session.SessionManager;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    /**
     * Eagerly created singleton; getInstance returns this same object, so every caller reads and
     * writes one regId.
     */
    public static final PushManager instance = new PushManager();

    public String regId = "";
    
    public static PushManager getInstance() {
        return instance;
    }

    /**
     * The result is the device support check on the vivo path and the main-process check on the
     * other path.
     */
    public boolean init(final Context context) {
        boolean isSupport = false;
        if (ServerLoginApi.channel.equals("vivo")) {
            isSupport = PushClient.getInstance(context).isSupport();

            if (isSupport) {
                // 打开push开关
                try {
                    PushClient.getInstance(context).initialize();
                } catch (VivoPushException e) {
                    e.printStackTrace();
                }

                Log.d("PushApplication", " start");
                // The callback can run after init has returned, so regId is set only when it
                // reports state 0; any other state leaves regId unchanged and uploads nothing.
                PushClient.getInstance(context).turnOnPush(state -> {
                    final int state1 = state;
                    Log.d("PushApplication", " state= " + state1);
                    if (state1 == 0) {
                        regId = PushClient.getInstance(context).getRegId();
                        // The 0 goes out as the regtype field of the upload message.
                        uploadRegId(0);
                        Log.d("PushApplication", " regId= " + regId);
                    }
                });
            }
            Log.d("PushMgr", "push:" + isSupport);
        } else {
            // Here the return value is the main-process check. MiPushClient.registerPush runs only in the main process,
            // but Logger.setLogger runs in every process.
            isSupport = isMainProcess(context);
            if (isSupport) {
                MiPushClient.registerPush(context, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY");
            }
            Logger.setLogger(context, new LoggerInterface() {
                @Override
                public void log(String s, Throwable e) {
                    Log.d("push mgr", s, e);
                }

                @Override
                public void log(String s) {
                    Log.d("push mgr", s);
                }
            });
        }

        return isSupport;
    }

    public void uploadRegId(int xiaomi) {
        LocationInfo info = AppManager.getInstance().getCurrentUser();
        // Sends nothing when regId equals the current user's getLocality value; otherwise it
        // builds an object with regid and regtype and sends it as an updateregid message.
        if (regId.equals(info.getLocality())) {
            return;
        }
        try {
            JSONObject newData = new JSONObject();
            newData.put("regid", regId);
            newData.put("regtype", xiaomi);
            SessionManager.getInstance().sendMessage("updateregid", newData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    /**
     * Returns true only when some running process has both this pid and the application's default
     * process name, so a secondary process of the app, whose name differs, gets false.
     */
    public final boolean isMainProcess(Context context) {
        // 判断是否是主进程
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info1 : info) {
            if (info1.pid == myPid && mainProcessName.equals(info1.processName)) {
                return true;
            }
        }
        return false;
    }
}
