/*
 * Callbacks for a profile load: start, success with a UserProfile, failure with message and code.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.UserProfile;

public interface UserProfileListener {
    void onGetUserProfileSuccess(UserProfile userProfile);
    void onGetUserProfileFailed(String errorMessage,int code);
    void onGetUserProfileStart();
}
