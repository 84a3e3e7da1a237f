package app.storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import com.callevex.driftbottle.R;
import com.callevex.driftbottle.viewgroup.FoundImagesLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.base.ActivityHolder;
import app.base.AppManager;
import app.model.Tip;

/**
 * App-wide helpers and the static state the screens share. Everything is static; the fields
 * keep their defaults until the login reply or a screen writes them.
 */
public final class ToastUtil {
    /**
     * 应用信息
     */
    public static String appName = "Drift Bottle";
    public static String versionName = "1.0";
    public static int versionCode = 1;
    public static String apkFileName = "update.apk";

    /**
     * 更新信息，由登录回复的 setUpdateInfo 填写
     */
    public static String apkUrl = "";
    public static String updateInfo = "";
    // update_open: the update entry is shown at all.
    public static boolean updateChecked = false;
    // isupdate: a newer version than this one is out.
    public static boolean updateAvailable = false;
    public static boolean forceUpdate = false;

    // pay_open from the login reply: the Pro entries (badge, dot) are shown only when it is set.
    public static boolean isVip = false;
    // 0 Alipay, 1 WeChat.
    public static int payType = 0;

    /**
     * The chat screen that is open, so picture uploads and new messages reach its manager:
     * 0 direct chat (ChatManager), 1 drift-bottle chat (DriftBottleManager), 2 voice-fate chat
     * (VoiceFateManager2). Each chat fragment sets it in onCreateView.
     */
    public static int chatMode = 0;

    // MainActivity instances that are alive; the "finish" broadcast exits when it reaches zero.
    public static int activityCount = 0;
    // The time this class was loaded.
    public static long startTime = System.currentTimeMillis();
    // Set by App when the app comes to the front, and by MainActivity.checkPauseTimeout when it
    // closes an app left in the background: the start of the use time not yet reported.
    public static long useTimeStart = 0;
    // Set when the server asks for the store panel; FoundActivity shows it once and clears it.
    public static boolean goShopPending = false;

    /**
     * Switches for the gender filter, the scene switch and the voice-fate drift button, read when
     * the screens are created. Nothing in the app turns them off.
     */
    public static boolean showFilter = true;
    public static boolean showSceneSwitch = true;
    public static boolean showDriftButton = true;
    // Extra conditions of the island's and the profile's dots; nothing in the app sets them.
    public static boolean hasNetwork = false;
    public static boolean showDot = false;
    // Set by the hidden re-login entry before LoginActivity opens.
    public static boolean loginState = false;

    public static long lastClickTime = 0;
    public static Random random = new Random();

