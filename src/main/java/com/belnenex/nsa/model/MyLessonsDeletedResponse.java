package com.belnenex.nsa.model;

/**
 * Answer to deleting saved lessons, and the error body of one. Only its message is read, the same
 * shape as AccountDeletionResponse.
 */
public class MyLessonsDeletedResponse extends AccountDeletionResponse {
}
