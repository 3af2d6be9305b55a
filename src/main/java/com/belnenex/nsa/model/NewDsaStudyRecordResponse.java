package com.belnenex.nsa.model;

/**
 * Answer to a study record. It has the next-study shape (status, message, and data with
 * now_playing and additional_property), so it is read as a DsaNextStudy.
 */
public class NewDsaStudyRecordResponse extends DsaNextStudy {
}
