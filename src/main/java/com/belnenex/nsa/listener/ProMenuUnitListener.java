/*
 * Pro menu unit fetch callbacks: start, success with ProMenuUnit, or failure.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.model.ProMenuUnit;

public interface ProMenuUnitListener {
    void onGetProMenuUnitStart();
    void onGetProMenuUnitSuccess(ProMenuUnit unit);
    void onGetProMenuUnitFailed(String error);
}
