/*
 * Shuffler level fetch callbacks: start, success with ShufflerLevelData, or failure with an error.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.ShufflerLevelData;

public interface GetShufflerLevelListener {
    void onGetShufflerLevelStart();
    void onGetShufflerLevelSuccess(ShufflerLevelData shufflerLevelData);
    void onGetShufflerLevelFailed(String error);
}
