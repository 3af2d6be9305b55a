/*
 * Repeated lesson result: success with no data, or failure with an error.
 */
package com.belnenex.nsa.listener;

public interface RepeatedLessonListener {
    void onRepeatedLessonSuccess();
    void onRepeatedLessonFailed(String error);
}
