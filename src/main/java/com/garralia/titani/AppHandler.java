/*
 * Forwards each received message's data Bundle to its AppActivity's refresh, running on the Looper
 * of the thread that constructed the handler.
 */
package com.garralia.titani;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class AppHandler extends Handler {

    private AppActivity activity = null;

    public AppHandler(AppActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        activity.refresh(bundle);
    }
}
