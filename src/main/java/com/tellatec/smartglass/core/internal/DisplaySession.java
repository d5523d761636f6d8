package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;

/**
 * One display opened with DISPLAY_OPEN, known by its token. DISPLAY_OPENED brings the headset
 * display's surface: in SURFACE mode it goes to the listener as it is, in VIRTUAL_DISPLAY mode a
 * virtual display is created on it and its Display goes to the listener. DISPLAY_CLOSED, or
 * release(), ends the session with one onDisplayClosed.
 */
class DisplaySession {
    enum Mode {
        VIRTUAL_DISPLAY,
        SURFACE,
    }

    private final Context mContext;
    private final DisplayListener mListener;
    private final Handler mHandler;
    private final Mode mMode;
    private final IBinder mToken;
    private VirtualDisplay mVirtualDisplay;
    private boolean mFinished;

    DisplaySession(Context context, DisplayListener listener, Handler handler, Mode mode, IBinder token) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
        mMode = mode;
        mToken = token;
    }

    IBinder getToken() {
        return mToken;
    }

    /**
     * @return true when the session has finished and can be dropped
     */
    boolean handleEvent(ClientEvent event, Bag bag) {
        switch (event) {
            case DISPLAY_OPENED: {
                if (mFinished) return true;
                final Surface surface = bag.get(Key.DISPLAY_SURFACE);
                final int width = bag.get(Key.DISPLAY_WIDTH, 0);
                final int height = bag.get(Key.DISPLAY_HEIGHT, 0);
                final int format = bag.get(Key.DISPLAY_FORMAT, PixelFormat.RGBA_8888);
                if (mMode == Mode.SURFACE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDisplaySurfaceOpened(surface, width, height, format);
                        }
                    });
                } else {
                    DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
                    mVirtualDisplay = dm.createVirtualDisplay("Tellatec headset", width, height,
                            bag.get(Key.DISPLAY_DENSITY, DisplayMetrics.DENSITY_DEFAULT), surface,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
                    final Display display = mVirtualDisplay.getDisplay();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDisplayOpened(display);
                        }
                    });
                }
                return false;
            }
            case DISPLAY_CLOSED:
                release(bag.get(Key.DISPLAY_CLOSE_REASON, 0));
                return true;
            default:
                return false;
        }
    }

    /**
     * Ends the session once: the virtual display is released and the listener told the reason.
     */
    void release(final int reason) {
        if (mFinished) return;
        mFinished = true;
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplayClosed(reason);
            }
        });
    }
}
