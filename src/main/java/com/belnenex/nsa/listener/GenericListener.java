/*
 * Generic async callbacks: a loading toggle, success with a typed result, or failure with an
 * error.
 */
package com.belnenex.nsa.listener;

public interface GenericListener<T> {
    void isLoading(boolean flag);
    void onSuccess(T successObject);
    void onFailure(String error);
}
