package com.belnenex.nsa.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PermissionRequestUtil {

    public static final int ALL_PERMISSIONS_RESULT = 104;
    private SharedPreferences sharedPreferences;


    Context context;
    public PermissionRequestUtil(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean needsRuntimePermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /* return dangerous permissions that are not granted and have not been asked yet */
    public ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();

        for (String perm : wanted) {
            if (!hasPermission(perm) && shouldWeAsk(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /* return dangerous permissions that have been asked and politely refused */
    public ArrayList<String> findRejectedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();

        for (String perm : wanted) {
            if (!hasPermission(perm) && !shouldWeAsk(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    public boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }


    // only ask for permission if this is asked for the first time
    public boolean shouldWeAsk(String permission) {
        return (sharedPreferences.getBoolean(permission,true));
    }

    // let's not ask for this permission next time
    public void markAsAsked(String permission) {
        sharedPreferences.edit().putBoolean(permission,false).apply();
    }

    // oops, let's ask for this permission next time
    public void clearMarkAsAsked(String permission){
        sharedPreferences.edit().putBoolean(permission,true).apply();
    }
}
