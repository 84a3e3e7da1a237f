/*
 * Keeps the current MainActivity in a shared singleton through a weak reference, so other managers
 * can reach it. setActivity must run first; until then, or once the activity is collected,
 * getActivity returns null.
 */
package app.base;

import java.lang.ref.WeakReference;

public class ActivityHolder {
    public static final ActivityHolder gInstance = new ActivityHolder();
    static public ActivityHolder getInstance(){
        return gInstance;
    }
    public ActivityHolder() {}

    public WeakReference<MainActivity> activityRef = null;

    public MainActivity getActivity(){
        if(activityRef!=null&&activityRef.get()!=null)
            return activityRef.get();
        return null;
    }
    public void setActivity(MainActivity activity,int id) {
        activity.setContainerId(id);
        activityRef = new WeakReference<>(activity);
    }
}
