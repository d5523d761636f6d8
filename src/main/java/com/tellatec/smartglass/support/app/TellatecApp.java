/*
 * Keeps one process-wide instance that binds to the Tellatec service through TellatecManager and
 * caches the headset, pocket unit, service binding and last service error. It sends each service
 * event on to registered listeners, each on that listener's own Handler. init must run once before
 * any other static method, or those methods throw IllegalStateException from ensureInitialized.
 * Activity lifecycle callbacks rebind after an error, track each activity's state and apply
 * HUD-mode system UI flags. For a resumed HudActivity with a headset, they also open a HUD display
 * that shows the activity's presentation and routes touchpad events to it. Voice grammars and
 * interaction rules are stored and re-applied when a new headset or binding arrives, and shared
 * state is guarded by mLock.
 */
package com.tellatec.smartglass.support.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.VoiceGrammar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Central access point for Tellatec Smartglass apps
 */
public class TellatecApp {
    /**
     * The single instance, set only by init; every static accessor calls ensureInitialized and
     * then reads this instance's fields.
     */
    private static TellatecApp mInstance;

    /**
     * Called at the top of every public static method except init and isInitialized, so a call
     * made before init fails with a clear message instead of a NullPointerException.
     */
    private static void ensureInitialized() {
        if (mInstance == null)
            throw new IllegalStateException("TellatecApp has not been initialised");
    }

    /**
     * Initialise the application.
     * This must be called from your applications onCreate method, before any Activity is created.
     *
     * @param app the application instance
     */
    public static void init(Application app) {
        // Uses a default TellatecConfiguration, so the once-only rule of the two-argument form
        // applies here too.
        init(app, new TellatecConfiguration());
    }

    /**
     * Initialise the application with custom settings.
     * This must be called from your applications onCreate method, before any Activity is created.
     *
     * @param app    the application instance
     * @param config the configuration settings
     */
    public static void init(Application app, TellatecConfiguration config) {
        // A second call throws instead of replacing the instance, because the first one has
        // already registered lifecycle callbacks and bound the service, and nothing here undoes
        // that.
        if (mInstance != null)
            throw new IllegalStateException("Already initialized");
        // The constructor binds at once, so the service connection starts during
        // Application.onCreate, before any Activity exists.
        mInstance = new TellatecApp(app, config);
    }

    /**
     * Check if the application has been initialised
     */
    public static boolean isInitialized() {
        return mInstance != null;
    }

    private static final String TAG = "TellatecApp";
    private final Application mApplication;
    private final TellatecConfiguration mConfig;
    private final Handler mHandler;
    /**
     * Activity to its last lifecycle state; an entry is added at creation and removed at
     * destruction, and the key set is what recreateActivities walks.
     */
    private final Map<Activity, ActivityState> mActivities;
    /**
     * Listener to the Handler its callbacks are posted on. Every listener is held here; a listener
     * that is also a TellatecConnection2 is added to mListeners2 as well, and only that map
     * receives pocket unit and global state events.
     */
    private final Map<TellatecConnection, Handler> mListeners;
    private final Map<TellatecConnection2, Handler> mListeners2;
    /**
     * Grammars accepted by startVoice, kept across headset connections so onHeadsetConnected can
     * start them on each new headset.
     */
    private final Set<VoiceGrammar> mVoiceGrammars;
    /**
     * Copied rules from the last setInteractionRules call, pushed to each new binding in
     * onTellatecServiceInitialized; null means no rules.
     */
    private List<InteractionRule> mInteractionRules = null;

