// Plain stand-in for the AppBrain ad SDK: initialises nothing and shows no interstitial.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    public static class Ads {
        public void showInterstitial(Context context) {
        }
    }

    public static void initApp(Context context) {
    }

    public static Ads getAds() {
        return new Ads();
    }
}
