package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.SrToleranceResponse;

/**
 * SR tolerance fetch callbacks: start, success with SrToleranceResponse, or failure with an error.
 */
public interface SrToleranceListener {
    void onSrToleranceStart();
    void onSrToleranceSuccess(SrToleranceResponse srToleranceResponse);
    void onSrToleranceFailed(String error);
}
