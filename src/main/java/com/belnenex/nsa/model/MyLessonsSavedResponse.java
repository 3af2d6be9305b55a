package com.belnenex.nsa.model;

/**
 * Answer to rating or saving a lesson, and the error body of one. Only its message is read, the same
 * shape as AccountDeletionResponse.
 */
public class MyLessonsSavedResponse extends AccountDeletionResponse {
}
