/*
 * Tracks whether the app as a whole is in the foreground, using activity resume and pause events,
 * and tells registered listeners when that changes. getInstance creates the single instance and
 * registers it with the Application only once. A pause schedules a check 600 ms later, and a
 * resume inside that window cancels it, so moving between activities does not report background.
 * Listeners run on the handler's thread; one that throws is logged without stopping the rest.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    public static ForegroundCallbacks getInstance(Application application) {
        if (instance == null) {
            instance = new ForegroundCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static interface ForegroundListener {
        public void onBecameForeground();

        public void onBecameBackground();
    }

    public boolean inForeground = false;
    public boolean paused = true;
    public static ForegroundCallbacks instance = null;
    /**
     * new Handler() binds to the looper of the thread that constructs the first instance through
     * getInstance.
     */
    public Handler handler = new Handler();
    /**
     * A copy-on-write list lets listeners be added while a notification loop is running.
     */
    public List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    public Runnable pendingBackgroundTask;

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Foreground listeners fire only on the change from background to foreground, not on every
        // resume.
        boolean wasBackground = !inForeground;
        inForeground = true;

        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }

        if (wasBackground) {
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onBecameForeground();
                } catch (Exception e) {
                    Log.i("ForegroundCallbacks", String.valueOf(e.getMessage()));
                }
            }
        }


    }

    @Override
    public void onActivityPaused(final Activity activity) {
        paused = true;

        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
        }

        // Example: a pause at 0 ms and the next activity's resume at 200 ms removes this task.
        // With no resume by 600 ms, paused is still true, so inForeground turns false and
        // background listeners fire.
        handler.postDelayed(pendingBackgroundTask = new Runnable() {
            @Override
            public void run() {
                if (inForeground && paused) {
                    inForeground = false;
                    for (ForegroundListener listener : listeners) {
                        try {
                            listener.onBecameBackground();
                        } catch (Exception e) {
                            Log.i("ForegroundCallbacks", String.valueOf(e.getMessage()));
                        }
                    }
                }
            }
        }, 600);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
