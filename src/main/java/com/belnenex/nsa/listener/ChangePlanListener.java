/*
 * Plan change result callbacks: a DsaChangePlan on success, an error string on failure, and no
 * start event.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.DsaChangePlan;

public interface ChangePlanListener {
    void onChangePlanSuccess(DsaChangePlan dsaChangePlan);
    void onChangePlanFailed(String error);
}