    private final Object mLock = new Object();
    private TellatecBinding mServiceBinding; // locked by mLock
    private PocketUnit mPocketUnit; // locked by mLock
    private Headset mHeadset;   // locked by mLock
    /**
     * -1 means no pending error; a value of zero or more is the last service error and is replayed
     * to newly registered listeners. It is reset by connect(), a headset or pocket unit connection
     * and service initialization.
     */
    private int mServiceError = -1; // locked by mLock
    /**
     * True from a bind in connect() until a service error; it is read and written without mLock.
     */
    private boolean mConnected;
    /**
     * HUD display session for the currently resumed HudActivity, or null; it is only ever created
     * on KitKat and later.
     */
    private HudOverride mHudOverride;
    private final Application.ActivityLifecycleCallbacks mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            connect();
            // New activities start as BACKGROUND; start and pause record VISIBLE, resume records
            // FOREGROUND, and stop goes back to BACKGROUND.
            mActivities.put(activity, ActivityState.BACKGROUND);
            // Applied again at each resume so the flags follow the interaction mode at that
            // moment.
            applySystemUiVisibility(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            connect();
            mActivities.put(activity, ActivityState.VISIBLE);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            connect();
            mActivities.put(activity, ActivityState.FOREGROUND);
            applySystemUiVisibility(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Any earlier session is closed first, so at most one HudOverride exists, and a
                // resumed activity that is not a HudActivity is left with none.
                if (mHudOverride != null) {
                    mHudOverride.close();
                    mHudOverride = null;
                }
                if (activity instanceof HudActivity) {
                    // mHeadset is read under the lock because service callbacks write it. Without
                    // a headset no override is made, and none appears later while this activity
                    // stays resumed unless recreateOnAttachDetach recreates it.
                    synchronized (mLock) {
                        if (mHeadset != null)
                            mHudOverride = new HudOverride(mHeadset, (HudActivity) activity, mHandler);
                    }
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only the override owned by this activity is closed, so a pause that arrives after
            // another activity's resume keeps the newer session.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mHudOverride != null && mHudOverride.getActivity() == activity) {
                mHudOverride.close();
                mHudOverride = null;
            }
            mActivities.put(activity, ActivityState.VISIBLE);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mActivities.put(activity, ActivityState.BACKGROUND);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing the entry keeps destroyed activities out of recreateActivities.
            mActivities.remove(activity);
        }
    };
    /**
     * The one connection object handed to TellatecManager. Each callback updates the cached state
     * under mLock and posts the event to every matching listener on its handler, so listener code
     * never runs inside the lock.
     */
    private final TellatecConnection2 mTellatecConnection = new TellatecConnection2() {
        @Override
        public void onHeadsetConnected(final Headset headset) {
            synchronized (mLock) {
                mHeadset = headset;
                mServiceError = -1;
                // Iterating under mLock keeps the map stable against register and unregister
                // calls, which take the same lock; only the post happens here.
                for (Map.Entry<TellatecConnection, Handler> entry : mListeners.entrySet()) {
                    final TellatecConnection listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHeadsetConnected(headset);
                        }
                    });
                }
                // Each stored grammar is started on the new headset. A grammar whose start throws
                // is removed from the set, so a later startVoice for it tries again instead of
                // returning early.
                Iterator<VoiceGrammar> it = mVoiceGrammars.iterator();
                while (it.hasNext()) {
                    try {
                        headset.startVoice(it.next());
                    } catch (Exception e) {
                        Log.e(TAG, "startVoice failed ", e);
                        it.remove();
                    }
                }
            }
            // Runs outside the lock; recreated activities pass through the lifecycle callbacks
            // again, and the resume step takes mLock.
            if (mConfig.recreateOnAttachDetach)
                recreateActivities();
        }

        @Override
        public void onHeadsetDisconnected(final Headset headset) {
            synchronized (mLock) {
                mHeadset = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    mHudOverride = null;
                for (Map.Entry<TellatecConnection, Handler> entry : mListeners.entrySet()) {
                    final TellatecConnection listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHeadsetDisconnected(headset);
                        }
                    });
                }
            }
            if (mConfig.recreateOnAttachDetach)
                recreateActivities();
        }

        @Override
        public void onTellatecServiceInitialized(final TellatecBinding binding) {
            synchronized (mLock) {
                // The new binding replaces any earlier one and clears a pending error.
                mServiceBinding = binding;
                mServiceError = -1;
                for (Map.Entry<TellatecConnection, Handler> entry : mListeners.entrySet()) {
                    final TellatecConnection listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTellatecServiceInitialized(binding);
                        }
                    });
                }
                // Rules set before the service was ready are applied here; null is passed on when
                // no rules are set.
                mServiceBinding.setInteractionRules(mInteractionRules);
            }
        }

        @Override
        public void onTellatecServiceError(final int error) {
            // ERROR_SERVICE_UNAVAILABLE skips the superclass handling. The other steps still run.
            if (error != ERROR_SERVICE_UNAVAILABLE)
                super.onTellatecServiceError(error);
            // Unbinding and clearing mConnected let the next connect() from a lifecycle callback
            // bind again.
            TellatecManager.getInstance().unbind(this);
            mConnected = false;
            synchronized (mLock) {
                mServiceBinding = null;
                // Kept for replay to listeners that register later.
                mServiceError = error;
                for (Map.Entry<TellatecConnection, Handler> entry : mListeners.entrySet()) {
                    final TellatecConnection listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTellatecServiceError(error);
                        }
                    });
                }
            }
        }

        @Override
        public void onGlobalStateChanged(final int newState) {
            synchronized (mLock) {
                // Global state changes go only to TellatecConnection2 listeners and are not
                // cached, so a listener registered later never sees earlier values.
                for (Map.Entry<TellatecConnection2, Handler> entry : mListeners2.entrySet()) {
                    final TellatecConnection2 listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGlobalStateChanged(newState);
                        }
                    });
                }
            }
        }

        @Override
        public void onPocketUnitConnected(final PocketUnit pocketUnit) {
            synchronized (mLock) {
                // The connected unit is cached so registerConnectionListener can replay it; these
                // events reach only mListeners2.
                mPocketUnit = pocketUnit;
                mServiceError = -1;
                for (Map.Entry<TellatecConnection2, Handler> entry : mListeners2.entrySet()) {
                    final TellatecConnection2 listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPocketUnitConnected(pocketUnit);
                        }
                    });
                }
            }
        }

        @Override
        public void onPocketUnitDisconnected(final PocketUnit pocketUnit) {
            synchronized (mLock) {
                mPocketUnit = null;
                for (Map.Entry<TellatecConnection2, Handler> entry : mListeners2.entrySet()) {
                    final TellatecConnection2 listener = entry.getKey();
                    entry.getValue().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPocketUnitDisconnected(pocketUnit);
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs once from init. It builds every structure before registering callbacks and binding,
     * since both the lifecycle callbacks and the service events use them.
     */
    private TellatecApp(Application app, TellatecConfiguration config) {
        // create config
        mApplication = app;
        // A null config falls back to defaults; otherwise a new TellatecConfiguration is built
        // from the given one, so mConfig is never the caller's object.
        if (config == null)
            mConfig = new TellatecConfiguration();
        else
            mConfig = new TellatecConfiguration(config);
        // create structures
        mHandler = new Handler(mApplication.getMainLooper());
        mActivities = new HashMap<>();
        mListeners = new HashMap<>();
        mListeners2 = new HashMap<>();
        mVoiceGrammars = new HashSet<>();

        // register activity callback
        mApplication.registerActivityLifecycleCallbacks(mActivityCallbacks);
        // connect
        connect();
    }

    /**
     * Binds mTellatecConnection through TellatecManager with callbacks on the main-thread handler,
     * and does nothing while already bound. mServiceError is cleared first so an old error is not
     * replayed while the new bind is pending.
     */
    private void connect() {
        if (!mConnected) {
            synchronized (mLock) {
                mServiceError = -1;
            }
            TellatecManager manager = TellatecManager.getInstance();
            manager.bind(mTellatecConnection, mApplication, mHandler);
            mConnected = true;
        }
    }

    /**
     * Recreate all tracked Activities of this Application.
     */
    private void recreateActivities() {
        // Recreates every tracked activity whatever its state, including those in the background.
        for (Activity a : mActivities.keySet())
            a.recreate();
    }

    private void applySystemUiVisibility(Activity activity) {
        // Applies only in HUD mode, which is never the case without a headset because
        // getInteractionMode then returns INTERACTION_MODE_PHONE. Flags are ORed onto the current visibility and never
        // cleared here.
        if (getInteractionMode() == Headset.INTERACTION_MODE_HUD) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            // Three API tiers: KitKat and later add the immersive flags next to the hide flags,
            // Jelly Bean adds only the hide flags, and older versions hide the status bar through
            // a window flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (mConfig.hideNavBar)
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                if (mConfig.hideStatusBar)
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (mConfig.hideNavBar)
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (mConfig.hideStatusBar)
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                if (mConfig.hideNavBar)
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (mConfig.hideStatusBar) {
                    // The window attributes are read, changed and set back, because the flag lives
                    // on the window layout parameters rather than on the decor view.
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    activity.getWindow().setAttributes(attrs);
                }
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Get the current binding to the Tellatec service, or null. The Application MUST be initialized.
     */
    public static TellatecBinding getBinding() {
        // The lock only orders this read against the service callbacks; the returned binding can
        // be replaced or cleared right after.
        ensureInitialized();
        synchronized (mInstance.mLock) {
            return mInstance.mServiceBinding;
        }
    }

    /**
     * Get the connected Pocket Unit, or null. The Application MUST be initialized.
     */
    public static PocketUnit getPocketUnit() {
        ensureInitialized();
        synchronized (mInstance.mLock) {
            return mInstance.mPocketUnit;
        }
    }

    /**
     * Get the connected headset, or null. The Application MUST be initialized.
     */
    public static Headset getHeadset() {
        ensureInitialized();
        synchronized (mInstance.mLock) {
            return mInstance.mHeadset;
        }
    }

    /**
     * Get the interaction mode of the connected headset. The Application MUST be initialized.
     *
     * @return the headset's interaction mode, or INTERACTION_MODE_PHONE if no headset is connected
     */
    public static int getInteractionMode() {
        ensureInitialized();
        synchronized (mInstance.mLock) {
            // With no headset this returns INTERACTION_MODE_PHONE, so wrapContext and
            // applySystemUiVisibility leave everything unchanged until a headset connects.
            Headset headset = mInstance.mHeadset;
            if (headset == null)
                return Headset.INTERACTION_MODE_PHONE;
            return headset.getInteractionMode();
        }
    }

    /**
     * Create a context wrapper to configure the HUD if applicable.
     *
     * @param context the base context
     * @return the new context
     */
    public static Context wrapContext(Context context) {
        ensureInitialized();
        // createConfigurationContext requires API 17. On older versions, or outside HUD mode, the
        // context is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getInteractionMode() == Headset.INTERACTION_MODE_HUD)
            return context.createConfigurationContext(mInstance.mConfig.hudConfig);
        else
            return context;
    }

    /**
     * Register a connection listener. Callbacks are posted on the given handler, or on the
     * main thread if it is null. The current state is replayed to a newly registered listener.
     *
     * @param listener the listener to register
     * @param handler  the handler to post callbacks on, or null
     */
    public static void registerConnectionListener(final TellatecConnection listener, Handler handler) {
        ensureInitialized();
        if (handler == null)
            handler = mInstance.mHandler;

        // Checked once here; a TellatecConnection2 also goes into mListeners2 and then receives
        // pocket unit and global state events.
        final TellatecConnection2 listener2 = listener instanceof TellatecConnection2 ? (TellatecConnection2) listener : null;

        synchronized (mInstance.mLock) {
            // put returns null only for a new listener, so the replay happens once. Registering
            // the same listener again only replaces its handler in mListeners, posts nothing and
            // leaves mListeners2 as it was.
            if (mInstance.mListeners.put(listener, handler) == null) {
                if (listener2 != null) {
                    mInstance.mListeners2.put(listener2, handler);
                    // Replay order on the handler: pocket unit connected, headset connected,
                    // service initialized, then service error. Each event is posted only when its
                    // cached value is present, and all are read under the lock, so they reflect
                    // one snapshot.
                    final PocketUnit pocketUnit = mInstance.mPocketUnit;
                    if (pocketUnit != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener2.onPocketUnitConnected(pocketUnit);
                            }
                        });
                    }
                }

                final Headset headset = mInstance.mHeadset;
                if (headset != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHeadsetConnected(headset);
                        }
                    });
                }
                final TellatecBinding binding = mInstance.mServiceBinding;
                if (binding != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTellatecServiceInitialized(binding);
                        }
                    });
                }
                final int error = mInstance.mServiceError;
                // -1 means no error; any stored error of zero or more is posted.
                if (error >= 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTellatecServiceError(error);
                        }
                    });
                }
            }
        }
    }

    /**
     * Unregister a connection listener. Disconnect callbacks are posted for the currently
     * connected headset and Pocket Unit.
     *
     * @param listener the listener to unregister
     */
    public static void unregisterConnectionListener(final TellatecConnection listener) {
        ensureInitialized();
        synchronized (mInstance.mLock) {
            // remove returns the handler the listener was registered with, so the headset
            // disconnect goes to the same thread as its earlier callbacks; an unknown listener
            // gets nothing.
            Handler handler = mInstance.mListeners.remove(listener);
            if (handler != null) {
                final Headset headset = mInstance.mHeadset;
                if (headset != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHeadsetDisconnected(headset);
                        }
                    });
                }
            }
            // An TellatecConnection2 is also held in mListeners2 and is removed there separately.
            // The pocket unit disconnect is posted on that entry's handler.
            if (listener instanceof TellatecConnection2) {
                handler = mInstance.mListeners2.remove(listener);
                if (handler != null) {
                    // The pocket unit disconnect is posted only if the listener was still in
                    // mListeners2 and a unit is connected.
                    final PocketUnit pocketUnit = mInstance.mPocketUnit;
                    if (pocketUnit != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((TellatecConnection2) listener).onPocketUnitDisconnected(pocketUnit);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Set or clear the current interaction rules.
     *
     * @param rules the interaction rules, or null
     */
    public static void setInteractionRules(List<InteractionRule> rules) {
        ensureInitialized();
        synchronized (mInstance.mLock) {
            // Null clears the rules. Otherwise a new list holds rule.copy() of each entry, so
            // later additions or removals in the caller's list have no effect.
            if (rules == null)
                mInstance.mInteractionRules = null;
            else {
                mInstance.mInteractionRules = new ArrayList<>(rules.size());
                for (InteractionRule rule : rules)
                    mInstance.mInteractionRules.add(rule.copy());
            }
            // Without a binding the rules wait until onTellatecServiceInitialized pushes them.
            TellatecBinding binding = mInstance.mServiceBinding;
            if (binding != null)
                binding.setInteractionRules(mInstance.mInteractionRules);
        }
    }

    /**
     * Start speech recognition for a grammar. If the grammar is already started, nothing happens.
     */
    public static void startVoice(VoiceGrammar grammar) {
        ensureInitialized();
        Objects.requireNonNull(grammar, "grammar is null");
        synchronized (mInstance.mLock) {
            // A grammar already in the set returns at once, so repeated calls do not start it
            // again.
            if (mInstance.mVoiceGrammars.contains(grammar))
                return;
            Headset headset = mInstance.mHeadset;
            // With no headset the grammar is only recorded and starts when one connects. With a
            // headset, a start that throws is logged and the grammar is not recorded, so the call
            // can be retried.
            if (headset != null) {
                try {
                    headset.startVoice(grammar);
                } catch (Exception e) {
                    Log.e(TAG, "startVoice failed ", e);
                    return;
                }
            }
            mInstance.mVoiceGrammars.add(grammar);
        }
    }

    /**
     * Stop speech recognition. If the grammar is already inactive, nothing happens.
     * Otherwise, recognition for this grammar is stopped.
     */
    public static void stopVoice(VoiceGrammar grammar) {
        ensureInitialized();
        synchronized (mInstance.mLock) {
            // The headset is only called for a grammar that was recorded; remove returns false for
            // an unknown grammar, and null was never added.
            if (mInstance.mVoiceGrammars.remove(grammar)) {
                Headset headset = mInstance.mHeadset;
                if (headset != null) {
                    headset.stopVoice(grammar);
                }
            }
        }
    }

    /**
     * Lifecycle position stored for each tracked activity in mActivities.
     */
    private enum ActivityState {
        BACKGROUND,
        VISIBLE,
        FOREGROUND,
    }

    /**
     * One HUD session for a resumed HudActivity: the constructor opens the headset display,
     * onDisplayOpened shows the activity's presentation, and touchpad events go to it until
     * close().
     */
    private static final class HudOverride implements DisplayListener, TouchEvent.Callback {
        private final Headset mHeadset;
        private final HudActivity mActivity;
        private final Handler mHandler;
        /**
         * Set by close() so a display-opened callback that arrives afterwards does not create a
         * presentation.
         */
        private boolean mCancelled = false;
        private HudPresentation mPresentation;

        HudOverride(Headset headset, HudActivity activity, Handler handler) {
            mHeadset = headset;
            mActivity = activity;
            mHandler = handler;
            // The presentation is not created here but later in onDisplayOpened; the given handler
            // is passed along with this listener.
            headset.openDisplay(this, handler);
        }

        HudActivity getActivity() {
            return mActivity;
        }

        /**
         * May be called before the display has opened; mCancelled then stops onDisplayOpened from
         * showing anything. Afterwards touch delivery is stopped and the headset display closed.
         */
        void close() {
            mCancelled = true;
            if (mPresentation != null) {
                mPresentation.cancel();
                mPresentation = null;
            }
            mHeadset.unregisterTouchEventCallback(this);
            mHeadset.closeDisplay();
        }

        @Override
        public void onDisplaySurfaceOpened(Surface surface, int width, int height, int format) {
        }

        @Override
        public void onDisplayOpened(Display display) {
            if (!mCancelled) {
                // The activity may return null, in which case nothing is shown and no touch
                // callback is registered.
                mPresentation = mActivity.onCreateHudPresentation(display);
                if (mPresentation != null) {
                    mPresentation.show();
                    // Touch events are registered only once a presentation exists, using the
                    // touchpad flags that presentation asks for.
                    mHeadset.registerTouchEventCallback(this, mHandler, mPresentation.getTouchpadFlags());
                }
            }
        }

        @Override
        public void onDisplayClosed(int reason) {
            // Reasons 0 and 1 close without logging, and any other value is logged as an error. In
            // every case touch delivery stops and the presentation reference is dropped.
            switch (reason) {
                case 0:
                case 1:
                    break;
                default:
                    Log.e(TAG, "Display error " + reason);
                    break;
            }
            mHeadset.unregisterTouchEventCallback(this);
            mPresentation = null;
        }

        @Override
        public void onTouchEvent(TouchEvent event) {
            // Events that arrive before a presentation exists or after the display closed are
            // ignored.
            if (mPresentation != null)
                mPresentation.onTouchEvent(event);
        }
    }
}
