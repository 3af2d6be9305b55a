/*
 * Logs the user out through DSAPreferences when the app's task is removed, and refuses binding by
 * returning null from onBind.
 */
package com.belnenex.nsa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnenex.nsa.util.DSAPreferences;

public class LogoutService extends Service {

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DSAPreferences.logout(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
