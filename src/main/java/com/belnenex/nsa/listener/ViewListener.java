/*
 * Callbacks for view generation, repeated or once, and for clicks carrying a lesson click action
 * or option.
 */
package com.belnenex.nsa.listener;

import android.view.View;

import com.belnenex.nsa.model.LessonDataMaster;

public interface ViewListener {
    void onViewGenerated();
    void onViewGeneratedOnce();
    void onViewClicked(View view, LessonDataMaster.ClickAction clickAction);
    void onViewClicked(View view, LessonDataMaster.Option option);
}
