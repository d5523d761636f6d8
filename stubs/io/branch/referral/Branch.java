/*
 * Plain stand-in for the deep-link service's SDK (written from its callers in this tree): a session
 * init reports the launch link's query parameters (e.g. referrer, isVolatile) as the link properties,
 * an empty JSONObject when there is no link. The callback is posted to the main looper, so it runs
 * after the caller's onCreate has finished.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;
    private static boolean logging;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static void enableLogging() {
        logging = true;
    }

    public static Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static Branch getInstance() {
        return instance;
    }

    public void disableTracking(boolean disableTracking) {
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    public static class InitSessionBuilder {
        private BranchReferralInitListener callback;
        private Uri data;

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            BranchReferralInitListener listener = callback;
            Uri link = data;
            new Handler(Looper.getMainLooper()).post(() -> {
                JSONObject linkProperties = new JSONObject();
                BranchError error = null;
                try {
                    if (link != null) {
                        for (String name : link.getQueryParameterNames()) {
                            linkProperties.put(name, link.getQueryParameter(name));
                        }
                    }
                } catch (JSONException | UnsupportedOperationException e) {
                    error = new BranchError(e.toString());
                }
                if (logging) Log.i("Branch", "link " + link + " -> " + linkProperties);
                listener.onInitFinished(linkProperties, error);
            });
        }
    }
}
