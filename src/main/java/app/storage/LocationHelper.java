/*
 * Obtains the device position once and hands it to AppManager.updateLocation, spinning an optional
 * ImageView while waiting. requestLocation picks a provider, checks location permissions, starts
 * the spinner, and then either uses the provider's last known fix at once or asks for a single
 * update. That update reaches the shared locationListener, which stores the position and stops the
 * spinner through the static loadingView the two share. A false return means no position was
 * stored yet: no provider, a pending permission request, or a fix still to come.
 */
package app.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.base.ActivityHolder;
import app.base.AppManager;

/**
 * 定位帮助类
 */
public class LocationHelper {

    /**
     * Set by requestLocation and cleared by the listener once a fix arrives; it holds the view
     * whose animation must be stopped when a position is known.
     */
    public static ImageView loadingView;

    /**
     * Static and shared across calls, so every single-update request reports to this listener,
     * which stores the result through AppManager.
     */
    public static final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            System.out.println("onLocationChanged:" + location.getLatitude());
            AppManager.getInstance().updateLocation(location.getLatitude(), location.getLongitude());
            if (loadingView != null) {
                loadingView.clearAnimation();
                loadingView = null;
            }
            Log.e("onLocationChanged", "getLatitude:" + location.getLatitude() + "   getLongitude:" + location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("onStatusChanged:" + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("onProviderEnabled:" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("onProviderDisabled:" + provider);
        }

    };

    public static boolean requestLocation(Context c, ImageView view) {
        LocationManager lm = (LocationManager) c
                .getSystemService(Context.LOCATION_SERVICE);
        String provider = "";
        // The network provider is preferred over GPS when both are enabled; with neither, the user
        // is told to enable GPS, the current activity's onLocationFailed is called, and nothing
        // else runs.
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            ToastUtil.showToast("定位失败，请打开GPS定位功能", false);
            ActivityHolder.getInstance().getActivity().onLocationFailed();
            return false;
        }

        //检测定位权限
        if (Build.VERSION.SDK_INT >= 23 &&
                ((ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
            // Both permissions are requested together with request code 301, and the call returns
            // false without starting the spinner; the answer arrives later through the activity,
            // so this call stores no position.
            androidx.core.app.ActivityCompat.requestPermissions(ActivityHolder.getInstance().getActivity(
            ), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 301);
            return false;
        }
        loadingView = view;
        if (loadingView != null) {
            // A 1500 ms linear rotation around the view's centre that repeats without end, so it
            // keeps spinning until the cached-fix path below or the listener clears it.
            RotateAnimation animation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            /**
             * 匀速旋转
             */
            animation.setInterpolator(new LinearInterpolator());
            /**
             * 播放一轮时间
             */
            animation.setDuration(1500);
            // Repeats until clearAnimation is called.
            animation.setRepeatCount(Animation.INFINITE);
            /**
             * 播放完是否返回初始
             */
            animation.setFillAfter(false);
            loadingView.startAnimation(animation);
        }

        // A cached fix avoids waiting: when present it is stored at once and true is returned;
        // otherwise the spinner keeps running until the listener receives the one requested
        // update.
        Location location = lm.getLastKnownLocation(provider);
        if (location == null) {
            Log.e("getLoactionInfo", "getLoactionInfo: location==null");
            // A single update is requested; the listener is released after the first fix.
            lm.requestSingleUpdate(provider, locationListener, null);
            return false;
        }
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        // Latitude is passed first, the same order the listener uses.
        AppManager.getInstance().updateLocation(latitude, longitude);
        if (loadingView != null) {
            loadingView.clearAnimation();
        }
        return true;
    }
}
