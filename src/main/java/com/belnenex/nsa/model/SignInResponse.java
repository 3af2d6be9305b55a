package com.belnenex.nsa.model;

/**
 * Error body of a failed sign-in. Only its error is read; the shape is that of DsaErrorApi.
 */
public class SignInResponse extends DsaErrorApi {
}
