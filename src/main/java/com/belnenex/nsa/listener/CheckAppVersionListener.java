/*
 * Version check callbacks: a start, then one of two results split on whether the update is forced,
 * each with the AppVersion, or a failure.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.AppVersion;

public interface CheckAppVersionListener {
    void onCheckAppVersionStart();
    void onCheckAppVersionForceUpdate(AppVersion appVersion);
    void onCheckAppVersionDontForceUpdate(AppVersion appVersion);
    void onCheckAppVersionFailure(String error);
}
