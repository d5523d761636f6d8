/*
 * Sets up process-wide services at startup: Branch tracking, one shared Volley request queue, and
 * a process lifecycle observer that posts foreground and background events on the default EventBus
 * and keeps the latest state in a flag.
 */
package com.ixbevo.remoteeye;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixbevo.remoteeye.events.android.OnAppBackground;
import com.ixbevo.remoteeye.events.android.OnAppForeground;

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;

public class BaseApplication extends Application implements LifecycleObserver {

    private static BaseApplication instance;
    private RequestQueue mRequestQueue;
    private boolean appOnBackground;

    /**
     * The static instance is set in the constructor, so getInstance() returns this object before
     * onCreate() runs, though getRequestQueue() stays null until then.
     */
    public BaseApplication() {
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.enableLogging();
        Branch.getAutoInstance(this);
        Branch.getInstance().disableTracking(false);
        mRequestQueue = Volley.newRequestQueue(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        EventBus.getDefault().post(new OnAppBackground());
        // The event is posted before the flag flips, so a subscriber delivered on the posting
        // thread still reads the previous value from appIsOnBackground().
        appOnBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        EventBus.getDefault().post(new OnAppForeground());
        appOnBackground = false;
    }

    public boolean appIsOnBackground() {
        return appOnBackground;
    }
}
