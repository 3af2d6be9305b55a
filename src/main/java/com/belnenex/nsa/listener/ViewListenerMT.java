/*
 * Callbacks for clicks on generated views, carrying either a click action or an option, and for
 * when the views are generated.
 */
package com.belnenex.nsa.listener;

import android.view.View;

import com.belnenex.nsa.model.LessonDataMasterMT;

public interface ViewListenerMT {
    void    onViewClicked(View view, LessonDataMasterMT.ClickAction clickAction);
    void    onViewClicked(View view, LessonDataMasterMT.Option option);
    void    onViewGenerated();
}
