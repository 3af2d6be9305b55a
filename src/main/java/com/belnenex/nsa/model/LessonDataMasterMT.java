package com.belnenex.nsa.model;

/**
 * The lesson JSON as the mastery-test managers name it. It is the same data as LessonDataMaster,
 * whose nested types it inherits (LessonDataMasterMT.View and the rest).
 */
public class LessonDataMasterMT extends LessonDataMaster {
}
