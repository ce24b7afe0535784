/*
 * Callback AppHandler uses to hand a message's data Bundle to a screen.
 */
package com.garralia.titani;

import android.os.Bundle;

public interface AppActivity {
    public void refresh(Bundle bundle);
}