    /**
     * Safe from any thread: the toast is posted to the held activity's UI thread.
     */
    public static void showToast(final String msg, final boolean isLong) {
        final Activity activity = ActivityHolder.getInstance().getActivity();
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /**
     * Message data travels as plain JSON text (msgsign.encode 0), so encrypt and decrypt hand the
     * string back as it is.
     */
    public static String encrypt(String data) {
        return data;
    }

    public static String decrypt(String data) {
        return data;
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * MD5 of the string as 32 lowercase hex digits, used for the object keys of uploads.
     */
    public static String hashKey(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * time is in seconds. Today shows "HH:mm", yesterday "昨天 HH:mm", older days "MM月dd日 HH:mm".
     */
    public static String formatTime(long time) {
        if (isToday(time)) {
            return formatTime(time * 1000L, "HH:mm");
        }
        if (isYesterday(time)) {
            return formatTime(time * 1000L, "昨天 HH:mm");
        }
        return formatTime(time * 1000L, "MM月dd日 HH:mm");
    }

    /**
     * millis is in milliseconds; pattern is a SimpleDateFormat pattern.
     */
    public static String formatTime(long millis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(new Date(millis));
    }

    public static boolean isToday(long time) {
        String day = formatTime(time * 1000L, "yyyyMMdd");
        return day.equals(formatTime(System.currentTimeMillis(), "yyyyMMdd"));
    }

    public static boolean isYesterday(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String day = formatTime(time * 1000L, "yyyyMMdd");
        return day.equals(formatTime(calendar.getTimeInMillis(), "yyyyMMdd"));
    }

    /**
     * Sort key of a time value: larger is newer, whatever the unit.
     */
    public static Long toSortKey(long time) {
        return Long.valueOf(time);
    }

    /**
     * Voice length as "12''". minSeconds is the least shown, so a take under a second can show 1''.
     */
    public static String formatDuration(int seconds, int minSeconds) {
        return Math.max(seconds, minSeconds) + "''";
    }

    /**
     * The island scene [0,1,2,3,4,5]，[日间，傍晚，夜晚，中秋，国庆，圣诞]. The default scene option
     * follows the clock: 6:00-17:00 day, 17:00-19:00 dusk, else night. Options 1-3 are the
     * festival scenes 3-5.
     */
    public static int getTimeSlot() {
        int option = UserPrefs.getSceneOption();
        if (option > 0) {
            return option + 2;
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 17) {
            return 0;
        }
        if (hour >= 17 && hour < 19) {
            return 1;
        }
        return 2;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Measures the view unbounded, so it also works before the first layout pass.
     */
    public static int getViewWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    public static int getViewHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 使用Glide加载头像，加载中显示默认头像
     */
    public static void loadAvatar(String url, ImageView imageView) {
        Glide.with(imageView.getContext())
                .load(url)
                .placeholder(R.mipmap.island_head)
                .into(imageView);
    }

    /**
     * The current user's avatar.
     */
    public static void loadAvatar(ImageView imageView) {
        loadAvatar(AppManager.getInstance().getCurrentUser().getFaceUrl(), imageView);
    }

    /**
     * Reads an image list as the bottle throw writes it: "url,width,height,index" entries joined
     * by '|'. An empty string gives an empty list.
     */
    public static List<Tip> parseTips(String imageList) {
        List<Tip> tips = new ArrayList<>();
        if (imageList.length() == 0) {
            return tips;
        }
        String[] items = imageList.split("\\|");
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].split(",");
            tips.add(new Tip(i, parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        }
        return tips;
    }

    /**
     * Fills the grid from the image list. Returns false, and leaves the grid alone, when there is
     * no image.
     */
    public static boolean bindFoundImages(String imageList, FoundImagesLayout layout) {
        List<Tip> tips = parseTips(imageList);
        if (tips.size() == 0) {
            return false;
        }
        layout.setImageUrls(tips);
        return true;
    }

    /**
     * true shows the icon in its own colours, false shows it grey (selected or not, enabled or
     * not, playing or not).
     */
    public static void setSelectedState(boolean selected, ImageView imageView) {
        if (selected) {
            imageView.clearColorFilter();
        } else {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
    }

    /**
     * True while a user is logged in: the hall has handed over the current user.
     */
    public static boolean isLoggedIn() {
        return AppManager.getInstance().getCurrentUser() != null;
    }

    /**
     * Click throttle: false for a click within 500 ms of the last one let through.
     */
    public static boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static int countOccurrences(String text, String sub) {
        int count = 0;
        int index = text.indexOf(sub);
        while (index >= 0) {
            count++;
            index = text.indexOf(sub, index + sub.length());
        }
        return count;
    }

    /**
     * 11位手机号，以1开头
     */
    public static boolean isValidPhone(String phone) {
        return phone.matches("^1\\d{10}$");
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void setUpdateInfo(boolean isupdate, String url, boolean updateOpen, String desc) {
        updateAvailable = isupdate;
        apkUrl = url;
        updateChecked = updateOpen;
        updateInfo = desc;
    }

    public static void setPayOpen(boolean open) {
        isVip = open;
    }

    public static void setForceUpdate(boolean force) {
        forceUpdate = force;
    }

    public static void setLoginState(boolean state) {
        loginState = state;
    }

    /**
     * Opens the installer for the downloaded apk through the app's FileProvider.
     */
    public static void installApk(Context context, String apkPath) {
        File file = new File(apkPath);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Opens this app's page in the given store; an empty pkg lets the system choose.
     */
    public static void openMarket(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (pkg.length() > 0) {
            intent.setPackage(pkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
