/*
 * Study path list request callbacks, returning the list or an error. A nested click interface
 * reports the tapped entry's name, id, unit level and unit number.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.StudyPathDataMaster;

public interface DialogStudyPathListListener {
    void onRequestListFinish(StudyPathDataMaster.StudyPathListJct jctClassList);
    void onRequestListFailure(String error);

    interface onClick {
        void onStudyPathListClick(String name, String id, int unitLevel, int unitNumber);
    }
}
