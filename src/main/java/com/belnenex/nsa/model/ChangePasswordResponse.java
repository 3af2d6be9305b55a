package com.belnenex.nsa.model;

/**
 * Answer to a password change, and the error body of one. Only its message is read, the same
 * shape as AccountDeletionResponse.
 */
public class ChangePasswordResponse extends AccountDeletionResponse {
}
