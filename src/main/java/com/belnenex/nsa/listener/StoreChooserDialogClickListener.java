package com.belnenex.nsa.listener;

/**
 * Callback for the store chooser's self-update choice, passing the target URL.
 */
public interface StoreChooserDialogClickListener {
    void onSelfUpdateClicked(String targetUrl);
}
