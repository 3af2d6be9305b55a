/*
 * Pro menu level fetch callbacks: start, success with ProMenuLevel, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.ProMenuLevel;

public interface ProMenuLevelListener {
    void onGetProMenuLevelStart();
    void onGetProMenuLevelSuccess(ProMenuLevel level);
    void onGetProMenuLevelFailed(String error);
}
