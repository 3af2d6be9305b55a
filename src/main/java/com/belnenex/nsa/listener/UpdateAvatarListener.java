package com.belnenex.nsa.listener;

/**
 * Avatar update callbacks: start, success with no data, or failure with a code.
 */
public interface UpdateAvatarListener {
    void onUpdateAvatarStart();
    void onUpdateAvatarSuccess();
    void onUpdateAvatarFailure(String code);
}
