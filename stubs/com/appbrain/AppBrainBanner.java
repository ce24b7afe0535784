// Plain stand-in for the AppBrain ad SDK banner: an empty view, no ad is requested.
package com.appbrain;

import android.content.Context;
import android.view.View;

public class AppBrainBanner extends View {

    public AppBrainBanner(Context context) {
        super(context);
    }

    public void requestAd() {
    }
}
