/*
 * Rate lesson dialog callbacks for dislike, like, love and close.
 */
package com.belnenex.nsa.listener;

public interface RateLessonDialogListener {
    void onDislikePressed();
    void onClosePressed();
    void onLikePressed();
    void onLovePressed();
}
